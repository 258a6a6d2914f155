/*
 * Lets the user pick a day and a section range for a form, and returns the picks through
 * MyListener. onCreate reads the form's section count from the database, fills three cyclic
 * wheels, and wires listeners that keep the selectWeek, selectSectionBegin and selectSectionEnd
 * fields in step with the wheels. Those listeners also recolour the centred label and pull the end
 * wheel forward whenever it sits before the begin wheel. onClick repeats that check on submit and
 * only then dismisses and reports the three strings, so the listener field should be set before
 * the user can press submit.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mywheelview.widget.views.OnWheelChangedListener
import com.example.mywheelview.widget.views.OnWheelScrollListener
import com.example.mywheelview.widget.views.WheelView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper

/**
 * day, from and to are 1-based positions: each wheel starts at index value - 1, so day = 3 starts on
 * the third day label and from = 2 on section "2".
 */
class TimeDialog(context: Context?, private val formId: String, private val day: Int, private val from: Int, private val to: Int)
    : Dialog(context, R.style.MyDialog),
        View.OnClickListener {

    private val weekList = arrayListOf<String>()
    private val fromList = arrayListOf<String>()
    private val toList = arrayListOf<String>()
    /**
     * These defaults are overwritten in onCreate from the wheels' starting items, and afterwards
     * by the changing listeners.
     */
    private var selectWeek = "周一"
    private var selectSectionBegin = "1"
    private var selectSectionEnd = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_time)
        window.setWindowAnimations(R.style.MyDialog)

        this.findViewById<LinearLayout>(R.id.outerView).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.innerView).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener(this)

        weekList.add("周一")
        weekList.add("周二")
        weekList.add("周三")
        weekList.add("周四")
        weekList.add("周五")

        // The list always holds the first five day labels; two more are appended only when the
        // enableWeekend setting is true, which gives seven entries.
        val enableWeekend = Config(this.context).get("enableWeekend", false)

        if (enableWeekend) {
            weekList.add("周六")
            weekList.add("周日")
        }

        // A Form row with this formId must exist, since the !! throws when querySingle returns
        // null.
        val form = Select()
                .from(Form::class.java)
                .where(Form_Table.formId.eq(formId))
                .querySingle()!!

        // Both section lists hold "1" to "section" as strings, so index i always maps to label "i
        // + 1". A section count of 0 leaves both lists empty.
        for (index in 1..form.section) {
            fromList.add("$index")
            toList.add("$index")
        }

        val weekAdapter = WheelViewAdapter(this@TimeDialog.context, weekList, day - 1)
        this.findViewById<WheelView>(R.id.weekView).viewAdapter = weekAdapter
        this.findViewById<WheelView>(R.id.weekView).isCyclic = true
        this.findViewById<WheelView>(R.id.weekView).currentItem = day - 1
        // The initial selection is read back from the adapter at the wheel's index, so the
        // reported strings always come from the lists and not from the raw constructor numbers.
        selectWeek = weekAdapter.getItemText(this.findViewById<WheelView>(R.id.weekView).currentItem) as String

        val beginAdapter = WheelViewAdapter(this@TimeDialog.context, fromList, from - 1)
        this.findViewById<WheelView>(R.id.beginView).viewAdapter = beginAdapter
        this.findViewById<WheelView>(R.id.beginView).isCyclic = true
        this.findViewById<WheelView>(R.id.beginView).currentItem = from - 1
        selectSectionBegin = beginAdapter.getItemText(this.findViewById<WheelView>(R.id.beginView).currentItem) as String

        val endAdapter = WheelViewAdapter(this@TimeDialog.context, toList, to - 1)
        this.findViewById<WheelView>(R.id.endView).viewAdapter = endAdapter
        this.findViewById<WheelView>(R.id.endView).isCyclic = true
        this.findViewById<WheelView>(R.id.endView).currentItem = to - 1
        selectSectionEnd = endAdapter.getItemText(this.findViewById<WheelView>(R.id.endView).currentItem) as String

        // The scrolling-finished listeners only recolour labels. The changing listeners also store
        // the new text in the matching select field.
        this.findViewById<WheelView>(R.id.weekView).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = weekAdapter.getItemText(wheel.currentItem) as String
                this@TimeDialog.setTextViewColor(currentItemText, weekAdapter)
            }
        })
        this.findViewById<WheelView>(R.id.weekView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = weekAdapter.getItemText(wheel.currentItem) as String
                selectWeek = currentItemText
                this@TimeDialog.setTextViewColor(currentItemText, weekAdapter)
            }
        })
        this.findViewById<WheelView>(R.id.beginView).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = beginAdapter.getItemText(wheel.currentItem) as String
                this@TimeDialog.setTextViewColor(currentItemText, beginAdapter)

                // When the begin index passes the end index, the end wheel is moved to the begin
                // index rather than the begin wheel being moved back. For example, begin at index
                // 4 ("5") with end at index 2 animates end to index 4.
                if (this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem > this@TimeDialog.findViewById<WheelView>(R.id.endView).currentItem) {
                    this@TimeDialog.findViewById<WheelView>(R.id.endView).setCurrentItem(this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem, true)
                }
            }
        })
        this.findViewById<WheelView>(R.id.beginView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = beginAdapter.getItemText(wheel.currentItem) as String
                selectSectionBegin = currentItemText
                this@TimeDialog.setTextViewColor(currentItemText, beginAdapter)

                if (this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem > this@TimeDialog.findViewById<WheelView>(R.id.endView).currentItem) {
                    this@TimeDialog.findViewById<WheelView>(R.id.endView).setCurrentItem(this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem, true)
                }
            }
        })
        this.findViewById<WheelView>(R.id.endView).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = endAdapter.getItemText(wheel.currentItem) as String
                this@TimeDialog.setTextViewColor(currentItemText, endAdapter)

                if (this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem > this@TimeDialog.findViewById<WheelView>(R.id.endView).currentItem) {
                    this@TimeDialog.findViewById<WheelView>(R.id.endView).setCurrentItem(this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem, true)
                }
            }
        })
        // The same clamp runs when the end wheel itself changes, so dragging end below begin moves
        // it back up to begin.
        this.findViewById<WheelView>(R.id.endView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = endAdapter.getItemText(wheel.currentItem) as String
                selectSectionEnd = currentItemText
                this@TimeDialog.setTextViewColor(currentItemText, endAdapter)

                if (this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem > this@TimeDialog.findViewById<WheelView>(R.id.endView).currentItem) {
                    this@TimeDialog.findViewById<WheelView>(R.id.endView).setCurrentItem(this@TimeDialog.findViewById<WheelView>(R.id.beginView).currentItem, true)
                }
            }
        })
    }

    override fun onClick(view: View?) {
        when {
            // If the range is still reversed, submit only moves the end wheel and returns without
            // dismissing, so the user must press again. Otherwise the dialog is dismissed before
            // the listener gets the stored strings. When listener is null, the dialog still closes
            // but reports nothing.
            view == this.findViewById<LinearLayout>(R.id.submitBtn) -> {
                if (this.findViewById<WheelView>(R.id.beginView).currentItem > this.findViewById<WheelView>(R.id.endView).currentItem) {
                    this.findViewById<WheelView>(R.id.endView).setCurrentItem(this.findViewById<WheelView>(R.id.beginView).currentItem, true)
                    return
                }

                this.dismiss()
                listener?.onClick(selectWeek, selectSectionBegin, selectSectionEnd)
            }

            // innerView has its own listener so taps on the panel are consumed there and do not
            // dismiss. Only a tap on outerView, around the panel, closes the dialog.
            view == this.findViewById<LinearLayout>(R.id.innerView) -> return

            view == this.findViewById<LinearLayout>(R.id.outerView) -> this.dismiss()
        }
    }

    var listener: TimeDialog.MyListener? = null

    interface MyListener {
        fun onClick(day: String, begin: String, end: String)
    }

    /**
     * Labels are matched by text, not by index: every text view the adapter returns that shows
     * currentItemText turns colorPrimary, and all the others turn greyLight.
     */
    fun setTextViewColor(currentItemText: String, adapter: WheelViewAdapter) {
        val textViews = adapter.getTestViews()
        val count = textViews.size

        for (i in 0 until count) {
            val textView = textViews[i] as TextView
            if (currentItemText == textView.text.toString()) {
                textView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
            } else {
                textView.setTextColor(ContextHelper.getColor(R.color.greyLight))
            }
        }
    }
}
