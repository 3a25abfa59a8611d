// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves.
// Only the members this project calls exist.
package com.bigkoo.pickerview.listener;

import java.util.Date;

/** Told each time the user turns a wheel of a time picker. */
public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
