/*
 * Colors the status bar across Android versions: from Lollipop on it sets the window's status bar
 * color directly, while on KitKat it makes the bar translucent and lays a status-bar-high
 * StatusBarView behind it. The DrawerLayout path inserts such a view as the first child of the
 * drawer's content layout, then adds or reuses a black overlay whose opacity comes from alpha.
 * Repeated calls find earlier views by type at fixed child positions, so those positions must stay
 * stable. Below KitKat neither public method changes anything.
 */
package com.quamevan.timetable.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class StatusBarUtil {

    /**
     * 设置状态栏颜色
     */
    public static void setTintColor(Activity activity, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Drawing system bar backgrounds and clearing translucency are both needed for
            // setStatusBarColor to take effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // Reuses a bar added by an earlier call, found as the decor view's last child, so
            // repeated calls recolor it instead of stacking new views.
            if (decorView.getChildCount() > 0 && decorView.getChildAt(decorView.getChildCount() - 1) instanceof StatusBarView) {
                decorView.getChildAt(decorView.getChildCount() - 1).setBackgroundColor(color);
            } else {
                StatusBarView statusBarView = new StatusBarView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
                statusBarView.setLayoutParams(lp);
                statusBarView.setBackgroundColor(color);
                decorView.addView(statusBarView);
            }
            // Without this the content would be drawn under the translucent bar, hidden behind the
            // colored view.
            setRootView(activity);
        }
    }

    /**
     * 设置根布局参数
     */
    private static void setRootView(Activity activity) {
        ViewGroup parent = activity.findViewById(android.R.id.content);
        // Assumes the activity's layout root is a ViewGroup; fitsSystemWindows pads it below the
        // status bar.
        ViewGroup rootView = (ViewGroup) parent.getChildAt(0);
        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        // 获得状态栏高度
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the system dimension is not found, the identifier is 0 and this lookup throws
        // Resources.NotFoundException.
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 适用于 DrawerLayout
     */
    public static void setColorNoTranslucentForDrawerLayout(Activity activity,
                                                            DrawerLayout drawerLayout, @ColorInt int color) {
        // Alpha 0 means no darkening: the color is used as given and the overlay added later is
        // fully transparent.
        setColorForDrawerLayout(activity, drawerLayout, color, 0);
    }

    /**
     * 为 DrawerLayout 布局设置状态栏变色
     */
    private static void setColorForDrawerLayout(Activity activity, DrawerLayout drawerLayout,
                                                @ColorInt int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 21表示5.0
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 添加 statusBarView 到布局中
        ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
        // Index 0 holds the bar inserted by a previous call; on reuse it is recolored through
        // calculateStatusColor, while a new bar takes the raw color.
        if (contentLayout.getChildCount() > 0 &&
                contentLayout.getChildAt(0) instanceof StatusBarView) {
            contentLayout.getChildAt(0).setBackgroundColor(
                    calculateStatusColor(color, alpha));
        } else {
            StatusBarView statusBarView = createStatusBarView(activity, color);
            contentLayout.addView(statusBarView, 0);
        }
        // 内容布局不是 LinearLayout 时,设置padding top
        if (!(contentLayout instanceof LinearLayout) && contentLayout.getChildAt(1) != null) {
            contentLayout.getChildAt(1).setPadding(
                    contentLayout.getPaddingLeft(),
                    getStatusBarHeight(activity) + contentLayout.getPaddingTop(),
                    contentLayout.getPaddingRight(),
                    contentLayout.getPaddingBottom());
        }
        // 设置属性
        ViewGroup drawer = (ViewGroup) drawerLayout.getChildAt(1);
        // Turning off fitsSystemWindows on the drawer, the content and the drawer panel keeps
        // system insets from adding padding on top of the manual bar.
        drawerLayout.setFitsSystemWindows(false);

        contentLayout.setFitsSystemWindows(false);
        contentLayout.setClipToPadding(true);

        drawer.setFitsSystemWindows(false);

        addTranslucentView(activity, alpha);
    }

    /**
     * 创建 View 来做 StatusBar
     */
    private static StatusBarView createStatusBarView(Activity activity, @ColorInt int color) {
        // 绘制一个和状态栏一样高的矩形
        StatusBarView statusBarView = new StatusBarView(activity);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(activity));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }

    /**
     * 添加半透明矩形条
     */
    private static void addTranslucentView(Activity activity, int statusBarAlpha) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // A second child of the content frame is taken to be the overlay from an earlier call and
        // is only recolored.
        if (contentView.getChildCount() > 1) {
            contentView.getChildAt(1).setBackgroundColor(Color.argb(statusBarAlpha, 0, 0, 0));
        } else {
            contentView.addView(createTranslucentStatusBarView(activity, statusBarAlpha));
        }
    }

    /**
     * 创建半透明矩形 View
     */
    private static StatusBarView createTranslucentStatusBarView(Activity activity, int alpha) {
        // 绘制一个和状态栏一样高的矩形
        StatusBarView statusBarView = new StatusBarView(activity);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getStatusBarHeight(activity));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        return statusBarView;
    }

    /**
     * 计算状态栏颜色
     */
    private static int calculateStatusColor(@ColorInt int color, int alpha) {
        // Darkens each channel by alpha/255 and rounds; for 0xFF3F51B5 with alpha 51, a is 0.8 and
        // red 63, green 81, blue 181 become 50, 65, 145.
        float a = 1 - alpha / 255f;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        // The input color's own alpha byte is dropped and replaced with 0xff.
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * 自定义StatusBarView
     */
    static class StatusBarView extends View {

        /**
         * The class adds no behavior; its type alone lets the instanceof checks above recognize
         * bars created here.
         */
        public StatusBarView(Context context) {
            super(context);
        }

        public StatusBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

    }

}
