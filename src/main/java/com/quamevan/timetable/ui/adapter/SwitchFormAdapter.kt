/*
 * Lists every stored Form from a DBFlow query as selectable rows, with the form whose id matches
 * App.formId moved to the top and drawn highlighted, plus an optional trailing row for adding a
 * new form. Tapping a form row stores its position in selected and redraws all rows so the pointer
 * icon follows the choice, while tapping the trailing row calls onAddFormClick instead. Row
 * position doubles as the index into formList, so the add row is exactly the position equal to
 * formList.size.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.ContextHelper
import kotlinx.android.synthetic.main.item_switch_form.view.*

class SwitchFormAdapter(private val context: Context, private val enableAddForm: Boolean) : RecyclerView.Adapter<SwitchFormAdapter.ViewHolder>() {
    // The query runs once, when the adapter is constructed, so later database changes are not
    // reflected in the list.
    val formList: MutableList<Form> = Select()
            .from(Form::class.java).queryList()
    var selected: Int = 0
    var onAddFormClick: OnAddFormClick? = null

    init {
        // Move the current form to the top of the list
        val formId = App.formId
        // The break right after the remove and insert stops the loop from continuing over a list
        // it has just changed. If no form matches, the database order is kept.
        for (form in formList) {
            if (form.formId == formId) {
                formList.remove(form)
                formList.add(0, form)
                break
            }
        }
    }

    override fun getItemCount(): Int {
        // Extra row for adding a new form
        return if (enableAddForm) formList.size + 1 else formList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_switch_form, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<RelativeLayout>(R.id.container).setOnClickListener { view ->
                val currentPosition = layoutPosition
                when (view.id) {
                    // With three forms and enableAddForm true there are four rows, and a tap at
                    // position 3 goes to the add callback instead of changing selected.
                    R.id.container -> if (enableAddForm && currentPosition == formList.size) {
                        onAddFormClick?.onClick()
                    } else {
                        selected = currentPosition
                        notifyDataSetChanged()
                    }
                }
            }
        }

        fun bindData() {
            if (enableAddForm && layoutPosition == formList.size) {
                itemView.formNameTv.text = "添加新的课表"
            }
            // Row 0 always gets the primary-colored style, whichever row is selected. Other form
            // rows get the white selector background and a visible divider.
            if (layoutPosition != formList.size) {
                itemView.formNameTv.text = formList[layoutPosition].name
                if (layoutPosition == 0) {
                    itemView.formNameTv.setTextColor(ContextHelper.getColor(R.color.white))
                    itemView.container.setBackgroundColor(ContextHelper.getColor(R.color.colorPrimary))
                    itemView.dividerView.visibility = View.GONE
                } else {
                    itemView.formNameTv.setTextColor(ContextHelper.getColor(R.color.text))
                    itemView.container.setBackgroundResource(R.drawable.btn_selector_bottom_circle_white)
                    itemView.dividerView.visibility = View.VISIBLE
                }
            }
            // selected starts at 0, so the top row shows its pointer until another row is tapped.
            // The add row never matches selected, because tapping it does not set selected.
            if (selected == layoutPosition && layoutPosition != 0) {
                itemView.pointerView.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right_blue))
            } else if (selected == layoutPosition && layoutPosition == 0) {
                itemView.pointerView.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right))
            } else {
                itemView.pointerView.setImageDrawable(null)
            }
        }
    }

    interface OnAddFormClick {
        fun onClick()
    }
}
