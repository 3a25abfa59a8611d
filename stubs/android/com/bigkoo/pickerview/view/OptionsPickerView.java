// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves.
// Only the members this project calls exist.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Up to three independent wheels of options; an item shows as its toString(). A null list hides
 * its wheel, which then reports index 0.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final NumberPicker[] wheels = new NumberPicker[3];

    public OptionsPickerView(PickerOptions options) {
        super(options);
        NumberPicker.OnValueChangeListener changeListener = (picker, oldVal, newVal) -> {
            if (options.optionsSelectChangeListener != null) {
                options.optionsSelectChangeListener.onOptionsSelectChanged(
                        wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue());
            }
        };
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = addWheel(options.labels[i]);
            wheels[i].setOnValueChangedListener(changeListener);
        }
    }

    public void setPicker(List<T> options1) {
        setNPicker(options1, null, null);
    }

    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        setItems(0, options1);
        setItems(1, options2);
        setItems(2, options3);
    }

    private void setItems(int index, List<T> items) {
        NumberPicker wheel = wheels[index];
        // Cleared first: NumberPicker rejects a range longer than its displayed values.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        if (items == null || items.isEmpty()) {
            wheel.setMaxValue(0);
            wheel.setVisibility(View.GONE);
            return;
        }
        String label = options.labels[index];
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(items.get(i));
            if (!options.centerLabel && label != null) {
                texts[i] += label;
            }
        }
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setVisibility(View.VISIBLE);
    }

    public void setSelectOptions(int option1) {
        wheels[0].setValue(option1);
    }

    public void setSelectOptions(int option1, int option2) {
        wheels[0].setValue(option1);
        wheels[1].setValue(option2);
    }

    @Override
    protected void returnData(View submitButton) {
        if (options.optionsSelectListener != null) {
            options.optionsSelectListener.onOptionsSelect(
                    wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue(), submitButton);
        }
    }
}
