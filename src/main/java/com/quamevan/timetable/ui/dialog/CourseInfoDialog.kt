/*
 * Shows a read-only card for one course, looked up by lessonId and tinted with that course's
 * color, and offers an edit action. onCreate queries the course, fills in subject, address and
 * teacher, and wires all three clickable views to the single onClick. onClick decides what to do
 * by comparing the clicked view with each one. The edit path starts EditCourseActivity through the
 * owning MainActivity, so the result returns there.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.ui.activity.EditCourseActivity
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.utility.ContextHelper

/**
 * When clicking on a course in MainActivity, this dialog is shown. It will show some information about this course with an "Edit" button
 * which redirect to EditCourseActivity.
 */
class CourseInfoDialog(val activity: MainActivity, private val lessonId: String)
    : Dialog(activity, R.style.MyDialog), View.OnClickListener {

    /**
     * Indexed by CourseItem.color, so a stored color must lie in 0..10.
     */
    private val colorArrays = intArrayOf(R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4,
            R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10) // color list of courses
    private lateinit var courseItem: CourseItem // corresponding course item

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_course) // set dialog content view
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) // resize the layout when the keyboard shows
        window!!.setWindowAnimations(R.style.MyDialog) // specify the dialog animation style

        // set behavior of other views
        val editBtn = findViewById<TextView>(R.id.editBtn)
        editBtn.setOnClickListener(this)
        val outerView = findViewById<LinearLayout>(R.id.outerView)
        outerView.setOnClickListener(this)
        val innerView = findViewById<LinearLayout>(R.id.innerView)
        innerView.setOnClickListener(this)

        // querySingle returns null when no row has this lessonId, and the !! then throws, so the
        // dialog may only be shown for an existing lesson.
        courseItem = Select().from(CourseItem::class.java).where(CourseItem_Table.lessonId.eq(lessonId)).querySingle()!!
        // set color
        val drawable = innerView.background
        // MULTIPLY tints the inner panel's background with the course color, and alpha 150 of 255
        // keeps it partly transparent.
        drawable.setColorFilter(ContextHelper.getColor(colorArrays[courseItem.color]), PorterDuff.Mode.MULTIPLY)
        drawable.alpha = 150
        val subjectTv = findViewById<TextView>(R.id.subjectTv)
        subjectTv.text = courseItem.subject
        val addressTv = findViewById<TextView>(R.id.addressTv)
        val addressStr = courseItem.address
        // An empty or null field shows a placeholder hint instead of text.
        if (TextUtils.isEmpty(addressStr)) addressTv.hint = "空" else addressTv.text = addressStr
        val teacherTv = findViewById<TextView>(R.id.teacherTv)
        val teacherStr = courseItem.teacher
        if (TextUtils.isEmpty(teacherStr)) teacherTv.hint = "空" else teacherTv.text = teacherStr
    }

    override fun onClick(v: View?) {
        // Tapping outside the card dismisses it; taps on the card itself land in the empty branch,
        // so they do nothing.
        if (v == findViewById<LinearLayout>(R.id.outerView)) {
            dismiss()
        } else if (v == findViewById<LinearLayout>(R.id.innerView)) { // avoid clicking into inner view to dismiss the dialog
        } else if (v == findViewById<TextView>(R.id.editBtn)) {
            val intent = Intent(context, EditCourseActivity::class.java)
            // Passes the course's courseId, not the lessonId used for the lookup, under the key
            // "courseId"; request code 0 sends the result to MainActivity.
            intent.putExtra("courseId", courseItem.courseId)
            activity.startActivityForResult(intent, 0)
            dismiss()
        }
    }
}
