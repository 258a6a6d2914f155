/*
 * Takes the day, begin and end chosen in TimeDialog and writes "<day> <begin>-<end> 节" to both the
 * row label and the lesson at position. addCourse and onTimeClick later split that exact format on
 * spaces and "-".
 */
package com.quamevan.timetable.ui.activity

import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.dialog.TimeDialog
import com.quamevan.timetable.utility.ContextHelper

internal class TimeSelectedListener(
    private val listener: EditCourseClickListener,
    private val timeTv: TextView,
    private val position: Int,
    private val weekTv: TextView
) : TimeDialog.MyListener {

    override fun onClick(day: String, begin: String, end: String) {
        timeTv.text = day + " " + begin + "-" + end + " 节"
        listener.activity.adapter.lessons[position].time = day + " " + begin + "-" + end + " 节"
        // Both labels switch to the primary color to mark the row as edited.
        weekTv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        timeTv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
    }
}
