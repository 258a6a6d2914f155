/*
 * Shows a fixed run of 24 week numbers, each drawn as a circle whose fill and text color depend on
 * whether it is the selected week, the week held in numOfWeek, or neither. Setting selectedWeek
 * redraws every row, but numOfWeek has no such setter, so a change to it appears only on the next
 * rebind. Taps report the 0-based row position to itemClickListener, which must be assigned before
 * the first view holder is created.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import kotlinx.android.synthetic.main.item_weeks.view.*

class WeeksAdapter(private val context: Context) : RecyclerView.Adapter<WeeksAdapter.ViewHolder>() {
    // The default of 0 matches no row, because the rows show weeks 1 to 24.
    var selectedWeek: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var numOfWeek: Int = 1
    lateinit var itemClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return 24
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_weeks, parent, false), itemClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData()
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private fun getBackground(position: Int): LayerDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        val week: Int = position + 1
        // selectedWeek is checked first, so when it equals numOfWeek the accent fill wins. For
        // example, with selectedWeek 5 and numOfWeek 3, row 4 gets an accent circle, row 2 a white
        // circle and every other row a 1dp white outline.
        when (week) {
            selectedWeek -> {
                shape.setColor(ContextHelper.getColor(R.color.colorAccent))
            }
            numOfWeek -> {
                shape.setColor(ContextHelper.getColor(R.color.white))
            }
            else -> shape.setStroke(Utils.dp2px(1f), ContextHelper.getColor(R.color.white))
        }

        return LayerDrawable(arrayOf<Drawable>(shape))
    }


    inner class ViewHolder(itemView: View, private val onItemClickListener: OnItemClickListener) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // The listener gets the row position, which is one less than the week number
                // shown.
                onItemClickListener.onItemClick(itemView, layoutPosition)
            }
        }

        fun bindData() {
            itemView.weekTv.text = (layoutPosition + 1).toString()

            val week = layoutPosition + 1

            // This uses the same order as getBackground, so white text sits on the accent fill and
            // colorPrimary text sits on the white fill.
            when (week) {
                selectedWeek -> {
                    itemView.weekTv.setTextColor(ContextHelper.getColor(R.color.white))
                }
                numOfWeek -> {
                    itemView.weekTv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                }
                else -> itemView.weekTv.setTextColor(ContextHelper.getColor(R.color.white))
            }
            itemView.weekTv.background = getBackground(layoutPosition)
        }
    }
}
