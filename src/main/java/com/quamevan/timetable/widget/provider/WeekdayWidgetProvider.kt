/*
 * Keeps the weekday widgets current along the same paths as the week widget: update broadcasts,
 * system updates and a daily check on the minute tick all rebuild every placed instance through
 * update. Ticks come from the receiver registered in onEnabled and land in the else branch. The
 * day last handled is stored under its own Config key, "weekdayDate", apart from the week widget's
 * "date".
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

class WeekdayWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context?) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIME_TICK)
        // The receiver lives on the application context rather than the short-lived broadcast
        // context, so ticks keep arriving after this call returns.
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
                val config = Config(context)
                // With a key shared with the week widget, whichever provider ticked first would
                // store today's day and the other would then skip its refresh.
                if (config.get("weekdayDate", -1) != date) {
                    update(context)
                    config.set("weekdayDate", date)
                }
            }
        }
        // The base class still dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks.
        super.onReceive(context, intent)
    }

    private fun update(context: Context?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (id in appWidgetManager.getAppWidgetIds(ComponentName(context, WeekdayWidgetProvider::class.java))) {
            appWidgetManager.updateAppWidget(id, Utils.updateWeekdayWidget(context, id))
            // Asks the collection behind the list view to refetch its rows, since updateAppWidget
            // alone does not reload them.
            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.weekday_listView)
        }
    }
}
