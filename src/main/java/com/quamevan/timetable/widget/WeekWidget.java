/*
 * Redraws every placed instance of the week widget from stored settings when the system asks for
 * an update, when the date changes, or when the app sends its own change broadcast. Both entry
 * points store the incoming context in mContext before calling update(). update() builds one
 * RemoteViews from week_widget and applies the launch, colour and font-size settings. It pushes
 * that RemoteViews to all instances at once, then marks the list stale so WeekService rebuilds its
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
import com.quamevan.timetable.widget.service.WeekService;

public class WeekWidget extends AppWidgetProvider {

    private RemoteViews remoteViews;
    /**
     * Read by update() and getWidgetDateId; both entry points assign it before calling update(),
     * which would fail if it were still null.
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
        // The base class turns the standard widget update broadcast into an onUpdate call, so that
        // path is handled there and the switch only adds the custom and date-change triggers.
        super.onReceive(mContext, intent);

        switch (intent.getAction()) {
            case "com.quamevan.timetable.CHANGE":
            case Intent.ACTION_DATE_CHANGED:
                update();
                break;
        }
    }

    private void update() {
        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.week_widget);

        //点击打开
        if(new Config(mContext).get("enableWidgetLaunch", true)) {
            // Launch is on by default: unless enableWidgetLaunch is stored as false, a tap
            // anywhere on the widget opens MainActivity.
            Intent intent = new Intent(mContext, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(mContext, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.week_widget, pendingIntent);
        } else {
            //否则清空点击监听
            remoteViews.setOnClickPendingIntent(R.id.week_widget, null);
        }

        //绑定列表服务
        Intent serviceIntent = new Intent(mContext, WeekService.class);
        remoteViews.setRemoteAdapter(R.id.week_listView, serviceIntent);

        //顶部栏颜色
        final Config config = new Config(mContext);
        // widgetTop and widgetBg both default to false, which gives a bg_primary top bar and the
        // bg_widget background.
        if (config.get("widgetTop", false)) {
            remoteViews.setInt(R.id.week_top, "setBackgroundResource", R.drawable.bg_white);
        } else {
            remoteViews.setInt(R.id.week_top, "setBackgroundResource", R.drawable.bg_primary);
        }

        //背景栏颜色
        if (config.get("widgetBg", false)) {
            // A resource id of 0 removes the background, so the widget's content sits directly on
            // the home screen.
            remoteViews.setInt(R.id.week_widget, "setBackgroundResource", 0);
        } else {
            remoteViews.setInt(R.id.week_widget, "setBackgroundResource", R.drawable.bg_widget);
        }

        //字体大小
        for (int i = 11; i <= 17; i++) {
            // Each label from widget_date_11 to widget_date_17 takes the stored widgetSize in sp,
            // which is 12 when unset.
            remoteViews.setTextViewTextSize(getWidgetDateId(i), TypedValue.COMPLEX_UNIT_SP,
                    new Config(mContext).get("widgetSize", 12));
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName componentName = new ComponentName(mContext, WeekWidget.class);
        // Keyed by ComponentName, so every instance of this provider gets the same views; each
        // instance's list is then marked changed so WeekService's factory fetches fresh rows.
        widgetManager.updateAppWidget(componentName, remoteViews);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(componentName), R.id.week_listView);
    }

    private int getWidgetDateId(int index) {
        // Resolves the id by name in this package at run time, e.g. index 11 gives widget_date_11;
        // getIdentifier returns 0 when no such name exists.
        return mContext.getResources()
                .getIdentifier("widget_date_" + index, "id", "com.quamevan.timetable");
    }
}
