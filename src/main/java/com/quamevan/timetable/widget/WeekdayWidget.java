/*
 * Keeps every placed copy of the weekday widget in line with the current settings and timetable.
 * The system update callback, a date change and the app's own change broadcast all record the
 * context and call update(). update() builds a fresh RemoteViews from weekday_widget and applies
 * the tap-to-launch, top-bar, background and font-size settings. It installs that RemoteViews on
 * all instances by component name, then marks their list stale so WeekdayService supplies new
 * rows.
 */
package com.quamevan.timetable.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.quamevan.timetable.R;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.widget.service.WeekdayService;

public class WeekdayWidget extends AppWidgetProvider {

    private RemoteViews remoteViews;
    /**
     * Must be set before update() or getWidgetDateId runs; onUpdate and onReceive both assign it
     * as their first step.
     */
    private Context mContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // The base class routes the standard widget update broadcast to onUpdate, so the switch
        // below only needs the custom change action and the date change.
        super.onReceive(mContext, intent);

        switch (intent.getAction()) {
            case "com.quamevan.timetable.CHANGE":
            case Intent.ACTION_DATE_CHANGED:
                update();
                break;
        }
    }

    private void update() {
        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.weekday_widget);

        //点击打开
        if(new Config(mContext).get("enableWidgetLaunch", true)) {
            // Launch on tap stays on unless enableWidgetLaunch is stored as false; turning it off
            // sets the click handler to null.
            Intent intent = new Intent(mContext, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(mContext, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.weekday_widget, pendingIntent);
        } else {
            //否则清空点击监听
            remoteViews.setOnClickPendingIntent(R.id.weekday_widget, null);
        }

        //绑定列表服务
        Intent serviceIntent = new Intent(mContext, WeekdayService.class);
        // The list's rows come from WeekdayService; the intent names only the service class and
        // carries no extras.
        remoteViews.setRemoteAdapter(R.id.weekday_listView, serviceIntent);

        //顶部栏颜色
        final Config config = new Config(mContext);
        // widgetTop on gives a bg_white top bar; off, the default, keeps bg_primary.
        if (config.get("widgetTop", false)) {
            remoteViews.setInt(R.id.weekday_top, "setBackgroundResource", R.drawable.bg_white);
        } else {
            remoteViews.setInt(R.id.weekday_top, "setBackgroundResource", R.drawable.bg_primary);
        }

        //背景栏颜色
        if (config.get("widgetBg", false)) {
            // When widgetBg is on, resource 0 clears the background entirely; by default bg_widget
            // is drawn.
            remoteViews.setInt(R.id.weekday_widget, "setBackgroundResource", 0);
        } else {
            remoteViews.setInt(R.id.weekday_widget, "setBackgroundResource", R.drawable.bg_widget);
        }

        //字体大小
        for (int i = 1; i <= 5; i++) {
            // The weekday header labels widget_date_1 to widget_date_5 are resized here; any other
            // label keeps its layout size.
            remoteViews.setTextViewTextSize(getWidgetDateId(i), TypedValue.COMPLEX_UNIT_SP,
                    new Config(mContext).get("widgetSize", 12));
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName componentName = new ComponentName(mContext, WeekdayWidget.class);
        // Once the views are installed on every instance, each instance's list is marked changed
        // so the service's factory rebuilds its rows from current data.
        widgetManager.updateAppWidget(componentName, remoteViews);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(componentName), R.id.weekday_listView);
    }

    private int getWidgetDateId(int index) {
        // Resolves widget_date_<index> by name at run time, e.g. 3 gives widget_date_3;
        // getIdentifier returns 0 when the name is absent.
        return mContext.getResources()
                .getIdentifier("widget_date_" + index, "id", "com.quamevan.timetable");
    }
}
