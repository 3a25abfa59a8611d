// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves.
// Only the members this project calls exist.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day wheels (years 1900 to 2100). The reported date keeps the time of day of the
 * date the picker started at.
 */
public class TimePickerView extends BasePickerView {
    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;
    private final Calendar calendar;

    public TimePickerView(PickerOptions options) {
        super(options);
        calendar = (Calendar) (options.date != null ? options.date : Calendar.getInstance()).clone();

        year = addWheel(options.labels[0]);
        month = addWheel(options.labels[1]);
        day = addWheel(options.labels[2]);
        year.setMinValue(1900);
        year.setMaxValue(2100);
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        if (!options.centerLabel) {
            year.setFormatter(value -> value + nonNull(options.labels[0]));
            month.setFormatter(value -> value + nonNull(options.labels[1]));
            day.setFormatter(value -> value + nonNull(options.labels[2]));
        }

        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener changeListener = (picker, oldVal, newVal) -> {
            readWheels();
            if (options.timeSelectChangeListener != null) {
                options.timeSelectChangeListener.onTimeSelectChanged(calendar.getTime());
            }
        };
        year.setOnValueChangedListener(changeListener);
        month.setOnValueChangedListener(changeListener);
        day.setOnValueChangedListener(changeListener);
    }

    private static String nonNull(String label) {
        return label == null ? "" : label;
    }

    /** Copies the wheels into calendar; the day wheel is cut to the length of the chosen month. */
    private void readWheels() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year.getValue());
        calendar.set(Calendar.MONTH, month.getValue() - 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int chosenDay = Math.min(day.getValue(), lastDay);
        day.setMaxValue(lastDay);
        day.setValue(chosenDay);
        calendar.set(Calendar.DAY_OF_MONTH, chosenDay);
    }

    @Override
    protected void returnData(View submitButton) {
        readWheels();
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(calendar.getTime(), submitButton);
        }
    }
}
