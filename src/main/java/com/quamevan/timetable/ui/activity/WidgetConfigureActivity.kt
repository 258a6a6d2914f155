/*
 * Opens when a week or weekday widget is placed and asks which timetable it shows. The chosen
 * formId is stored in Config under the widget id, where Utils.updateWeekWidget and
 * updateWeekdayWidget look for it; then the widget is drawn and the placement confirmed. Leaving
 * without confirming cancels the placement.
 */
package com.quamevan.timetable.ui.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.ConfigureFormAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.StatusBarUtil
import com.quamevan.timetable.utility.Utils
import com.quamevan.timetable.widget.provider.WeekWidgetProvider

import kotlinx.android.synthetic.main.activity_widget_configure.*

class WidgetConfigureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_configure)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        setResult(Activity.RESULT_CANCELED)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val adapter = ConfigureFormAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        confirmBtn.setOnClickListener {
            Config(this)[appWidgetId.toString()] = adapter.formList[adapter.selected].formId
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // One activity configures both kinds of widget; the provider tells which one this is.
            val provider = appWidgetManager.getAppWidgetInfo(appWidgetId).provider.className
            if (provider == WeekWidgetProvider::class.java.name) {
                appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekWidget(this, appWidgetId))
            } else {
                appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekdayWidget(this, appWidgetId))
            }
            val result = Intent()
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }
}
