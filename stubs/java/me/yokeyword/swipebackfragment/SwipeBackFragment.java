// Stand-in for the SwipeBackFragment library (not served): a Fragment whose view can be swiped right to go back.
package me.yokeyword.swipebackfragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackFragment extends Fragment {

    /**
     * Wraps view in a layout that follows a rightward drag started at its left edge. Released past
     * a third of the width, it goes back as the back key does (popping this fragment when it is on
     * the back stack); otherwise it springs back.
     */
    protected View attachToSwipeBack(View view) {
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        if (view.getLayoutParams() != null) {
            layout.setLayoutParams(view.getLayoutParams());
        }
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    private class SwipeBackLayout extends FrameLayout {

        private final int touchSlop;
        private final float edge;
        private float downX;
        private float downY;
        private boolean tracking;
        private boolean dragging;

        SwipeBackLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            edge = 24 * context.getResources().getDisplayMetrics().density;
        }

        private boolean track(MotionEvent event) {
            float dx = event.getX() - downX;
            if (tracking && !dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                dragging = true;
            }
            return dragging;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                tracking = downX < edge;
                dragging = false;
                return false;
            }
            return event.getActionMasked() == MotionEvent.ACTION_MOVE && track(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            View child = getChildAt(0);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    tracking = downX < edge;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (track(event)) {
                        child.setTranslationX(Math.max(0, event.getX() - downX));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean back = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                            && child.getTranslationX() > getWidth() / 3f;
                    // The view jumps back at once with no animation, unlike the library, which
                    // slides it back, or slides it off the screen before going back when the swipe
                    // completes.
                    child.setTranslationX(0);
                    tracking = dragging = false;
                    FragmentActivity activity = getActivity();
                    if (back && activity != null) {
                        activity.onBackPressed();
                    }
                    break;
            }
            return tracking;
        }
    }
}
