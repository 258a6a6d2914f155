// Stand-in for the local mywheelview module (not served): brackets each drag, fling or animation.
package com.example.mywheelview.widget.views;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
