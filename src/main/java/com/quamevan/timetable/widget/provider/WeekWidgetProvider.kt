/*
 * Keeps the week widgets current: a system update, the custom update broadcast or a day change
 * seen on the minute tick all end in update, which rebuilds every placed instance. The first
 * enabled instance registers this object on the application context for minute ticks, which fall
 * into the else branch of onReceive. The day of month last handled is kept in Config under "date",
 * so most ticks cost only a comparison.
 */
package com.quamevan.timetable.widget.provider

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils
import java.util.Calendar

class WeekWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context?) {
        val intentFilter = IntentFilter()
        // Minute-tick broadcasts only reach receivers registered in code, so the provider
        // registers itself here.
        intentFilter.addAction(Intent.ACTION_TIME_TICK)
        context?.applicationContext?.registerReceiver(this, intentFilter)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        update(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            App.ACTION_UPDATE -> {
                update(context)
            }
            App.ACTION_LAUNCH -> {
                val enableWidgetLaunch = Config(context).get("enableWidgetLaunch", true)
                if (enableWidgetLaunch) {
                    val openMainActivity = Intent(context, MainActivity::class.java)
                    openMainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(openMainActivity)
                }
            }
            else -> {
                // Refresh the widget once the day of month has changed
                val date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                val config = Config(context!!)
                // The default -1 matches no day, so the first tick refreshes; later, a stored 14
                // against today's 15 refreshes and stores 15.
                if (config.get("date", -1) != date) {
                    update(context)
                    config.set("date", date)
                }
            }
        }
        // Passing every broadcast on lets the base class route standard widget broadcasts, such as
        // the update one into onUpdate.
        super.onReceive(context, intent)
    }

    private fun update(context: Context?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (id in appWidgetManager.getAppWidgetIds(ComponentName(context, WeekWidgetProvider::class.java))) {
            appWidgetManager.updateAppWidget(id, Utils.updateWeekWidget(context, id))
            // New RemoteViews alone leave the list rows as they were; this makes the list's
            // adapter reload its data.
            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.week_listView)
        }
    }
}
