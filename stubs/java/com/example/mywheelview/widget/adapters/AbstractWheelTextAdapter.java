// Stand-in for the local mywheelview module (not served): the text adapter subset this app calls.
package com.example.mywheelview.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows are inflated from itemResource (or a plain centred TextView when it is 0), and the text of
 * getItemText goes into the TextView itemTextResource (or the row itself when that is 0). The row
 * at currentIndex gets maxTextSize (sp), the others minTextSize; 0 keeps the layout's size.
 */
public abstract class AbstractWheelTextAdapter implements WheelAdapter {

    protected final Context context;
    private final int itemResource;
    private int itemTextResource;
    private final int currentIndex;
    private final int maxTextSize;
    private final int minTextSize;
    private final ArrayList<View> testViews = new ArrayList<>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,
                                       int currentIndex, int maxTextSize, int minTextSize) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
        this.currentIndex = currentIndex;
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    @Override
    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    /** The text views of all rows created so far, in the order they were created. */
    public ArrayList<View> getTestViews() {
        return testViews;
    }

    @Override
    public View getItem(int index) {
        View view;
        TextView textView;
        if (itemResource == 0) {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(0, padding, 0, padding);
            view = textView;
        } else {
            // A throwaway parent keeps the root's layout_height, which the wheel honours.
            view = LayoutInflater.from(context).inflate(itemResource, new FrameLayout(context), false);
            textView = itemTextResource == 0 ? (TextView) view : (TextView) view.findViewById(itemTextResource);
        }
        textView.setText(getItemText(index));
        int size = index == currentIndex ? maxTextSize : minTextSize;
        if (size > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        testViews.add(textView);
        return view;
    }
}
