// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves.
// Only the members this project calls exist, plus the two reads WheelView needs.
package com.bigkoo.pickerview.adapter;

/** The whole numbers from min to max, both included, as wheel items. */
public class NumericWheelAdapter {
    private final int min;
    private final int max;

    public NumericWheelAdapter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public Object getItem(int index) {
        return min + index;
    }
}
