/*
 * Gathers static helpers for the timetable app. It reads screen and unit measurements from the
 * system Resources and converts between Chinese weekday names and the numbers 1–7. It keeps the
 * school start date under the Config key "setTime" and derives the current teaching week from it,
 * turns a 24-character week mask into readable text, and maps network errors to messages. It also
 * sizes course cells from the current Form's section count and builds the RemoteViews for the
 * weekday and week home-screen widgets. setSchoolDate and setNumOfWeeks write "setTime",
 * getNumOfWeeks reads it, and both widget builders show that week number.
 */
package com.quamevan.timetable.utility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.net.NetworkException;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.widget.service.WeekService;
import com.quamevan.timetable.widget.service.WeekdayService;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import retrofit2.HttpException;

public class Utils {
    /**
     * Looks the platform dimen up by name in the system resources; when it is not found the id is
     * 0 and the height stays 0, so getContextHeight then uses the full screen height.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int result = 0;
        int resourceId =
                resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Width and height come from the system display metrics in pixels, not from any activity
     * window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }


    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }


    /**
     * Pixel height left below the status bar; setCourseHeightAdaptive divides this among the
     * sections.
     */
    public static int getContextHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    /**
     * Maps 周一 through 周日 to 1–7, the same range getCurrentDay returns; any other name falls
     * through to 1, and a null argument throws NullPointerException from the string switch.
     */
    public static int weekToInt(String week) {
        switch (week) {
            case "周一":
                return 1;
            case "周二":
                return 2;
            case "周三":
                return 3;
            case "周四":
                return 4;
            case "周五":
                return 5;
            case "周六":
                return 6;
            case "周日":
                return 7;
        }
        return 1;
    }

