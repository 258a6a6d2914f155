// Stand-in for the local mywheelview module (not served): the adapter type a WheelView shows.
package com.example.mywheelview.widget.adapters;

import android.view.View;

/**
 * Supplies the rows of a WheelView. The wheel asks for every row once, when the adapter is set.
 */
public interface WheelAdapter {

    int getItemsCount();

    /** A new view for the row at index. */
    View getItem(int index);
}
