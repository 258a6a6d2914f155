// Stand-in for the local mywheelview module (not served): a vertical picker that snaps to a row.
package com.example.mywheelview.widget.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import com.example.mywheelview.widget.adapters.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows visibleItems rows of its adapter with the current item in the centre. Drag or fling it,
 * or tap a row, and it scrolls and then snaps to the nearest row. onChanged fires each time a
 * new row reaches the centre; onScrollingStarted/Finished bracket every drag, fling or animation.
 * The row views are drawn by the wheel, not added as children, so a cyclic wheel can show a row
 * more than once.
 */
public class WheelView extends View {

    private WheelAdapter viewAdapter;
    private final List<View> items = new ArrayList<>();
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private int itemHeight;
    /** Pixels scrolled past the current item; positive means towards later items. */
    private int offset;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Scroller scroller;
    private int lastScrollerY;
    /** Bumped whenever an animation starts or is stopped, so a stale frame knows to quit. */
    private int animation;
    private boolean scrolling;
    private boolean dragging;
    private float downY;
    private float lastY;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private final Paint linePaint = new Paint();

    private final Runnable frame = new Runnable() {
        private int started;

        @Override
        public void run() {
            started = animation;
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int dy = y - lastScrollerY;
            lastScrollerY = y;
            boolean stopped = dy != 0 && scrollBy(dy);
            if (started != animation) {
                return; // a listener started or stopped an animation; it runs its own frames
            }
            if (more && !stopped) {
                postOnAnimation(this);
            } else if (dragging) {
                scroller.forceFinished(true); // the finger still holds the wheel; lifting it snaps
            } else if (offset != 0) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFling = configuration.getScaledMinimumFlingVelocity();
        maxFling = configuration.getScaledMaximumFlingVelocity();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
    }

    public WheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        items.clear();
        if (viewAdapter != null) {
            for (int i = 0; i < viewAdapter.getItemsCount(); i++) {
                items.add(viewAdapter.getItem(i));
            }
        }
        if (currentItem >= items.size()) {
            currentItem = Math.max(0, items.size() - 1);
        }
        offset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index outside the items wraps round on a cyclic wheel and is ignored otherwise. An
     * animated change on a cyclic wheel takes the shorter way round.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = mod(index, count);
        }
        if (animated && itemHeight > 0) {
            int steps = index - currentItem;
            if (cyclic) {
                if (steps > count / 2) {
                    steps -= count;
                } else if (steps < -count / 2) {
                    steps += count;
                }
            }
            startAnimation(steps * itemHeight - offset, 400);
        } else {
            stopAnimation();
            offset = 0;
            changeCurrent(index);
            finishScrolling();
        }
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int visibleItems) {
        this.visibleItems = visibleItems;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private static int mod(int value, int count) {
        return ((value % count) + count) % count;
    }

    private void changeCurrent(int index) {
        int old = currentItem;
        currentItem = index;
        if (old != index) {
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    /**
     * Moves the wheel by dy pixels, changing the current item whenever another row gets nearer
     * the centre. Returns true when a non-cyclic wheel hit one of its ends.
     */
    private boolean scrollBy(int dy) {
        int count = items.size();
        if (count == 0 || itemHeight == 0) {
            offset = 0;
            return true;
        }
        int total = offset + dy;
        int steps = total / itemHeight;
        int rest = total % itemHeight;
        if (rest > itemHeight / 2) {
            steps++;
            rest -= itemHeight;
        } else if (rest < -itemHeight / 2) {
            steps--;
            rest += itemHeight;
        }
        int target = currentItem + steps;
        boolean stopped = false;
        if (cyclic) {
            target = mod(target, count);
        } else if (target < 0 || (target == 0 && rest < 0)) {
            target = 0;
            rest = 0;
            stopped = true;
        } else if (target >= count - 1 && (target > count - 1 || rest > 0)) {
            target = count - 1;
            rest = 0;
            stopped = true;
        }
        offset = rest;
        changeCurrent(target);
        return stopped;
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private void stopAnimation() {
        animation++;
        scroller.forceFinished(true);
        removeCallbacks(frame);
    }

    private void startAnimation(int distance, int duration) {
        stopAnimation();
        startScrolling();
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, distance, duration);
        postOnAnimation(frame);
    }

    private void fling(int velocityY) {
        stopAnimation();
        startScrolling();
        lastScrollerY = 0;
        scroller.fling(0, 0, 0, -velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
        postOnAnimation(frame);
    }

    /** Snaps to the row nearest the centre. */
    private void justify() {
        if (offset != 0) {
            startAnimation(-offset, 200);
        } else {
            stopAnimation();
            finishScrolling();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty() || itemHeight == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                stopAnimation();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    int dy = (int) (lastY - event.getY());
                    lastY -= dy;
                    if (dy != 0) {
                        scrollBy(dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFling) {
                        fling(velocityY);
                    } else {
                        justify();
                    }
                } else {
                    // A tap on another row scrolls it to the centre.
                    int rows = Math.round((event.getY() + offset - getHeight() / 2f) / itemHeight);
                    int before = animation;
                    if (rows != 0) {
                        setCurrentItem(currentItem + rows, true);
                    }
                    if (before == animation) {
                        justify();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                justify();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        itemHeight = 0;
        for (View item : items) {
            ViewGroup.LayoutParams params = item.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : unspecified;
            item.measure(unspecified, heightSpec);
            width = Math.max(width, item.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = items.size();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        int width = getWidth();
        int centreTop = (getHeight() - itemHeight) / 2;
        int half = Math.max(visibleItems, getHeight() / itemHeight + 1) / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = currentItem + k;
            if (cyclic) {
                index = mod(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            View item = items.get(index);
            if (item.getWidth() != width || item.getHeight() != itemHeight || item.isLayoutRequested()) {
                item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                item.layout(0, 0, width, itemHeight);
            }
            canvas.save();
            canvas.translate(0, centreTop + k * itemHeight - offset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, centreTop, width, centreTop, linePaint);
        canvas.drawLine(0, centreTop + itemHeight, width, centreTop + itemHeight, linePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
