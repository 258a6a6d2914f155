/*
 * Wraps one private SharedPreferences file named preferences, with typed get and set overloads
 * keyed by the string constants declared here. Every setter and removal goes through a single
 * Editor created in the constructor and calls commit at once, so each change is written
 * synchronously before the method returns. A value must be read back with the same type it was
 * written with, because the default value's type picks the overload.
 */
package com.quamevan.timetable.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    /**
     * The key strings are the stored names; changing one orphans values already saved under the
     * old name.
     */
    public static final String HEADER_WHITE = "headerWhite";             //是否是浅色主题

    public static final String CTV_ALPHA = "ctvAlpha";                   //课表透明度
    public static final String BG_ALPHA = "bgAlpha";                     //背景透明度

    public static final String FIRST_START = "firstStart";               //应用是否第一次运行
    public static final String DATE = "date";                            //开学日期
    public static final String FORM_ID = "formId";                       //显示的课表ID（因为有多个课表可供切换）
    public static final String USERNAME = "username";                    //账户相关的信息
    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";
    public static final String ISLOGIN = "isLogin";

    public static final String VERSION_CODE = "versionCode";             //应用版本号
    public static final String CTV_SIZE = "ctvSize";                     //课表大小
    public static final String CV_HEIGHT = "ctvHeight";                  //每节课的高度
    public static final String CTV_HEIGHT_ADAPTIVE = "ctvAdaptive";      //是否自适应高度
    public static final String SET_TIME = "setTime";                     //是否启用自定义时间（节课时间）
    public static final String SET_WEEK = "setWeek";                     //是否设置当前周数

    public static final String ENABLE_PANE = "enablePane";
    public static final String REMIND_TIME = "remindTime";               //设置提前提醒时间
    public static final String ENABLE_NOTIFY = "enableNotify";           //是否启用通知功能
    public static final String ENABLE_WEEKEND = "enableWeekend";         //是否显示周末
    public static final String ENABLE_NEXTWEEK = "enableNextWeek";       //是否显示下一周的课
    public static final String ENABLE_CLASSTIME = "enableClassTime";     //是否显示上课时间
    public static final String ENABLE_FUTURE = "enableFuture";
    public static final String ENABLE_WIDGET_TOP = "enableWidgetTop";
    public static final String ENABLE_WIDGET_BOTTOM = "enableWidgetBottom";
    public static final String ENABLE_WIDGET_LAUNCH = "enableWidgetLaunch";
    public static final String WIDGET_SIZE = "widgetSize";               //桌面小工具尺寸
    public static final String WIDGET_ALPHA = "widgetAlpha";
    public static final String WIDGET_STYLE = "widgetStyle";

    public static final String SHOW_BREAKTIME = "showBreakTime";         //是否显示课间
    public static final String WELCOME = "welcome";                       //设置自定义欢迎语
    public static final String ISSUMMER = "isSummer";                     //是否使用夏季课程时间表

    /**
     * Sixteen per-period keys; the summer set below mirrors them one for one under a different
     * prefix.
     */
    public static final String CLASSTIME_1 = "classTime_1";               //16节课的时间
    public static final String CLASSTIME_2 = "classTime_2";
    public static final String CLASSTIME_3 = "classTime_3";
    public static final String CLASSTIME_4 = "classTime_4";
    public static final String CLASSTIME_5 = "classTime_5";
    public static final String CLASSTIME_6 = "classTime_6";
    public static final String CLASSTIME_7 = "classTime_7";
    public static final String CLASSTIME_8 = "classTime_8";
    public static final String CLASSTIME_9 = "classTime_9";
    public static final String CLASSTIME_10 = "classTime_10";
    public static final String CLASSTIME_11 = "classTime_11";
    public static final String CLASSTIME_12 = "classTime_12";
    public static final String CLASSTIME_13 = "classTime_13";
    public static final String CLASSTIME_14 = "classTime_14";
    public static final String CLASSTIME_15 = "classTime_15";
    public static final String CLASSTIME_16 = "classTime_16";

    public static final String SUMMERTIME_1 = "summerTime_1";               //夏季16节课的时间
    public static final String SUMMERTIME_2 = "summerTime_2";
    public static final String SUMMERTIME_3 = "summerTime_3";
    public static final String SUMMERTIME_4 = "summerTime_4";
    public static final String SUMMERTIME_5 = "summerTime_5";
    public static final String SUMMERTIME_6 = "summerTime_6";
    public static final String SUMMERTIME_7 = "summerTime_7";
    public static final String SUMMERTIME_8 = "summerTime_8";
    public static final String SUMMERTIME_9 = "summerTime_9";
    public static final String SUMMERTIME_10 = "summerTime_10";
    public static final String SUMMERTIME_11 = "summerTime_11";
    public static final String SUMMERTIME_12 = "summerTime_12";
    public static final String SUMMERTIME_13 = "summerTime_13";
    public static final String SUMMERTIME_14 = "summerTime_14";
    public static final String SUMMERTIME_15 = "summerTime_15";
    public static final String SUMMERTIME_16 = "summerTime_16";

    /**
     * Both are set once in the constructor, and the one editor is reused by every writer rather
     * than created per call.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public Config(Context context) {
        // MODE_PRIVATE limits the file to this app, and every Config built from any Context reads
        // and writes the same named file.
        pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Returns defaultValue when the key is absent; a key holding another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String get(String item, String defaultValue) {
        return pref.getString(item, defaultValue);
    }

    /**
     * The literal's type picks the overload: get(key, 5) reads an int, so a value saved with
     * set(key, 5L) must be read with get(key, 5L).
     */
    public int get(String item, int defaultValue) {
        return pref.getInt(item, defaultValue);
    }

    public float get(String item, float defaultValue) {
        return pref.getFloat(item, defaultValue);
    }

    public long get(String item, long defaultValue) {
        return pref.getLong(item, defaultValue);
    }

    /**
     * Boxes the primitive result into Boolean; unboxing at the call site cannot hit null because
     * getBoolean returns a primitive.
     */
    public Boolean get(String item, boolean defaultValue) {
        return pref.getBoolean(item, defaultValue);
    }

    /**
     * commit blocks until the disk write finishes; its boolean success result is not used here.
     */
    public void set(String item, String value) {
        editor.putString(item, value);
        editor.commit();
    }

    public void set(String item, int value) {
        editor.putInt(item, value);
        editor.commit();
    }

    public void set(String item, long value) {
        editor.putLong(item, value);
        editor.commit();
    }

    public void set(String item, float value) {
        editor.putFloat(item, value);
        editor.commit();
    }

    public void set(String item, boolean value) {
        editor.putBoolean(item, value);
        editor.commit();
    }

    /**
     * Removing a key that is absent changes nothing, but the commit still runs.
     */
    public void delete(String item) {
        editor.remove(item);
        editor.commit();
    }

    /**
     * Wipes every key in the file, including login fields and class times, not only the constants
     * listed here.
     */
    public void clearAll() {
        editor.clear();
        editor.commit();
    }

}
