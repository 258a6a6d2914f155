/*
 * Shows every saved Form as a single-choice list and marks the chosen row with a pointer icon. The
 * forms are queried once, when the adapter is created. selected holds the chosen index and starts
 * at 0, so the first form is marked until a row is tapped. Callers read selected together with
 * formList to get the chosen form.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.utility.ContextHelper
import kotlinx.android.synthetic.main.item_switch_form.view.*

class ConfigureFormAdapter(private val context: Context) : RecyclerView.Adapter<ConfigureFormAdapter.ViewHolder>() {

    var selected = 0
    val formList: List<Form> = Select().from(Form::class.java).queryList()

    override fun getItemCount(): Int = formList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_switch_form, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(formList[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            itemView.container.setOnClickListener {
                selected = layoutPosition
                // Rebinds every row so the row that was marked before clears its icon.
                notifyDataSetChanged()
            }
        }

        fun bindData(form: Form) {
            itemView.formNameTv.text = form.name
            // The text color and icon are set on every bind because recycled holders keep the
            // previous row's state.
            itemView.formNameTv.setTextColor(ContextHelper.getColor(R.color.text))
            if (selected == layoutPosition) {
                itemView.pointerView.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right_blue))
            } else {
                itemView.pointerView.setImageDrawable(null)
            }
        }
    }
}
