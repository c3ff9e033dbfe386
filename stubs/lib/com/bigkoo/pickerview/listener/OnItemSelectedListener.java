// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.OnItemSelectedListener (not
// served): told the index a WheelView settles on after the user moves it.
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
