// Stand-in for the contrarywind WheelView (from the Android-PickerView library), which no registry
// serves. Only the members this project calls exist.
package com.contrarywind.view;

import android.content.Context;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;

/** A scrolling wheel showing the items of its adapter. */
public class WheelView extends NumberPicker {
    public WheelView(Context context) {
        super(context);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        String[] texts = new String[adapter.getItemsCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(adapter.getItem(i));
        }
        // Cleared first: NumberPicker rejects a range longer than its displayed values.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
    }
}
