/*
 * Reacts to a period radio button being chosen by setting the weekday checkboxes through the
 * period screen's applyWeekdaySelection. The first button selects every day. The second clears all
 * boxes and, when the stored schedule's period is 2, restores its default weekdays.
 */
package app.tallavo.listeners.schedule;

import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePeriod;

import org.json.JSONObject;

public class PeriodSelectionListener implements RadioGroup.OnCheckedChangeListener {
    public final SchedulePeriod period;
    public final RadioGroup group;
    public final RadioButton[] radioButtons;
    public final CheckBox[] checkBoxes;
    public final String weekdays;
    public final StorageInteractor storage;
    public final JSONObject schedule;
    public final String defaultWeekdays;

    public PeriodSelectionListener(SchedulePeriod period, RadioGroup group, RadioButton[] radioButtons, CheckBox[] checkBoxes, String weekdays, StorageInteractor storage, JSONObject schedule, String defaultWeekdays) {
        this.period = period;
        this.group = group;
        this.radioButtons = radioButtons;
        this.checkBoxes = checkBoxes;
        this.weekdays = weekdays;
        this.storage = storage;
        this.schedule = schedule;
        this.defaultWeekdays = defaultWeekdays;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A true tag means PeriodCheckListener changed the group in code, and acting on it would
        // undo the user's checkbox edit.
        if (this.group.getTag(R.id.tag) != null && (Boolean) this.group.getTag(R.id.tag))
            return; //Disable recursive
        // The every-day list covers each value SaveScheduleClickListener produces for seven boxes:
        // indexes 0 to 5 map to 1 to 6 and the last to 0.
        if (checkedId == radioButtons[0].getId()) {
            /*** Every day ***/
            this.period.applyWeekdaySelection(checkBoxes, "1,2,3,4,5,6,0", weekdays);
        } else if (checkedId == radioButtons[1].getId()) {
            /*** Some days ***/
            for (int c = 0; c < checkBoxes.length; c++) checkBoxes[c].setChecked(false);
            // SaveScheduleClickListener stores period 2 for a some-days choice, so such a schedule
            // gets its own days back; otherwise all boxes stay unchecked.
            if (storage.optIntPeriod(schedule) == 2)
                this.period.applyWeekdaySelection(checkBoxes, defaultWeekdays, weekdays);
        }
    }
}
