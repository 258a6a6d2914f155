// Stand-in for Umeng analytics (not rebuilt): the three calls this app makes, doing nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void enableEncrypt(boolean enable) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
