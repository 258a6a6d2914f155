/*
 * Feeds a RecyclerView with forms, one card per form showing its name, section count and course
 * count, tinted by row position. Each ViewHolder wires its card and its edit, remove and share
 * buttons to the adapter's OnItemClickListener. It passes the row's current layout position, so
 * the caller decides what each click does and the adapter holds no click logic itself. update
 * swaps in a new list and redraws every row.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.utility.ContextHelper

class MyFormAdapter(private val context: Context, private var formList: List<Form>) : RecyclerView.Adapter<MyFormAdapter.ViewHolder>() {

    /**
     * Must be set through setOnItemClickListener before the first holder is created, because
     * onCreateViewHolder reads it and an unset lateinit throws.
     */
    private lateinit var itemClickListener: OnItemClickListener

    fun update(formList: List<Form>) {
        this.formList = formList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // The listener is handed to the holder at creation, so a listener set later reaches only
        // holders created after it.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_myform, parent, false), itemClickListener)
    }

    override fun getItemCount(): Int {
        return formList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(formList[position])
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Every callback gets the whole row view and the row's layout position at the moment of the
     * click.
     */
    interface OnItemClickListener {
        fun onDeleteClick(view: View, position: Int)
        fun onEditClick(view: View, position: Int)
        fun onItemClick(view: View, position: Int)
        fun onShareClick(view: View, position: Int)
    }

    inner class ViewHolder(view: View, val listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {

        /**
         * There are eleven colours, and bindData picks one by layoutPosition % 11, so row 13 gets
         * color2 and the cycle repeats every eleven rows.
         */
        private val colorArrays = intArrayOf(R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4,
                R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10)

        init {
            (itemView.findViewById(R.id.mainView) as RelativeLayout).setOnClickListener {
                // layoutPosition is read when the click happens, not when the row is bound, so it
                // follows rows that have moved.
                listener.onItemClick(itemView, layoutPosition)
            }
            (itemView.findViewById(R.id.editBtn) as TextView).setOnClickListener {
                listener.onEditClick(itemView, layoutPosition)
            }
            (itemView.findViewById(R.id.removeBtn) as TextView).setOnClickListener {
                listener.onDeleteClick(itemView, layoutPosition)
            }
            (itemView.findViewById(R.id.shareBtn) as TextView).setOnClickListener {
                listener.onShareClick(itemView,layoutPosition)
            }
        }

        /**
         * Runs on every bind, recycled holders included, so each field it touches is set again in
         * both branches; the card and both dividers share one colour.
         */
        fun bindData(form: Form) {
            // The row at position 0 gets a remove button that can't be clicked and is shown grey;
            // a holder recycled to another row gets its button back.
            if (layoutPosition == 0) {
                (itemView.findViewById(R.id.removeBtn) as TextView).isClickable = false
                (itemView.findViewById(R.id.removeBtn) as TextView).setTextColor(ContextHelper.getColor(R.color.greyLight))
            } else {
                (itemView.findViewById(R.id.removeBtn) as TextView).isClickable = true
                (itemView.findViewById(R.id.removeBtn) as TextView).setTextColor(ContextHelper.getColor(R.color.text))
            }
            (itemView.findViewById(R.id.formNameTv) as TextView).text = form.name
            (itemView.findViewById(R.id.sectionTv) as TextView).text = "节数：" + form.section
            (itemView.findViewById(R.id.courseCountTv) as TextView).text = "课程：" + form.courses.size
            (itemView.findViewById(R.id.mainView) as RelativeLayout).setBackgroundColor(ContextHelper.getColor(colorArrays[layoutPosition % colorArrays.size]))
            (itemView.findViewById(R.id.leftDividerView) as View).setBackgroundColor(ContextHelper.getColor(colorArrays[layoutPosition % colorArrays.size]))
            (itemView.findViewById(R.id.rightDividerView) as View).setBackgroundColor(ContextHelper.getColor(colorArrays[layoutPosition % colorArrays.size]))
        }
    }
}
