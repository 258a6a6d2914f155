// Stand-in for the SwipeMenuListView library (not served): a ListView whose rows swipe left to show a menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Every row gets its own menu from the creator. Dragging a row left slides it over the menu; it
 * stays open when released past half the menu's width. Only one row is open at a time: touching
 * anything else closes it, and a touch on the open row's content only closes it. Tapping a menu
 * button calls the listener, and a false return closes the row.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private SwipeMenuLayout touchedRow;
    private SwipeMenuLayout openRow;
    private int startOffset;
    private boolean swiping;
    private boolean ignoring;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    SwipeMenu createMenu() {
        SwipeMenu menu = new SwipeMenu(getContext());
        if (menuCreator != null) {
            menuCreator.create(menu);
        }
        return menu;
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            closeRow(row);
        }
    }

    void closeRow(SwipeMenuLayout row) {
        // In this stub the row jumps shut at once, and it also jumps open at once when a swipe
        // ends open. The library scrolls its rows open and shut with an animation.
        row.setOffset(0);
        if (openRow == row) {
            openRow = null;
        }
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swiping = false;
            ignoring = false;
            touchedRow = rowAt(downX, downY);
            if (openRow != null && openRow != touchedRow) {
                closeRow(openRow);
            } else if (openRow != null && downX < openRow.getWidth() - openRow.getOffset()) {
                closeRow(openRow);
                ignoring = true;
            }
        }
        if (ignoring) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /** Starts a swipe once the finger has moved sideways past the touch slop. */
    private boolean startSwipe(MotionEvent event) {
        if (touchedRow == null || touchedRow.getMenuWidth() == 0) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)
                || (dx > 0 && touchedRow.getOffset() == 0)) {
            return false;
        }
        swiping = true;
        startOffset = touchedRow.getOffset();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Let the list drop its own press, tap and scroll tracking for this gesture.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && startSwipe(event)) {
            return true;
        }
        return swiping || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swiping && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startSwipe(event);
        }
        if (!swiping) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchedRow.setOffset(startOffset - (int) (event.getX() - downX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // In this stub only the drag distance decides whether the row opens. The library
                // also opens a row on a fast leftward fling, even if it was dragged less than half
                // the menu's width.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && touchedRow.getOffset() > touchedRow.getMenuWidth() / 2) {
                    touchedRow.setOffset(touchedRow.getMenuWidth());
                    openRow = touchedRow;
                } else {
                    closeRow(touchedRow);
                }
                break;
        }
        return true;
    }
}
