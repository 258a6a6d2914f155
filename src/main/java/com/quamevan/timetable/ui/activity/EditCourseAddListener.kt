package com.quamevan.timetable.ui.activity

import com.quamevan.timetable.ui.adapter.EditCourseAdapter

import kotlinx.android.synthetic.main.activity_editcourse.*

/**
 * Once the adapter has bound a newly added lesson row, scrolls the edit screen to the bottom. The
 * scroll is posted so that it runs after the new row has been laid out.
 */
class EditCourseAddListener(val activity: EditCourseActivity) : EditCourseAdapter.OnAddListener {

    override fun onAdd() {
        activity.scrollView.post(AddScrollRunnable(this))
    }
}
