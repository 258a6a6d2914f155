/*
 * Shows a titled wheel picker over dataList, starting at currentIndex, and reports the chosen
 * index through onClickListener when submit is tapped. The wheel's change listener and
 * scroll-finished listener both recolor the adapter's item views so the centered item stands out.
 * Tapping outside the inner body dismisses the dialog without reporting.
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
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.ContextHelper

import java.util.ArrayList

class WheelViewDialog(context: Context?, val dataList: ArrayList<String>, val title: String, private val currentIndex: Int) : Dialog(context, R.style.MyDialog) {

    fun interface OnClickListener {
        fun onClick(currentIndex: Int)
    }

    /**
     * Must be assigned before the submit button is tapped, because reading an unassigned lateinit
     * property throws.
     */
    private lateinit var onClickListener: OnClickListener
    fun setOnClickListener(listener: OnClickListener) { onClickListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wheelview)
        window.setWindowAnimations(R.style.MyDialog)

        findViewById<TextView>(R.id.titleTv).text = title

        val adapter = WheelViewAdapter(context, dataList, currentIndex)
        findViewById<WheelView>(R.id.wheelView).apply {
            viewAdapter = adapter
            // The adapter also receives currentIndex; here it sets the wheel's starting position.
            currentItem = currentIndex

            // Both callbacks recolor from the wheel's current item, so the highlight follows the
            // wheel during a drag and is settled again once scrolling stops.
            addScrollingListener(object : OnWheelScrollListener {
                override fun onScrollingStarted(wheel: WheelView) {
                }

                override fun onScrollingFinished(wheel: WheelView) {
                    val currentItemText = adapter.getItemText(wheel.currentItem) as String
                    setTextViewColor(currentItemText, adapter)
                }
            })

            addChangingListener(object : OnWheelChangedListener {
                override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                    val currentItemText = adapter.getItemText(wheel.currentItem) as String
                    setTextViewColor(currentItemText, adapter)
                }
            })

            visibleItems = 5
        }
        findViewById<LinearLayout>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reports the index into dataList, not the item text.
                onClickListener.onClick(findViewById<WheelView>(R.id.wheelView).currentItem)
                dismiss()
            }
        })
        // Consumes clicks inside the dialog body so they don't reach the outer view
        findViewById<LinearLayout>(R.id.innerView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        findViewById<LinearLayout>(R.id.outerView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    /**
     * Matches views by their displayed text, so if dataList holds the same string twice, every
     * view showing it is highlighted. All other views get the light grey color. Only the views
     * that getTestViews returns are touched.
     */
    private fun setTextViewColor(currentItemText: String, adapter: WheelViewAdapter) {
        for (view in adapter.getTestViews()) {
            val textView = view as TextView
            if (currentItemText == textView.text.toString())
                textView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
            else
                textView.setTextColor(ContextHelper.getColor(R.color.greyLight))
        }
    }
}
