/*
 * Stores the week string chosen in WeekDialog into the lesson at position, where addCourse reads
 * it character by character. The label shows the readable form from Utils.weeksToString instead.
 */
package com.quamevan.timetable.ui.activity

import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.dialog.WeekDialog
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

internal class WeekSelectedListener(
    private val listener: EditCourseClickListener,
    private val position: Int,
    private val weekTv: TextView,
    private val timeTv: TextView
) : WeekDialog.MyListener {

    override fun onClick(weeks: String) {
        listener.activity.adapter.lessons[position].week = weeks

        val weeksStr = Utils.weeksToString(weeks)
        weekTv.text = weeksStr
        // Both labels are recolored to match the time listener's edited styling.
        weekTv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        timeTv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
    }
}
