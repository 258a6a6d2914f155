/*
 * Binds a list of School items to RecyclerView rows, showing each school's name, and passes row
 * taps to a listener that the owner registers. Each ViewHolder receives the listener when it is
 * created, so setOnItemClickListener must be called before the RecyclerView creates its first row.
 */
package com.quamevan.timetable.ui.fragment.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.net.bean.School

class SchoolAdapter(private val context: Context?, private val schools: List<School>) : RecyclerView.Adapter<SchoolAdapter.ViewHolder>() {

    /**
     * Declared lateinit, so if onCreateViewHolder runs before setOnItemClickListener, reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var itemClickListener: SchoolAdapter.OnItemClickListener

    override fun getItemCount(): Int {
        return schools.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_school, parent, false)
        return SchoolAdapter.ViewHolder(view, itemClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(schools[position])
    }

    fun setOnItemClickListener(listener: SchoolAdapter.OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Keeps the listener it was built with, so replacing the adapter's listener later does not
     * reach rows that already exist.
     */
    class ViewHolder(view: View, private val listener: SchoolAdapter.OnItemClickListener) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener({
                // Reports the row's current layout position rather than the School object.
                listener.onItemClick(itemView, layoutPosition)
            })
        }

        fun bindData(school: School) {
            // A type of -1 appends a suffix to the name, and any other type shows the bare name.
            if (school.type == -1) itemView.findViewById<TextView>(R.id.schoolNameTv).text = school.name + " [待适配]"
            else itemView.findViewById<TextView>(R.id.schoolNameTv).text = school.name
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
