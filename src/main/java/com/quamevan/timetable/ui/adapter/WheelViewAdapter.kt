/*
 * Feeds a list of strings to a wheel widget, one item per entry, placing each text in the tv_item
 * view of R.layout.item.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context

import com.example.mywheelview.widget.adapters.AbstractWheelTextAdapter
import com.quamevan.timetable.R

class WheelViewAdapter(context: Context, private val list: ArrayList<String>, currentIndex: Int) : AbstractWheelTextAdapter(context, R.layout.item, 0, currentIndex, 22, 22) {

    override fun getItemsCount(): Int {
        return list.size
    }

    init {
        setItemTextResource(R.id.tv_item)
    }

    /**
     * index must lie in 0 until list.size, the range reported by getItemsCount.
     */
    override fun getItemText(index: Int): CharSequence {
        return "" + list[index]
    }

}
