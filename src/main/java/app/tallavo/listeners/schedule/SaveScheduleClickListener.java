/*
 * Save handler for the schedule period screen. It turns the weekday checkboxes into a
 * comma-separated day list, rejects the second period button with no day ticked, and writes period
 * and weekday into the schedule JSON. When adding, it forwards the schedule to ScheduleTime with a
 * shared-element transition. When editing, it shifts the days by the day difference between UTC
 * and the local zone and cancels the alarm of the original schedule extra. It then updates the
 * status and saves locally or remotely. A Handler callback re-arms the alarm if the time is still
 * ahead, returns the schedule as the result and closes the screen.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.schedule.SchedulePeriod;
import com.velvivio.tallavo.view.schedule.ScheduleTime;

import java.util.TimeZone;

import org.json.JSONObject;

public class SaveScheduleClickListener implements View.OnClickListener {
    public final SchedulePeriod period;
    public final RadioGroup periodGroup;
    public final CheckBox[] weekdayBoxes;
    public final RadioButton[] periodButtons;
    public final Resources resources;
    public final boolean isAdd;
    public final StorageInteractor storage;
    public final JSONObject schedule;
    public final Toolbar toolbar;

    public SaveScheduleClickListener(SchedulePeriod period, RadioGroup periodGroup, CheckBox[] weekdayBoxes, RadioButton[] periodButtons, Resources resources, boolean isAdd, StorageInteractor storage, JSONObject schedule, Toolbar toolbar) {
        this.period = period;
        this.periodGroup = periodGroup;
        this.weekdayBoxes = weekdayBoxes;
        this.periodButtons = periodButtons;
        this.resources = resources;
        this.isAdd = isAdd;
        this.storage = storage;
        this.schedule = schedule;
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View view) {
        int selectedPeriod = periodGroup.getCheckedRadioButtonId();
        String weekdays = "";
        int selectedDays = 0;
        for (int i = 0; i < weekdayBoxes.length; i++) {
            if (weekdayBoxes[i].isChecked()) {
                // Box index i maps to day number i+1 for the first six boxes and 0 for the last;
                // e.g. boxes 0, 2 and 6 checked give "1,3,0" with selectedDays 3.
                if (weekdays.length() == 0) weekdays = new StringBuilder(weekdays).append(i < 6 ? i + 1 : 0).toString();
                else weekdays = new StringBuilder(weekdays).append(",").append(i < 6 ? i + 1 : 0).toString();
                selectedDays++;
            }
        }
        /**
         *  Periodic Validation
         */
        String errorMessage = null;
        // Only the second period button needs a day; the first is valid with no box ticked.
        if (selectedPeriod == periodButtons[1].getId() && selectedDays == 0) {
            errorMessage = resources.getString(R.string.schedule_period_week_unselected);
        }
        // An error is shown in an alert titled for add or update, and nothing is saved or sent.
        if (!TextUtils.isEmpty(errorMessage)) {
            SubWindow.alertBuilderMessage(this.period, isAdd ? resources.getString(R.string.schedule_add) : resources.getString(R.string.schedule_update), errorMessage);
        } else {

            try {
                // Period 1 is stored when the first button is chosen or every box is ticked,
                // otherwise 2; e.g. the second button with 7 of 7 boxes still saves 1.
                storage.putPeriod(schedule, String.valueOf(selectedPeriod == periodButtons[0].getId() || selectedDays == this.weekdayBoxes.length ? 1 : 2));
            } catch (Exception e) {
            }
            try {
                // This is the unshifted local list; on the edit path a shifted list replaces it
                // when weekdays is non-empty.
                storage.putWeekday(schedule, weekdays);
            } catch (Exception e) {
            }

            if (isAdd) {
                // The clicked button becomes the shared element, paired with the toolbar in the
                // scene transition.
                ViewCompat.setTransitionName(view, "sharedElement");

                Pair<View, String> pair1 = Pair.create((View) toolbar, "toolbar");
                Pair<View, String> pair2 = Pair.create(view, "sharedElement");
                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this.period, pair1, pair2);
                activityOptionsCompat.toBundle();

                Intent intent = new Intent(this.period, ScheduleTime.class);
                // All extras of the period screen are carried over, and the schedule extra is
                // replaced by the updated JSON.
                intent.putExtras(this.period.getIntent().getExtras());
                intent.putExtra("schedule", schedule.toString());

                // The result of ScheduleTime comes back to the period screen under request code
                // 21.
                ActivityCompat.startActivityForResult(this.period, intent, 21, activityOptionsCompat.toBundle());
            } else {
                long now = System.currentTimeMillis();
                // newScheduleTime is derived from the schedule's frequence, weekday and
                // schedule_time fields as just updated. It drives the day shift, the generated
                // name, the status and whether the alarm is set again.
                long newScheduleTime = ScheduleService.Companion.findTime(null, schedule.optInt("frequence"), schedule.optString("weekday"), schedule.optString("schedule_time"), 0);
                if (!TextUtils.isEmpty(weekdays)) { // in updating schedule, adjust local weekdays
                    TimeZone tzUtc = TimeZone.getTimeZone(Global.GMT_ZERO);
                    TimeZone tzLocal = TimeZone.getDefault();
                    // The day offset is taken at newScheduleTime, and the day list is shifted by
                    // its negation.
                    int changeUTCDays = ScheduleService.Companion.getDayOffsetByTimeZone(newScheduleTime, tzUtc, tzLocal);
                    weekdays = ScheduleService.Companion.getWeekdayOffsetByTimeZone(-changeUTCDays, weekdays);
                    try {
                        // schedule is what service refers
                        schedule.put("weekday", weekdays);
                    } catch (Exception e) {
                    }
                }
                // The updated schedule is placed in DataHold before it is saved.
                DataHold.getInstance().setHoldSchedule(schedule);
                // A schedule with an empty name is named "SCH-" followed by newScheduleTime
                // divided by 1000.
                if (storage.optName(schedule).length() == 0) {
                    try {
                        storage.putName(schedule, "SCH-" + Long.toString(newScheduleTime / 1000));
                    } catch (Exception e) {
                    }
                }
                // The callback runs when the save below reports back. Only then is the alarm set
                // again and the screen closed, so the returned result carries the saved schedule.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // A time already past gets no alarm, in line with the finish status
                        // written below.
                        if (now <= newScheduleTime) ScheduleService.Companion.serviceSetSchedule(period, schedule);
                        period.setResult(Activity.RESULT_OK,
                                new Intent().putExtras(period.getIntent().getExtras()).putExtra("schedule", schedule.toString()));
                        ActivityCompat.finishAfterTransition(period);
                        return false;
                    }
                });

                // The cancel is based on the schedule from the intent extra, not on the edited
                // copy.
                ScheduleService.Companion.serviceCancelSchedule(this.period, Utils.newJSONObject(this.period.getIntent().getStringExtra("schedule")));
                // The status becomes "finish" when the computed time is already past; otherwise
                // null is passed.
                storage.editScheduleStatusByScheduleIdAsync(
                        storage.optUuid(schedule),
                        now > newScheduleTime ? "finish" : null,
                        newScheduleTime,
                        null);

                // Schedules with an app-defined uuid are saved locally, while others are sent to
                // the server with their fields read back from the JSON. Both paths report to the
                // same handler.
                if (storage.isAppDefineUuid(schedule))
                    storage.editScheduleLocalByIdAsync(storage.optUuid(schedule), schedule, handler);
                else
                    ConnectEvent.getInstance().updateSchedule(this.period, storage.readLoginToken(), storage.optUuid(schedule), storage.optName(schedule), storage.optScheduleTime(schedule), storage.optPeriod(schedule), storage.optWeekday(schedule), storage.optDeviceId(schedule), handler);
            }
        }
    }
}
