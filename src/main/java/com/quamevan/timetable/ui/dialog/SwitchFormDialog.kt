/*
 * Lists the saved forms and switches the app to the one selected in the adapter. Switching stores
 * the chosen form id in Config and App, refreshes the widget, updates calendar events when
 * enabled, and reloads MainActivity through onResume before the dialog closes.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.adapter.SwitchFormAdapter
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.CalendarUtil
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils

class SwitchFormDialog(val activity: Activity, private val enableAddForm: Boolean) : Dialog(activity, R.style.MyDialog) {

    var onAddFormClick: SwitchFormAdapter.OnAddFormClick? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_switch_form)
        window.setWindowAnimations(R.style.MyDialog)

        val adapter = SwitchFormAdapter(context, enableAddForm)
        // onCreate reads onAddFormClick only once, so the callback must be set before the dialog
        // is first shown.
        adapter.onAddFormClick = onAddFormClick
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<LinearLayout>(R.id.switchBtn).setOnClickListener {
            // adapter.selected indexes formList, and the same id goes to the stored Config and to
            // App.
            Config(context).set("formId", adapter.formList[adapter.selected].formId)
            App.formId = adapter.formList[adapter.selected].formId
            App.changeCourse = true
            Utils.updateWidget()
            // Calendar entries are rebuilt only when enableNotify is on; it defaults to false.
            val enableNotify = Config(context).get("enableNotify", false)
            if (enableNotify) {
                CalendarUtil.update(context, null)
            }
            // Only a MainActivity host is refreshed; other activities just see the dialog close.
            if (activity is MainActivity) {
                activity.onResume()
            }
            dismiss()
        }
        findViewById<LinearLayout>(R.id.outerView).setOnClickListener {
            dismiss()
        }
        // Swallow clicks inside the dialog so they don't reach the outer view
        findViewById<LinearLayout>(R.id.innerView).setOnClickListener {
        }
    }
}
