/*
 * Shows the courses of one form in a list, one row per course with a colour bar, a coloured
 * circle, subject, teacher and the first lesson's time and address. The adapter loads the form by
 * formId at construction and again in updateData, and keeps its courses in courseList. getView
 * binds rows from that list, reusing row views through a ViewHolder kept in the view's tag.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.utility.ContextHelper

class MyCourseAdapter(private val formId: String, context: Context) : ArrayAdapter<Course>(context, R.layout.item_mycourse) {

    /**
     * Loaded when the adapter is built, and querySingle()!! means a form with this formId must
     * exist or construction throws.
     */
    var courseList: List<Course> = Select().from(Form::class.java)
            .where(Form_Table.formId.eq(formId))
            .querySingle()!!.courses

    /**
     * Indexed by course.color, so a course's color must lie in 0..10.
     */
    private val colorArrays = intArrayOf(R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4,
            R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10)

    /**
     * Call after the form's courses change in the database; it replaces courseList and tells the
     * list to redraw.
     */
    fun updateData() {
        courseList = Select().from(Form::class.java)
                .where(Form_Table.formId.eq(formId))
                .querySingle()!!.courses
        notifyDataSetChanged()
    }

    /**
     * The count comes from courseList, not from the ArrayAdapter's own item store, which this
     * class never fills.
     */
    override fun getCount(): Int {
        return courseList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        val course = courseList[position]
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_mycourse, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.barView.setBackgroundResource(colorArrays[course.color])
        // Each bind builds its own oval drawable, tinted with the same colour as the bar.
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(ContextHelper.getColor(colorArrays[course.color]))
        holder.circleView.background = shape
        holder.subjectTv.text = course.subject
        holder.teacherTv.text = course.teacher
        // Only the first lesson is shown, and each course is expected to have at least one.
        holder.timeTv.text = course.lessons[0].time
        holder.addressTv.text = course.lessons[0].address
        return view!!
    }

    class ViewHolder(view: View) {
        val barView = view.findViewById(R.id.barView) as TextView
        val circleView = view.findViewById(R.id.circleView) as View
        val subjectTv = view.findViewById(R.id.subjectTv) as TextView
        val teacherTv = view.findViewById(R.id.teacherTv) as TextView
        val timeTv = view.findViewById(R.id.timeTv) as TextView
        val addressTv = view.findViewById(R.id.addressTv) as TextView

    }

}
