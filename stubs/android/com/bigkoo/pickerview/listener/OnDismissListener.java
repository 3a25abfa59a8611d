// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves.
// Only the members this project calls exist.
package com.bigkoo.pickerview.listener;

/** Told when a picker closes; o is the picker. */
public interface OnDismissListener {
    void onDismiss(Object o);
}
