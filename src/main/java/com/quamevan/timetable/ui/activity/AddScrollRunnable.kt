/*
 * Scrolls the edit screen's NestedScrollView to the bottom, reaching the activity through the
 * EditCourseAddListener it holds.
 */
package com.quamevan.timetable.ui.activity

import android.support.v4.widget.NestedScrollView

import kotlinx.android.synthetic.main.activity_editcourse.*

internal class AddScrollRunnable(private val listener: EditCourseAddListener) : Runnable {

    override fun run() {
        listener.activity.scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
    }

}
