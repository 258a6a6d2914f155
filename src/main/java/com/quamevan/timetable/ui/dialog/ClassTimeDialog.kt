/*
 * Shows a dialog with three wheels for start hour, start minute in five-minute steps and a
 * duration of 5 to 120 minutes, and keeps a "HH:MM~HH:MM" label in step with them. onCreate fills
 * the wheels from beginTime and duration. After that, every scroll end or selection change on any
 * wheel recolors that wheel's item views and calls setText, which rereads all three wheels and
 * runs getEndTime. Pressing submit hands the label text and the chosen duration to onClickListener
 * and dismisses, so the listener must be assigned before the dialog is used.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.example.mywheelview.widget.views.OnWheelChangedListener
import com.example.mywheelview.widget.views.OnWheelScrollListener
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.ContextHelper

/**
 * Custom class time picker dialog.
 * It provides three wheel views to pick the start hour, the start minute and the duration, and a submit button.
 */
class ClassTimeDialog(context: Context, val beginTime: String, val duration: Int) : Dialog(context, R.style.MyDialog) {

    /**
     * Must be assigned before submit is pressed; it is lateinit, so reading it while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onClickListener: OnClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_class_time) // set dialog content view
        window!!.setWindowAnimations(R.style.MyDialog) // specify the dialog animation style

        // initialize time picker
        val hours = arrayListOf<String>()
        val minutes = arrayListOf<String>()
        val dur = arrayListOf<String>()
        // Hour items run from "00" to "23", so an item's index equals its hour.
        for (i in 0..23) hours.add(String.format("%02d", i))
        // Minute items run "00", "05" … "55" (12 items), so minute m sits at index m / 5.
        for (j in 0..55 step 5) minutes.add(String.format("%02d", j))
        // Duration items run "5" to "120" (24 items), so duration d sits at index d / 5 - 1; for
        // example 45 gives index 8.
        for (k in 5..120 step 5) dur.add("$k")
        // beginTime is expected as "HH:MM": characters 0-1 give the hour and 3-4 the minute, and a
        // shorter or non-numeric string throws here.
        val beginHour = beginTime.slice(0..1).toInt()
        val beginMin = beginTime.slice(3..4).toInt()
        val (endHour, endMin) = getEndTime(beginHour, beginMin, duration)
        findViewById<TextView>(R.id.timeTv).text = String.format("%02d:%02d~%02d:%02d", beginHour, beginMin, endHour, endMin)
        val hAdapter = WheelViewAdapter(context, hours, beginHour)
        // A minute that is not a multiple of five is floored by the division, so 07 selects index
        // 1, which is "05".
        val mAdapter = WheelViewAdapter(context, minutes, beginMin / 5)
        // Duration must be a multiple of five between 5 and 120 for this index to land on a wheel
        // item.
        val dAdapter = WheelViewAdapter(context, dur, duration / 5 - 1)
        val hourView = findViewById<WheelView>(R.id.hourView) // get view instance
        hourView!!.viewAdapter = hAdapter
        val minuteView = findViewById<WheelView>(R.id.minuteView)
        minuteView!!.viewAdapter = mAdapter
        val durationView = findViewById<WheelView>(R.id.durationView)
        durationView!!.viewAdapter = dAdapter
        hourView.currentItem = beginHour // initialize default position
        minuteView.currentItem = beginMin / 5
        durationView.currentItem = duration / 5 - 1 // minimum set to 5 minutes
        // Each wheel gets the same pair of handlers: when scrolling ends and whenever the
        // selection changes, the chosen item is highlighted and the time label is rebuilt from all
        // three wheels.
        hourView.addScrollingListener(object : OnWheelScrollListener { // add scroll behavior
            override fun onScrollingStarted(wheel: WheelView) {}
            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = hAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(currentItemText, hAdapter)
                setText()
            }
        })
        hourView.addChangingListener(object : OnWheelChangedListener { // add change behavior
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = hAdapter.getItemText(wheel.currentItem) as String
                setTextViewColor(currentItemText, hAdapter)
                setText()
            }
        })
        minuteView.addScrollingListener(object : OnWheelScrollListener { // add scroll behavior
            override fun onScrollingStarted(wheel: WheelView) {}
            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = mAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(currentItemText, mAdapter)
                setText()
            }
        })
        minuteView.addChangingListener(object : OnWheelChangedListener { // add change behavior
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = mAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(currentItemText, mAdapter)
                setText()
            }
        })
        durationView.addScrollingListener(object : OnWheelScrollListener { // add scroll behavior
            override fun onScrollingStarted(wheel: WheelView) {}
            override fun onScrollingFinished(wheel: WheelView) {
                val currentItemText = dAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(currentItemText, dAdapter)
                setText()
            }
        })
        durationView.addChangingListener(object : OnWheelChangedListener { // add change behavior
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val currentItemText = dAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(currentItemText, dAdapter)
                setText()
            }
        })

        // set behavior of other views
        findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener {
            // The label already holds the start and the computed end; the duration is parsed back
            // from the text of the duration wheel's selected item, so "45" becomes 45.
            onClickListener.onClick(findViewById<TextView>(R.id.timeTv).text.toString(),
                    (findViewById<WheelView>(R.id.durationView).viewAdapter as WheelViewAdapter)
                            .getItemText(findViewById<WheelView>(R.id.durationView).currentItem).toString().toInt())
            dismiss()
        }
        // An empty handler makes the inner panel consume taps, so they don't fall through to
        // outerView, whose tap dismisses the dialog.
        findViewById<LinearLayout>(R.id.innerView).setOnClickListener {}
        findViewById<LinearLayout>(R.id.outerView).setOnClickListener { dismiss() }
    }

    /**
     * Set time TextView text
     */
    fun setText() {
        // Values come from the adapters' item texts rather than from the indices, so this relies
        // on each wheel having been given a WheelViewAdapter in onCreate.
        val hourView = findViewById<WheelView>(R.id.hourView)
        val hAdapter = hourView.viewAdapter as WheelViewAdapter
        val beginHour = hAdapter.getItemText(hourView.currentItem).toString().toInt()
        val minuteView = findViewById<WheelView>(R.id.minuteView)
        val mAdapter = minuteView.viewAdapter as WheelViewAdapter
        val beginMin = mAdapter.getItemText(minuteView.currentItem).toString().toInt()
        val durationView = findViewById<WheelView>(R.id.durationView)
        val dAdapter = durationView.viewAdapter as WheelViewAdapter
        val duration = dAdapter.getItemText(durationView.currentItem).toString().toInt()
        val (endHour, endMin) = getEndTime(beginHour, beginMin, duration)
        findViewById<TextView>(R.id.timeTv).text = String.format("%02d:%02d~%02d:%02d", beginHour, beginMin, endHour, endMin)
    }

