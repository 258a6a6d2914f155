/*
 * Lets the user pick any subset of 24 weeks and hands the choice back as a string of '1' and '0'
 * characters. The constructor's weeks string is copied into a char array that every click changes.
 * Three counters (odd, even, all) track how many selected weeks fall into each class, so the
 * shortcut rows can be updated without rescanning. Each week cell's click toggles one slot and
 * then calls change() to refresh the shortcut rows, while the odd, even and all buttons overwrite
 * the whole array and the counters at once. Submit passes String(weekArray) to listener and
 * dismisses, but refuses when nothing is selected.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper

class WeekDialog(context: Context?, weeks: String) : Dialog(context, R.style.MyDialog), View.OnClickListener {

    // One char per week: '1' selected, '0' not selected
    private val weekArray = weeks.toCharArray()
    /**
     * Count of selected odd-numbered weeks (1, 3, ..., 23). Together with even and all it must
     * stay in step with weekArray, because change() and the submit check read only the counters,
     * never the array.
     */
    private var odd = 0
    private var even = 0
    /**
     * Always odd + even, so it ranges from 0 to 24.
     */
    private var all = 0

    /**
     * Callback that receives the final week string on submit; that string has the same length as
     * the weeks string passed to the constructor.
     */
    public interface MyListener {
        fun onClick(weeks: String)
    }

    /**
     * Optional: when it is null, submit still dismisses the dialog but the selection goes nowhere.
     */
    public var listener: MyListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_week)
        window.setWindowAnimations(R.style.MyDialog)

        // These six views are handled by the dialog's own onClick below; the 24 week cells get
        // separate listeners in the loop further down.
        findViewById<LinearLayout>(R.id.innerView).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.outerView).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.oddBtn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.evenBtn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.allBtn).setOnClickListener(this)

        // The counters are rebuilt from weekArray here, so all 24 slots must be scanned before any
        // counter is trusted.
        odd = 0
        even = 0
        all = 0

        // Weeks are numbered 1 to 24 and stored at index i - 1, so weeks must hold at least 24
        // characters. Example: weeks starting with "1100" gives week 1 odd (odd = 1) and week 2
        // even (even = 1), so all = 2.
        for (i in 1..24) {
            val tv = findViewById<TextView>(getTvWeekId(i))
            if (weekArray[i - 1] == '1') {
                tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                tv.setBackgroundResource(R.drawable.circle_textview)
                // The parity of the 1-based week number picks the counter: i = 2 counts as even, i
                // = 1 as odd.
                if (i % 2 == 0) even++
                else odd++
                all++
            } else {
                tv.setTextColor(Color.BLACK)
                tv.background = null
            }
            // Runs once per slot, and only the call after week 24 sees the final counts. It also
            // sets allBtn's tag, which the allBtn branch of onClick casts to Boolean, so this must
            // run before that button can be clicked.
            change()
            // Each listener captures its own i and tv, flips exactly that slot, moves the matching
            // counters by one, and then refreshes the shortcut rows.
            tv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (weekArray[i - 1] == '1') {
                        tv.setTextColor(Color.BLACK)
                        tv.background = null
                        weekArray[i - 1] = '0'
                        if (i % 2 == 0) even--
                        else odd--
                        all--
                    } else {
                        tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        tv.setBackgroundResource(R.drawable.circle_textview)
                        weekArray[i - 1] = '1'
                        if (i % 2 == 0) even++
                        else odd++
                        all++
                    }
                    change()
                }
            })
        }
    }

    /**
     * Looks up weekBtn1 to weekBtn24 by resource name at runtime, so the layout must declare those
     * ids in the com.quamevan.timetable package; getIdentifier returns 0 when a name is not found.
     */
    private fun getTvWeekId(i: Int): Int = context.resources.getIdentifier("weekBtn$i", "id", "com.quamevan.timetable")

    /**
     * Derives the shortcut rows purely from the counters. All 24 selected switches allBtn to its
     * deselect mode. Exactly the 12 odd weeks, or exactly the 12 even weeks, marks that row
     * checked. Any other mix resets all three rows to unchecked, with allBtn offering select-all.
     */
    private fun change() {
        if (all == 24) {
            findViewById<RelativeLayout>(R.id.allBtn).tag = false
            findViewById<TextView>(R.id.allTv).text = "全不"
            findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_checked)
            findViewById<TextView>(R.id.allTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        } else if (odd == 12 && even == 0) {
            findViewById<RelativeLayout>(R.id.allBtn).tag = true
            findViewById<TextView>(R.id.allTv).text = "全选"
            findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_checked)
            findViewById<TextView>(R.id.oddTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        } else if (even == 12 && odd == 0) {
            findViewById<RelativeLayout>(R.id.allBtn).tag = true
            findViewById<TextView>(R.id.allTv).text = "全选"
            findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_checked)
            findViewById<TextView>(R.id.evenTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        } else {
            findViewById<RelativeLayout>(R.id.allBtn).tag = true
            findViewById<TextView>(R.id.allTv).text = "全选"
            findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_unchecked)
            findViewById<TextView>(R.id.allTv).setTextColor(Color.BLACK)
            findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_unchecked)
            findViewById<TextView>(R.id.oddTv).setTextColor(Color.BLACK)
            findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_unchecked)
            findViewById<TextView>(R.id.evenTv).setTextColor(Color.BLACK)
        }
    }

    /**
     * Dispatches by matching the clicked view against each view looked up from the layout.
     */
    override fun onClick(v: View?) {
        when (v) {
            // Clicks inside the dialog body are consumed so they don't dismiss it
            findViewById<LinearLayout>(R.id.innerView) -> {
            }
            // The outer layout acts as the backdrop; tapping it closes the dialog without
            // reporting anything.
            findViewById<LinearLayout>(R.id.outerView) -> dismiss()
            findViewById<LinearLayout>(R.id.submitBtn) -> {
                // An empty selection is refused: a snackbar is shown over the dialog body and the
                // dialog stays open.
                if (all == 0) {
                    Snackbar.make(findViewById(R.id.innerView), "请至少选一个", Snackbar.LENGTH_SHORT).show();
                    return
                }
                // Week 1 is the first character of the reported string.
                listener?.onClick(String(weekArray))
                dismiss()
            }
            // Replaces the selection with odd weeks only (1, 3, ..., 23). The counters are set
            // directly to odd = 12, even = 0, all = 12 instead of being recounted, so they must
            // match what the loop below writes.
            findViewById<RelativeLayout>(R.id.oddBtn) -> {
                findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_checked)
                findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_unchecked)
                findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_unchecked)

                findViewById<TextView>(R.id.oddTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.evenTv).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.allTv).setTextColor(Color.BLACK)

                even = 0
                odd = 12
                all = 12

                for (i in 1..24) {
                    val tv = findViewById<TextView>(getTvWeekId(i))
                    if (i % 2 != 0) {
                        weekArray[i - 1] = '1'
                        tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        tv.setBackgroundResource(R.drawable.circle_textview)
                    } else {
                        weekArray[i - 1] = '0'
                        tv.setTextColor(Color.BLACK)
                        tv.background = null
                    }
                }
                // allBtn offers select-all again.
                change()
            }
            // Mirror of the odd branch: weeks 2, 4, ..., 24 become the whole selection, with even
            // = 12, odd = 0, all = 12.
            findViewById<RelativeLayout>(R.id.evenBtn) -> {
                findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_unchecked)
                findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_checked)
                findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_unchecked)

                findViewById<TextView>(R.id.oddTv).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.evenTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.allTv).setTextColor(Color.BLACK)
                even = 12
                odd = 0
                all = 12

                for (i in 1..24) {
                    val tv = findViewById<TextView>(getTvWeekId(i))
                    if (i % 2 == 0) {
                        weekArray[i - 1] = '1'
                        tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        tv.setBackgroundResource(R.drawable.circle_textview)
                    } else {
                        weekArray[i - 1] = '0'
                        tv.setTextColor(Color.BLACK)
                        tv.background = null
                    }
                }
                // allBtn offers select-all again.
                change()
            }
            // Switches between every week and no week. The tag decides which, and each branch
            // flips it so the next click does the opposite.
            findViewById<RelativeLayout>(R.id.allBtn) -> {
                // The tag is true while the button offers "select all", false while it offers "select none"
                if (findViewById<RelativeLayout>(R.id.allBtn).tag as Boolean) {
                    findViewById<RelativeLayout>(R.id.allBtn).tag = false
                    findViewById<TextView>(R.id.allTv).text = "全不"
                    findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_unchecked)
                    findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_unchecked)
                    findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_checked)

                    findViewById<TextView>(R.id.oddTv).setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.evenTv).setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.allTv).setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                    // Counters set to the full-selection totals, matching the loop below, which
                    // marks all 24 slots.
                    even = 12
                    odd = 12
                    all = 24

                    for (i in 1..24) {
                        weekArray[i - 1] = '1'
                        val tv = findViewById<TextView>(getTvWeekId(i))
                        tv.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        tv.setBackgroundResource(R.drawable.circle_textview)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.allBtn).tag = true
                    findViewById<TextView>(R.id.allTv).text = "全选"
                    findViewById<ImageView>(R.id.oddImageView).setImageResource(R.drawable.icon_unchecked)
                    findViewById<ImageView>(R.id.evenImageView).setImageResource(R.drawable.icon_unchecked)
                    findViewById<ImageView>(R.id.allImageView).setImageResource(R.drawable.icon_unchecked)

                    findViewById<TextView>(R.id.oddTv).setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.evenTv).setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.allTv).setTextColor(Color.BLACK)
                    // With all at zero, a submit that follows is refused until at least one week
                    // is picked.
                    even = 0
                    odd = 0
                    all = 0

                    for (i in 1..24) {
                        weekArray[i - 1] = '0'
                        val tv = findViewById<TextView>(getTvWeekId(i))
                        tv.setTextColor(Color.BLACK)
                        tv.background = null
                    }
                }
            }
        }
    }

}
