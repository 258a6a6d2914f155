/*
 * Shows a titled message whose single button runs the optional listener and then dismisses the
 * dialog.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.quamevan.timetable.R

class InfoDialog(context: Context?, val title: String, val info: String) : Dialog(context, R.style.MyDialog) {

    interface OnClickListener {
        fun onClick()
    }

    var listener: OnClickListener? = null

    set(value) {
        field = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_info)
        window.setWindowAnimations(R.style.MyDialog)

        findViewById<TextView>(R.id.infoView).text = info
        findViewById<TextView>(R.id.titleView).text = title

        // The callback runs before dismiss, and a null listener just closes the dialog.
        findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener {
            listener?.onClick()
            dismiss()
        }
    }
}