    /**
     * Set TextView color, make the selected item to primary color
     */
    private fun setTextViewColor(currentItemText: String, adapter: WheelViewAdapter) {
        // Every item view held by the adapter is compared by text with the selection: the match
        // gets colorPrimary and all others greyLight, so item texts must be unique within a wheel.
        val textViews = adapter.testViews
        for (textView in textViews as MutableList<TextView>) {
            val currentText = textView.text.toString()
            if (currentItemText == currentText) { // set text color to colorPrimary
                textView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
            } else {
                textView.setTextColor(ContextHelper.getColor(R.color.greyLight))
            }
        }
    }

    /**
     * Calculate the end time of a course. If it reaches 24:00 or later, the end time is clamped to 23:59.
     */
    private fun getEndTime(beginHour: Int, beginMin: Int, duration: Int): IntArray {
        var nextHour: Int
        var nextMin: Int
        // beginMin is 0..55 and duration is 5..120, both in fives, so totalMin lies in 5..175 and
        // falls into exactly one branch below.
        val totalMin = beginMin + duration
        // This branch covers ends between one and two hours past the start hour: 08:50 plus 45
        // gives 95, so the end is 09:35.
        if (totalMin in 65..115) {
            nextHour = beginHour + 1
            nextMin = totalMin - 60
        } else if (totalMin == 60 || totalMin == 120) {
            nextHour = beginHour + totalMin / 60
            nextMin = 0
        } else if (totalMin in (125..175)) {
            nextHour = beginHour + 2
            nextMin = totalMin - 120
        } else {
            nextHour = beginHour
            nextMin = totalMin
        }
        // An end at or past midnight is clamped: 23:30 plus 40 gives hour 24, which is reported as
        // 23:59.
        if (nextHour >= 24) {
            nextHour = 23
            nextMin = 59
        }
        return intArrayOf(nextHour, nextMin)
    }

    /**
     * Receives the "HH:MM~HH:MM" label text and the duration in minutes when submit is pressed.
     */
    interface OnClickListener {
        fun onClick(time: String, duration: Int)
    }
}
