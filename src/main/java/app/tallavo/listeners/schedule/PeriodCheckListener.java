/*
 * Keeps the period radio group in line with the weekday checkboxes. Checking a box while every box
 * is checked moves the group from the second button to the first. Unchecking any box moves it from
 * the first button to the second. Each move shows a toast. While it changes the group it sets a
 * tag that PeriodSelectionListener reads, so that listener skips its own reaction.
 */
package app.tallavo.listeners.schedule;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.schedule.SchedulePeriod;

public class PeriodCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SchedulePeriod period;
    public final RadioGroup group;
    public final CheckBox[] checkBoxes;
    public final RadioButton[] radioButtons;

    public PeriodCheckListener(SchedulePeriod period, RadioGroup group, CheckBox[] checkBoxes, RadioButton[] radioButtons) {
        this.period = period;
        this.group = group;
        this.checkBoxes = checkBoxes;
        this.radioButtons = radioButtons;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag stays true until the end so that group.check below does not make
        // PeriodSelectionListener rewrite the checkboxes.
        group.setTag(R.id.tag, true);
        if (buttonView.isChecked()) {
            // The loop stops at the first unchecked box, so the switch only runs when the last
            // index is reached with every box checked; e.g. with 7 boxes all checked, c reaches 6
            // and the switch runs.
            for (int c = 0; c < checkBoxes.length; c++) {
                if (checkBoxes[c].isChecked()) {
                    if (c == checkBoxes.length - 1) {
                        if (group.getCheckedRadioButtonId() == radioButtons[1].getId()) {
                            group.check(radioButtons[0].getId()); //Auto switch to Everyday
                            Toast.makeText(period.getApplicationContext(), R.string.schedule_period_everyday, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else break;
            }
        } else {
            if (group.getCheckedRadioButtonId() == radioButtons[0].getId()) {
                group.check(radioButtons[1].getId()); //Auto switch to Some Days
                Toast.makeText(period.getApplicationContext(), R.string.schedule_period_some_days, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared afterwards so user taps on the radio buttons are handled again.
        group.setTag(R.id.tag, false);
    }
}