    /**
     * Inverse of weekToInt that returns only the day character, for example 7 gives "日"; num must
     * be 1–7 or the array index is out of bounds.
     */
    public static String numToDay(int num) {
        String[] days = new String[]{"一", "二", "三", "四", "五", "六", "日"};
        return days[num - 1];
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel, for example 3 dp
     * at density 1.5 is 4.5 + 0.5, which gives 5.
     */
    public static int dp2px(float dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in the other direction, for example 100 px at density 3.0 is 33.33 + 0.5,
     * which gives 33.
     */
    public static int px2dp(float pxValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * @param time 开学日期
     */
    public static void setSchoolDate(long time) {
        // Hour, minute and second are zeroed so that week counting in getNumOfWeeks starts at the
        // beginning of the chosen day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Config config = new Config(ContextHelper.getContext());
        config.set("setTime", calendar.getTimeInMillis());
    }

    public static int getNumOfWeeks() {
        Config config = new Config(ContextHelper.getContext());
        // With no stored start date the default is the current time, so the difference is about
        // zero and the result is week 1.
        long time = config.get("setTime", System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        //当前时间减开学日期
        long diff = calendar.getTimeInMillis() - time;
        // Whole days divided by 7. For example, 20 days after the start gives 20 / 7 = 2, which is
        // week 3. A start 10 days in the future gives -10 / 7 = -1 and week 0, because integer
        // division truncates toward zero.
        int curWeeks = (int) (diff / (24 * 60 * 60 * 1000)) / 7;
        int rtn = curWeeks + 1;
        // Capped at 24 to match the 24 positions of the week mask that weeksToString reads.
        if (rtn > 24)
            rtn = 24;
        return rtn;
    }

    /**
     * Back-computes the start date so that today falls in week num. Calendar's Sunday = 1 becomes
     * 8, so 2 - cur steps back to this week's Monday, and then (num - 1) whole weeks are
     * subtracted. For example, on a Wednesday (cur 4) with num 3 the shift is -2 - 14 = -16 days,
     * and getNumOfWeeks then gives 16 / 7 + 1 = 3.
     */
    public static void setNumOfWeeks(int num) {
        Calendar calendar = Calendar.getInstance();
        int cur = calendar.get(Calendar.DAY_OF_WEEK);
        if (cur == 1)
            cur = 8;
        calendar.add(Calendar.DAY_OF_WEEK, (2 - cur) - (num - 1) * 7);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Config config = new Config(ContextHelper.getContext());
        config.set("setTime", calendar.getTimeInMillis());
    }


    /**
     * Turns Calendar's Sunday = 1 numbering into Monday = 1 through Sunday = 7, the range numToDay
     * and weekToInt use.
     */
    public static int getCurrentDay() {
        int date = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int rel = date - 1;
        // Sunday is 1 in Calendar, so rel is 0 and becomes 7.
        if (rel <= 0)
            rel = 7;
        return rel;
    }

    /**
     * @param day 距离当前天数
     */
    public static String getDateAfter(int day) {
        // Setting a day of month past the month's end rolls into the next month because Calendar
        // is lenient by default; negative values go back.
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, date + day);
        return new SimpleDateFormat("MM-dd").format(calendar.getTime());
    }

    /**
     * source needs at least 24 characters, one per week, with '1' marking a week that has the
     * course and index 0 being week 1. countA counts even weeks and countB counts odd weeks.
     */
    public static String weeksToString(String source) {
        int weeks;
        int countA = 0, countB = 0, countAll = 0, start = 0, end = 2;
        float sum = 0;
        for (weeks = 1; weeks <= 24; weeks++) {
            if (source.charAt(weeks - 1) == '1') {
                if (weeks % 2 == 0)
                    countA++;
                else
                    countB++;
                countAll++;
                if (start == 0)
                    start = weeks;
                sum += weeks;
                end = weeks;
            }
        }
        // Only odd weeks, more than one of them, and no gaps: weeks 1, 3, 5 and 7 give (7 - 1) / 2
        // + 1 = 4 = countAll, so the result is "1 - 7 单周".
        if (countA == 0 && countB > 1 && (end - start) / 2 + 1 == countAll) {
            return start + " - " + end + " 单周";
        } else if (countB == 0 && countA > 1 && (end - start) / 2 + 1 == countAll) {
            return start + " - " + end + " 双周";
        } else if ((start + end) * countAll == sum * 2 && (end - start) + 1 == countAll) {
            return start + " - " + end + " 周";
        } else {
            // Lists runs and single weeks separated by commas; flag stays true while a run opened
            // with "-" has not been closed. The loop stops at index 22 because it peeks at i + 1,
            // and week 24 is handled after it. Weeks 1–3, 6 and 24 give "1-3,6,24 周". An all-zero
            // mask reaches this branch and ends as "周".
            boolean flag = false;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < 23; i++) {
                if (!flag && source.charAt(i) == '1') {
                    stringBuilder.append(",");
                    stringBuilder.append(i + 1);
                    if (source.charAt(i + 1) == '1') {
                        flag = true;
                        stringBuilder.append("-");
                    }
                } else if (flag && source.charAt(i + 1) == '0') {
                    stringBuilder.append(i + 1);
                    flag = false;
                }
            }
            // Week 24 either closes a run still open from week 23 or is appended as a separate
            // item.
            if (source.charAt(23) == '1') {
                if (flag)
                    stringBuilder.append("24 周");
                else
                    stringBuilder.append(",24 周");
            } else {
                stringBuilder.append(" 周");
            }
            // Drops the comma written before the first item, or the leading space when no week is
            // set.
            stringBuilder.deleteCharAt(0);
            return stringBuilder.toString();
        }
    }

    /**
     * Sends the App.ACTION_UPDATE broadcast and marks course data as changed through
     * App.Companion.
     */
    public static void updateWidget() {
        Intent intent = new Intent(App.ACTION_UPDATE);
        ContextHelper.getContext().sendBroadcast(intent);
        App.Companion.setChangeCourse(true);
    }

    //设置课表节数，并更新课表高度
    public static void setSection(int num) {
        // Expects a stored Form whose id is App.Companion.getFormId(); when querySingle finds
        // none, form.section throws NullPointerException.
        Form form =
                new Select().from(Form.class).where(Form_Table.formId.eq(App.Companion.getFormId())).querySingle();
        form.section = num;
        form.update();
        // Must run after update(), because setCourseHeightAdaptive re-reads the form from the
        // database to get the section count.
        setCourseHeightAdaptive();
    }


    public static int setCourseHeightAdaptive() {
        Config config = new Config(ContextHelper.getContext());
        Form form =
                new Select().from(Form.class).where(Form_Table.formId.eq(App.Companion.getFormId())).querySingle();
        int section = form.section;
        int tbHeight = App.Companion.getToolbarHeight();
        // When App reports a toolbar height of 0, the standard 56 dp is used instead.
        if (tbHeight == 0)
            tbHeight = dp2px(56);
        //可用高度按节数平分
        int ctvHeight = px2dp((getContextHeight() - tbHeight - section * 2 - 2 - Utils.dp2px(40)) / section);
        config.set("ctvHeight", ctvHeight);
        return ctvHeight;
    }

    /**
     * The first matching exception type picks the message, NetworkException supplies its own
     * message, and other types keep the default. The message is always returned; the toast is
     * shown only when toast is true and a context is available.
     */
    public static String showNetworkError(Throwable t, boolean toast) {
        Log.e("timetable", String.valueOf(t.getMessage()));
        String msg = "未知错误，请反馈给开发者";
        if (t instanceof ConnectException) {
            msg = "请检查网络连接";
        } else if (t instanceof EOFException) {
            msg = "服务器未响应";
        } else if (t instanceof HttpException) {
            msg = "服务器地址不存在";
        } else if (t instanceof NetworkException) {
            msg = t.getMessage();
        } else if (t instanceof SocketTimeoutException) {
            msg = "连接超时，请重试";
        } else if (t instanceof JsonSyntaxException) {
            msg = "解析错误，请反馈给开发者";
        } else if (t instanceof JSONException) {
            msg = "请检查网络连接";
        }
        if (toast) {
            if (ContextHelper.getContext() != null)
                Toast.makeText(ContextHelper.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        return msg;
    }

    /**
     * Each widget stores its own form under its widget id as the key. If none is stored, or its
     * form is gone, the current form is used.
     */
    private static Form widgetForm(Config config, int appWidgetId) {
        Form form = new Select().from(Form.class)
                .where(Form_Table.formId.eq(config.get(String.valueOf(appWidgetId), App.Companion.getFormId())))
                .querySingle();
        if (form != null)
            return form;
        return new Select().from(Form.class).where(Form_Table.formId.eq(App.Companion.getFormId())).querySingle();
    }

    /**
     * Builds the complete RemoteViews for one weekday widget and returns it without pushing it to
     * AppWidgetManager; the caller applies it.
     */
    public static RemoteViews updateWeekdayWidget(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weekday);
        Config config = new Config(context);
        Intent intentService = new Intent(context, WeekdayService.class);
        Form form = widgetForm(config, appWidgetId);
        // widgetForm returns null when neither the widget's stored form nor the current form
        // exists, and form.formId then throws.
        intentService.setData(Uri.fromParts("content", form.formId, null));
        views.setRemoteAdapter(R.id.weekday_listView, intentService);
        //styles;0:深色;1:白色;2:透明
        int style = config.get("widgetStyle", 0);
        int[] top = new int[]{
                R.drawable.bg_widget_top,
                R.drawable.bg_widget_top_white,
                R.drawable.bg_widget_top_transparent,
                0};
        int[] bottom = new int[]{
                R.drawable.bg_widget_bottom,
                R.drawable.bg_widget_bottom_white,
                R.drawable.bg_widget_bottom_transparent,
                0};
        int[] layout = new int[]{
                R.drawable.bg_widget,
                R.drawable.bg_widget,
                R.drawable.bg_widget_transparent,
                0};
        views.setInt(R.id.weekday_top, "setBackgroundResource", top[style]);
        views.setInt(R.id.weekday_bottom, "setBackgroundResource", bottom[style]);
        views.setInt(R.id.weekday_layout, "setBackgroundResource", layout[style]);
        if (config.get("enableWidgetTop", true)) {
            views.setInt(R.id.weekday_top, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.weekday_top, "setVisibility", View.GONE);
        }
        if (config.get("enableWidgetBottom", true)) {
            views.setInt(R.id.weekday_bottom, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.weekday_bottom, "setVisibility", View.GONE);
        }
        // The five day labels weekday_date_1 to weekday_date_5 are found by name through
        // ContextHelper.getId. Every text size uses "widgetSize" in sp, default 12.
        for (int i = 1; i <= 5; i++) {
            views.setTextViewTextSize(ContextHelper.getId("weekday_date_" + i), TypedValue.COMPLEX_UNIT_SP,
                    config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.weekday_date, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.weekday_name, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.weekday_week, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
        }
        // Locale.CHINA makes EEEE the full Chinese weekday name, whatever the device locale.
        views.setTextViewText(R.id.weekday_date,
                new SimpleDateFormat("MM 月 dd 日 EEEE", Locale.CHINA).format(Calendar.getInstance().getTime()));
        views.setTextViewText(R.id.weekday_name, form.name);
        views.setTextViewText(R.id.weekday_week, "第 " + getNumOfWeeks() + " 周");
        Intent intent = new Intent(context, MainActivity.class);
        if (config.get("enableWidgetLaunch", true)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.weekday_layout, pendingIntent);
        } else {
            // Passing null removes the tap-to-open handler when launching is turned off.
            views.setOnClickPendingIntent(R.id.weekday_layout, null);
        }
        // This template is completed by each list item's fill-in intent. It carries the widget id
        // so the receiver knows which widget was tapped; the id is also the request code, so each
        // widget keeps its own template.
        Intent appIntent = new Intent();
        appIntent.setAction(App.ACTION_LAUNCH);
        appIntent.setClass(context, com.quamevan.timetable.widget.provider.WeekdayWidgetProvider.class);
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent appPendingIntent =
                PendingIntent.getBroadcast(context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.weekday_listView, appPendingIntent);
        return views;
    }

    /**
     * Same steps as updateWeekdayWidget but with the week layout, WeekService and
     * WeekWidgetProvider. Both kinds read the same Config keys, so one settings change restyles
     * every widget.
     */
    public static RemoteViews updateWeekWidget(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_week);
        Config config = new Config(context);
        Intent intentService = new Intent(context, WeekService.class);
        // The id goes into the intent's data so that different forms get different adapters.
        Form form = widgetForm(config, appWidgetId);
        intentService.setData(Uri.fromParts("content", form.formId, null));
        views.setRemoteAdapter(R.id.week_listView, intentService);
        //styles;0:深色;1:白色;2:透明
        int style = config.get("widgetStyle", 0);
        int[] top = new int[]{
                R.drawable.bg_widget_top,
                R.drawable.bg_widget_top_white,
                R.drawable.bg_widget_top_transparent,
                0};
        int[] bottom = new int[]{
                R.drawable.bg_widget_bottom,
                R.drawable.bg_widget_bottom_white,
                R.drawable.bg_widget_bottom_transparent,
                0};
        int[] layout = new int[]{
                R.drawable.bg_widget,
                R.drawable.bg_widget,
                R.drawable.bg_widget_transparent,
                0};
        views.setInt(R.id.week_top, "setBackgroundResource", top[style]);
        views.setInt(R.id.week_bottom, "setBackgroundResource", bottom[style]);
        views.setInt(R.id.week_layout, "setBackgroundResource", layout[style]);
        if (config.get("enableWidgetTop", true)) {
            views.setInt(R.id.week_top, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.week_top, "setVisibility", View.GONE);
        }
        if (config.get("enableWidgetBottom", true)) {
            views.setInt(R.id.week_bottom, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.week_bottom, "setVisibility", View.GONE);
        }
        for (int i = 1; i <= 5; i++) {
            views.setTextViewTextSize(ContextHelper.getId("week_date_" + i), TypedValue.COMPLEX_UNIT_SP,
                    config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.week_date, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.week_name, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
            views.setTextViewTextSize(R.id.week_week, TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));
        }
        views.setTextViewText(R.id.week_date,
                new SimpleDateFormat("MM 月 dd 日 EEEE", Locale.CHINA).format(Calendar.getInstance().getTime()));
        views.setTextViewText(R.id.week_name, form.name);
        views.setTextViewText(R.id.week_week, "第 " + getNumOfWeeks() + " 周");
        Intent intent = new Intent(context, MainActivity.class);
        if (config.get("enableWidgetLaunch", true)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.week_layout, pendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.week_layout, null);
        }
        // Taps on list items broadcast to WeekWidgetProvider. The template is keyed by widget id
        // in the same way as in the weekday widget.
        Intent appIntent = new Intent();
        appIntent.setAction(App.ACTION_LAUNCH);
        appIntent.setClass(context, com.quamevan.timetable.widget.provider.WeekWidgetProvider.class);
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent appPendingIntent =
                PendingIntent.getBroadcast(context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.week_listView, appPendingIntent);
        return views;
    }

    /**
     * Hashes the platform-default bytes of text and hex-encodes the digest as 32 characters, then
     * returns characters 8 to 23, a 16-character string. If MD5 is unavailable the result is an
     * empty string, and a null text throws NullPointerException.
     */
    public static String md5(String text) {
        MessageDigest msgDigest;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = msgDigest.digest(text.getBytes());
            StringBuilder strBuilder = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF turns the signed byte into 0–255, so -1 becomes "ff", and a
                // single digit such as "5" gets the leading '0' below to become "05".
                String hex = Integer.toHexString(0xFF & aByte);
                if (hex.length() == 1) {
                    strBuilder.append('0');
                }
                strBuilder.append(hex);
            }
            String code = strBuilder.toString();
            //取8到24位的md5
            return code.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
