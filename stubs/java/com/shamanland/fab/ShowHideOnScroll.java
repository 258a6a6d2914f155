// Stand-in for the shamanland fab library (not served): hides a view while the list scrolls down.
package com.shamanland.fab;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A touch listener for a scrolling view: when the finger moves up (the content scrolls down) the
 * given view slides out below its bottom edge, and when it moves down the view slides back.
 * It never consumes the events.
 */
public class ShowHideOnScroll implements View.OnTouchListener {

    private final View view;
    private final int touchSlop;
    private float lastY = Float.NaN;
    private boolean hidden;

    public ShowHideOnScroll(View view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A child may have taken the down event, so the first move can start the tracking.
                if (Float.isNaN(lastY)) {
                    lastY = event.getY();
                } else if (event.getY() - lastY < -touchSlop) {
                    setHidden(true);
                    lastY = event.getY();
                } else if (event.getY() - lastY > touchSlop) {
                    setHidden(false);
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = Float.NaN;
                break;
        }
        return false;
    }

    private void setHidden(boolean hide) {
        if (hide == hidden) {
            return;
        }
        hidden = hide;
        int distance = view.getHeight();
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            distance += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        }
        view.animate().translationY(hide ? distance : 0);
    }
}
