/*
 * Adapter for editing the lessons of one course: each row shows a lesson's weeks and time, an
 * editable address and a remove button, and rows write their changes straight into the shared
 * `lessons` list. Removed lessons are held aside and only deleted from storage when
 * `deleteRemovedLessons` is called. `add` sets `isAdding` so that binding the new last row fires
 * `onAddListener` once. `checkDuplicated` and `checkExisted` flag the first conflicting row
 * through `duplicatedIndex` and colour it red, clearing the flag when no conflict is found. Both
 * listeners are lateinit and must be set before rows are created or an add is bound.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.raizlabs.android.dbflow.sql.language.OperatorGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import kotlinx.android.synthetic.main.item_editcourse.view.*

class EditCourseAdapter(private val context: Context, val lessons: MutableList<Lesson>, val color: Int) : RecyclerView.Adapter<EditCourseAdapter.ViewHolder>() {

    fun add() {
        // Copies address and weeks from the current last lesson, so the list must not be empty
        // here, since `last()` throws on an empty list.
        val lesson = Lesson().also { it.address = lessons.last().address;it.week = lessons.last().week }
        lessons.add(lesson)
        isAdding = true
        // A full rebind lets every row recompute its remove-button visibility for the new count.
        notifyDataSetChanged()
    }

    private var removedLessons: MutableList<Lesson>? = null

    private var isAdding = false

    fun remove(position: Int) {
        if (removedLessons == null)
            removedLessons = ArrayList()
        // The removed lesson is kept rather than deleted, so the removal only reaches storage
        // through `deleteRemovedLessons`.
        removedLessons?.add(lessons.removeAt(position))
        notifyItemRemoved(position)
        // Rebinding row 0 lets it hide its remove button if it is now the only row, e.g. two rows,
        // remove row 1, row 0 rebinds with itemCount 1.
        notifyItemChanged(0)
    }

    fun deleteRemovedLessons() {
        removedLessons?.forEach { it.delete() }
    }

    private lateinit var onAddListener: OnAddListener
    fun setOnAddListener(listener: OnAddListener) {
        this.onAddListener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_editcourse, parent, false)
        // The click listener is captured when the holder is built, so `setOnClickListener` must
        // come before the first row is created.
        return ViewHolder(view, itemClickListener)

    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindData(lessons[position])

    inner class ViewHolder(view: View, val onClickListener: OnClickListener) : RecyclerView.ViewHolder(view) {
        init {
            itemView.findViewById<TextView>(R.id.weekTv).setOnClickListener { onClickListener.onWeekClick(itemView.weekTv, itemView.timeTv, layoutPosition) }
            itemView.findViewById<TextView>(R.id.timeTv).setOnClickListener { onClickListener.onTimeClick(itemView.weekTv, itemView.timeTv, layoutPosition) }
            itemView.addressView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Fires on every change, including the `setText` in `bindData`, and writes to
                    // the list entry at the row's current position.
                    lessons[layoutPosition].address = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            itemView.removeBtn.setOnClickListener { remove(layoutPosition) }
        }

        fun bindData(lesson: Lesson) {
            // Hiding the button on a single row keeps the list non-empty, which `add` depends on.
            if (itemCount == 1) {
                itemView.removeBtn.visibility = View.GONE;
            } else {
                itemView.removeBtn.visibility = View.VISIBLE
            }
            // The colour resource is looked up by name, so a `color` of 3 resolves the resource
            // named "color3".
            itemView.removeBtn.setTextColor(ContextHelper.getColor(context.resources.getIdentifier("color$color", "color", context.packageName)))

            itemView.titleTv.setTextColor(ContextHelper.getColor(context.resources.getIdentifier("color$color", "color", context.packageName)))

            itemView.weekTv.text = Utils.weeksToString(lesson.week)

            itemView.timeTv.text = lesson.time

            itemView.addressView.setText(lesson.address)

            // Only the last row, bound after `add`, reports the addition, and the flag is reset so
            // it reports once.
            if (layoutPosition == itemCount - 1 && isAdding) {
                onAddListener.onAdd()
                isAdding = false;
            }
            // Rows are recycled, so non-flagged rows must be set back to the normal text colour.
            if(layoutPosition == duplicatedIndex){
                itemView.weekTv.setTextColor(ContextHelper.getColor(R.color.red))
                itemView.timeTv.setTextColor(ContextHelper.getColor(R.color.red))
            }else{
                itemView.weekTv.setTextColor(ContextHelper.getColor(R.color.text))
                itemView.timeTv.setTextColor(ContextHelper.getColor(R.color.text))
            }

        }
    }

    private lateinit var itemClickListener: OnClickListener

    fun setOnClickListener(listener: OnClickListener) {
        itemClickListener = listener
    }

    interface OnClickListener {
        fun onWeekClick(weekTv: TextView, timeTv: TextView, position: Int)
        fun onTimeClick(weekTv: TextView, timeTv: TextView, position: Int)

    }

    interface OnAddListener {
        fun onAdd()
    }

    // -1 means no row is flagged.
    private var duplicatedIndex = -1

    // Reset on success, and the row flagged by an earlier check is drawn normally again.
    private fun clearDuplicated() {
        val flagged = duplicatedIndex
        duplicatedIndex = -1
        if (flagged >= 0) notifyItemChanged(flagged)
    }

    // Checks the edited lessons against each other for overlapping sections on the same day and week
    fun checkDuplicated(): Boolean {

        for (i in 0 until itemCount) {
            // The time string is split on a space and then on a hyphen, so "X 3-5" gives day "X",
            // begin 3, end 5.
            val time = lessons[i].time.split(" ")
            val day = time[0]
            val begin = time[1].split("-")[0].toInt()
            val end = time[1].split("-")[1].toInt()
            for (j in i + 1 until itemCount) {
                val timeTemp = lessons[j].time.split(" ")
                val dayTemp = timeTemp[0]
                val beginTemp = timeTemp[1].split("-")[0].toInt()
                val endTemp = timeTemp[1].split("-")[1].toInt()
                if (day == dayTemp)
                    // True when the two section ranges share any section, e.g. 3-5 and 4-6 overlap
                    // at 4 and 5, while 1-2 and 3-4 do not.
                    if ((beginTemp <= begin && endTemp >= begin) || (beginTemp <= end && endTemp >= end) || (begin <= beginTemp && end >= endTemp) || (begin >= beginTemp && end <= endTemp)) {
                        // Weeks are a string with one character per week; a clash needs '1' at the
                        // same index in both lessons, and a null week compares unequal.
                        for (z in 1..24) {
                            if (lessons[i].week?.get(z-1) == '1' && lessons[j].week?.get(z-1)=='1'){
                                // Only the earlier lesson of the first clashing pair is flagged.
                                duplicatedIndex = i
                                notifyItemChanged(duplicatedIndex)
                                return true
                            }
                        }
                    }
            }
        }
        clearDuplicated()

        return false
    }

    // Checks the edited lessons against other courses of the same form stored in the database
    fun checkExisted(formId:String,courseId: String): Boolean {

        for (i in 0 until itemCount) {
            val time = lessons[i].time.split(" ")
            val day = Utils.weekToInt(time[0])
            val begin = time[1].split("-")[0].toInt()
            val end = time[1].split("-")[1].toInt()
            // Finds items of other courses in the same form on the same day whose begin or end
            // lies in begin..end, or whose range contains or is contained in it.
            val added = Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(formId)).and(CourseItem_Table.courseId.notEq(courseId)).and(CourseItem_Table.day.eq(day)).and(OperatorGroup.clause().or(CourseItem_Table.sectionBegin.between(begin).and(end)).or(CourseItem_Table.sectionEnd.between(begin).and(end))
                    .or(OperatorGroup.clause().and(CourseItem_Table.sectionBegin.lessThanOrEq(begin)).and(CourseItem_Table.sectionEnd.greaterThanOrEq(end)))
                    .or(OperatorGroup.clause().and(CourseItem_Table.sectionBegin.greaterThanOrEq(begin)).and(CourseItem_Table.sectionEnd.lessThanOrEq(end)))).queryList()

            added.forEach(){
                // Each stored item carries a single 1-based week number, checked against the
                // matching character of this lesson's week string.
                if (lessons[i].week[it.week-1]=='1'){
                    duplicatedIndex = i
                    notifyItemChanged(duplicatedIndex)
                    // `forEach` is inline, so this return leaves `checkExisted` itself.
                    return true
                }
            }

       }
        clearDuplicated()

        return false
    }
}
