/*
 * Edits a list of lesson time entries, one row per Lesson showing its weeks, its time, an editable
 * address and a remove button. Week and time taps go to the click listener with the row position,
 * while address edits and removals change lessons directly. add() appends an entry and, once the
 * refresh binds the new last row, calls onAdd exactly once. The click listener must be set before
 * the RecyclerView creates its first row, because every ViewHolder takes it at construction.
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
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.utility.Utils
import kotlinx.android.synthetic.main.item_addtime.view.*

class AddTimeAdapter(private val context: Context) : RecyclerView.Adapter<AddTimeAdapter.ViewHolder>() {

    // Read in onCreateViewHolder and passed to each ViewHolder, so accessing it before
    // setOnClickListener throws for an uninitialized lateinit property.
    private lateinit var itemClickListener: OnClickListener
    /**
     * 时间列表
     */
    val lessons = mutableListOf(Lesson())
    // Must be set via setOnAddListener before add() is called, since bindData calls onAdd when
    // isAdding is true.
    private lateinit var onAddListener: OnAddListener
    /**
     * 是否正在添加
     */
    private var isAdding = false

    /**
     * 设置item点击监听
     */
    fun setOnClickListener(listener: OnClickListener) {
        this.itemClickListener = listener
    }

    /**
     * 添加一项新的时间
     */
    fun add() {
        val lesson = Lesson()
        // Copies the address and weeks of the last entry so a new time starts with the previous
        // values; last() works because lessons starts with one item and the remove button is
        // hidden whenever one item remains.
        lesson.address = lessons.last().address
        lesson.week = lessons.last().week
        lessons += lesson
        isAdding = true
        notifyDataSetChanged()
    }

    fun setOnAddListener(listener: OnAddListener) {
        this.onAddListener = listener
    }

    inner class ViewHolder(view: View, val onClickListener: OnClickListener) : RecyclerView.ViewHolder(view) {

        init {
            itemView.weekTv.setOnClickListener {
                onClickListener.onWeekClick(itemView.weekTv, layoutPosition)
            }
            itemView.timeTv.setOnClickListener {
                onClickListener.onTimeClick(itemView.timeTv, layoutPosition)
            }
            itemView.addressView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Writes each edit back to the lesson at this row; the setText in bindData
                    // also fires this, storing the same address again.
                    lessons[layoutPosition].address = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            itemView.removeBtn.setOnClickListener {
                // Refreshes every row rather than just one so each row rechecks whether its remove
                // button should show.
                lessons.removeAt(layoutPosition)
                notifyDataSetChanged()
            }
        }

        fun bindData(lesson: Lesson) {
            // With a single entry the remove button is hidden, so the list cannot be emptied from
            // a row.
            if (itemCount == 1) {
                itemView.removeBtn.visibility = View.GONE
            } else {
                itemView.removeBtn.visibility = View.VISIBLE
            }
            itemView.weekTv.text = Utils.weeksToString(lesson.week)
            itemView.timeTv.text = lesson.time
            itemView.addressView.setText(lesson.address)

            // 添加完成后回调接口 设置是否正在添加为false
            if (layoutPosition == itemCount - 1 && isAdding) {
                onAddListener.onAdd()
                isAdding = false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): AddTimeAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_addtime, parent, false), itemClickListener)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun onBindViewHolder(holder: AddTimeAdapter.ViewHolder, position: Int) {
        holder.bindData(lessons[position])
    }

    interface OnClickListener {
        fun onWeekClick(view: TextView, position: Int)
        fun onTimeClick(view: TextView, position: Int)
    }

    interface OnAddListener {
        fun onAdd()
    }
}
