/*
 * Lists the courses of one timetable, named by the "formId" extra. Tapping a course opens it in
 * EditCourseActivity; whatever was changed or deleted there, the list is read again from the
 * database when that screen returns.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.MyCourseAdapter
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil

import kotlinx.android.synthetic.main.activity_mycourses.*

class MyCoursesActivity : AppCompatActivity() {
    lateinit var adapter: MyCourseAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mycourses)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        // Both callers send the form; without one the current form is shown.
        val formId = intent.getStringExtra("formId") ?: App.formId
        adapter = MyCourseAdapter(formId, this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, EditCourseActivity::class.java)
            intent.putExtra("courseId", adapter.courseList[position].courseId)
            startActivityForResult(intent, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        adapter.updateData()
    }
}
