// Stand-in for the local mywheelview module (not served): told when the centred row changes.
package com.example.mywheelview.widget.views;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
