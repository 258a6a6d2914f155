/*
 * Receives one row's ClassTimeDialog result, shows the chosen time, and records its duration and
 * the edit on the activity.
 */
package com.quamevan.timetable.ui.activity

import android.widget.TextView

import com.quamevan.timetable.ui.dialog.ClassTimeDialog

class ClassTimeDialogListener(private val activity: ClassTimeActivity, private val textView: TextView) : ClassTimeDialog.OnClickListener {

    override fun onClick(time: String, duration: Int) {
        textView.text = time
        activity.lastDuration = duration
        activity.isChange = true
    }
}
