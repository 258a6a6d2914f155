package com.quamevan.timetable.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Holds the application context, which App sets once at start, and looks resources up through it.
 * The String overloads find resources by name, for the numbered ids, drawables and layouts of the
 * widgets and settings screens; like getIdentifier they return 0 for a name that does not exist.
 */
public class ContextHelper {
    private static Context context;

    public static void setContext(Context context) {
        ContextHelper.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * @return 名为 name 的 drawable 的资源 id
     */
    public static int getDrawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayout(String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * The versionCode of the installed app, from the package manager; 0 if the package cannot be
     * found, which does not happen for the app's own package.
     */
    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
