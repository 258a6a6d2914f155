/*
 * Handles taps on a lesson row's time or week field by opening TimeDialog or WeekDialog preset
 * with that row's values. It attaches a listener that writes the choice back into the row and the
 * adapter's lessons. It holds the activity so those listeners can reach its adapter and course.
 */
package com.quamevan.timetable.ui.activity

import android.widget.TextView

import com.quamevan.timetable.ui.adapter.EditCourseAdapter
import com.quamevan.timetable.ui.dialog.TimeDialog
import com.quamevan.timetable.ui.dialog.WeekDialog
import com.quamevan.timetable.utility.Utils

class EditCourseClickListener(val activity: EditCourseActivity) : EditCourseAdapter.OnClickListener {

    override fun onTimeClick(weekTv: TextView, timeTv: TextView, position: Int) {

        // Parses the label in the form TimeSelectedListener writes: "<day> 5-6 节" gives weekday
        // from "<day>", sectionBegin 5 and sectionEnd 6.
        val time = timeTv.text.toString().split(" ")
        val weekday = Utils.weekToInt(time[0])
        val sectionBegin = time[1].split("-")[0].toInt()
        val sectionEnd = time[1].split("-")[1].toInt()

        // course.formId is force-unwrapped, so the course must have a form.
        val dialog = TimeDialog(activity, activity.course.formId!!, weekday, sectionBegin, sectionEnd)
        dialog.show()
        dialog.listener = TimeSelectedListener(this, timeTv, position, weekTv)
    }

    override fun onWeekClick(weekTv: TextView, timeTv: TextView, position: Int) {
        // The dialog starts from the lesson's stored week string, not from the label text.
        val weeks = activity.adapter.lessons[position].week
        val dialog = WeekDialog(activity, weeks)
        dialog.show()
        dialog.listener = WeekSelectedListener(this, position, weekTv, timeTv)
    }
}
