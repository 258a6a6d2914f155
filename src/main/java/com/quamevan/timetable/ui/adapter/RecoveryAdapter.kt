/*
 * Lists backed-up forms with a check box on each row. checked is a list parallel to the adapter's
 * items: add and remove keep both in step, and getView both shows and updates the flag at each
 * position.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import java.text.SimpleDateFormat
import java.util.Date

class RecoveryAdapter(context: Context) : ArrayAdapter<Form>(context, R.layout.item_recovery) {

    /**
     * checked[i] tells whether row i is ticked, and it must stay the same length as the items, so
     * items should go in through add and out through remove.
     */
    var checked: MutableList<Boolean> = mutableListOf()

    override fun remove(form: Form?) {
        // The index is taken before super.remove drops the form, because getPosition can't find it
        // afterwards.
        checked.removeAt(getPosition(form))
        super.remove(form)
    }

    fun remove(position: Int) {
        remove(getItem(position))
    }

    override fun add(form: Form?) {
        super.add(form)
        // New rows start unticked.
        checked.add(false)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_recovery, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        val form = getItem(position)
        holder.formNameTv.text = form.name
        holder.sectionTv.text = "节数：" + form.section
        holder.courseCountTv.text = "课程：" + form.courses.size
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // backupTime holds milliseconds since the epoch as a decimal string, and a non-numeric
        // value throws here.
        holder.dateTv.text = sdf.format(Date(java.lang.Long.parseLong(form.backupTime)))
        // Tapping anywhere on the row toggles the box, which fires its listener and so updates
        // checked.
        holder.container.setOnClickListener {
            holder.checkBox.toggle()
        }
        // The listener writes the box's new state back into checked at this row's position. It is
        // set before the box, so a recycled row's old listener never sees this row's state.
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            checked[position] = isChecked
        }
        holder.checkBox.isChecked = checked[position]
        return view
    }

    class ViewHolder(view: View) {
        val formNameTv = view.findViewById(R.id.formNameTv) as TextView
        val sectionTv = view.findViewById(R.id.sectionTv) as TextView
        val courseCountTv = view.findViewById(R.id.courseCountTv) as TextView
        val dateTv = view.findViewById(R.id.dateTv) as TextView
        val checkBox = view.findViewById(R.id.checkBox) as CheckBox
        val container = view.findViewById(R.id.container) as RelativeLayout
    }
}
