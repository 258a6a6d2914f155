/*
 * Refreshes all weekend widget instances from stored settings and binds their list to
 * WeekendService. onUpdate and onReceive set mContext and call update(). update() rebuilds the
 * views, applies the launch and colour settings, and resizes the labels widget_date_6 and
 * widget_date_7. It then pushes the result to every instance and asks the manager to reload the
 * list so the service's factory redraws the weekend grid.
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
import com.quamevan.timetable.widget.service.WeekendService;

public class WeekendWidget extends AppWidgetProvider {

    private RemoteViews remoteViews;
    private Context mContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Passing the broadcast to the base class first lets the standard widget update reach
        // onUpdate; the switch then refreshes only on the app's change action or a date change.
        super.onReceive(mContext, intent);

        switch (intent.getAction()) {
            case "com.quamevan.timetable.CHANGE":
            case Intent.ACTION_DATE_CHANGED:
                update();
                break;
        }
    }

    private void update() {
        // A new RemoteViews on each call means every setting below is reapplied from scratch
        // instead of being layered onto the previous one.
        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.weekend_widget);

        //点击打开
        if(new Config(mContext).get("enableWidgetLaunch", true)) {
            Intent intent = new Intent(mContext, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(mContext, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.weekend_widget, pendingIntent);
        } else {
            //否则清空点击监听
            remoteViews.setOnClickPendingIntent(R.id.weekend_widget, null);
        }

        //绑定列表服务
        Intent serviceIntent = new Intent(mContext, WeekendService.class);
        // WeekendService's factory builds the list content; its data is reloaded by the notify
        // call at the end of this method.
        remoteViews.setRemoteAdapter(R.id.weekend_listView, serviceIntent);

        //顶部栏颜色
        final Config config = new Config(mContext);
        if (config.get("widgetTop", false)) {
            // widgetTop on gives a bg_white top bar; off, the default, gives bg_primary.
            remoteViews.setInt(R.id.weekend_top, "setBackgroundResource", R.drawable.bg_white);
        } else {
            remoteViews.setInt(R.id.weekend_top, "setBackgroundResource", R.drawable.bg_primary);
        }

        //背景栏颜色
        if (config.get("widgetBg", false)) {
            // With widgetBg on, resource 0 removes the background; otherwise bg_widget is used.
            remoteViews.setInt(R.id.weekend_widget, "setBackgroundResource", 0);
        } else {
            remoteViews.setInt(R.id.weekend_widget, "setBackgroundResource", R.drawable.bg_widget);
        }

        //字体大小
        for (int i = 6; i <= 7; i++) {
            // Indices 6 and 7 give widget_date_6 and widget_date_7, and each takes widgetSize in
            // sp, which is 12 when unset.
            remoteViews.setTextViewTextSize(getWidgetDateId(i), TypedValue.COMPLEX_UNIT_SP,
                    new Config(mContext).get("widgetSize", 12));
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName componentName = new ComponentName(mContext, WeekendWidget.class);
        widgetManager.updateAppWidget(componentName, remoteViews);
        // Targets every instance id of this provider, so all copies reload their list together.
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(componentName), R.id.weekend_listView);
    }

    private int getWidgetDateId(int index) {
        // Same name lookup as update() expects: index 6 resolves widget_date_6 in this package, or
        // 0 if absent.
        return mContext.getResources()
                .getIdentifier("widget_date_" + index, "id", "com.quamevan.timetable");
    }
}
