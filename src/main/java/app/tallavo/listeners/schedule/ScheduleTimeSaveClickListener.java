/*
 * Saves the time chosen in ScheduleTime into a schedule and registers it with ScheduleService. The
 * picked local hour and minute are turned into the next matching moment, whose UTC time and
 * weekday are written into the schedule. The schedule is then added or updated locally or through
 * ConnectEvent. The reply handler marks a time already past as finished or otherwise sets it with
 * the service; a new schedule then opens ScheduleCreated, while an edited one returns to its
 * caller.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.schedule.ScheduleCreated;
import com.velvivio.tallavo.view.schedule.ScheduleTime;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ScheduleTimeSaveClickListener implements View.OnClickListener {
    private final ScheduleTime activity;
    private final TimePicker timePicker;
    private final StorageInteractor storage;
    private final JSONObject schedule;
    private final boolean isNew;
    /**
     * timeMillis is the moment used to shift an existing schedule's stored weekday into the local
     * zone.
     */
    private final long timeMillis;
    private final Toolbar toolbar;

    public ScheduleTimeSaveClickListener(ScheduleTime activity,
                                         TimePicker timePicker,
                                         StorageInteractor storage,
                                         JSONObject schedule,
                                         boolean isNew,
                                         long timeMillis,
                                         Toolbar toolbar) {
        this.activity = activity;
        this.timePicker = timePicker;
        this.storage = storage;
        this.schedule = schedule;
        this.isNew = isNew;
        this.timeMillis = timeMillis;
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        int hour, minute;
        // getHour and getMinute exist from API 23; older versions use getCurrentHour and
        // getCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        // The parts are not padded, so 9 hours 5 minutes becomes "9:5".
        String localTime = hour + ":" + minute;

        // A new schedule's weekday is used as it is.
        String localWeekday = storage.optWeekday(schedule);

        //change from utc to local if it's an existing schedule
        if(!isNew){
            localWeekday = ScheduleService.Companion.getWeekdayOffsetByTimeZone(timeMillis,
                    TimeZone.getTimeZone(Global.GMT_ZERO),
                    TimeZone.getDefault(),
                    localWeekday);
        }

        // now is captured once and passed as both reference times, so the same instant decides
        // findTime and, later, whether the schedule is already past.
        long now = System.currentTimeMillis();
        final long scheduleTimeMillis = ScheduleService.Companion.findTime(storage.optIntPeriod(schedule),
                localWeekday,
                localTime,
                TimeZone.getDefault(),
                now,
                now,
                0);

        //update utc
        try {
            // The found moment is read back in the GMT zero zone and stored zero-padded, e.g. 7 h
            // 5 min UTC is stored as "07:05".
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(Global.GMT_ZERO));
            calendar.setTimeInMillis(scheduleTimeMillis);
            int utcHour = calendar.get(Calendar.HOUR_OF_DAY);
            int utcMinute = calendar.get(Calendar.MINUTE);

            storage.putScheduleTime(schedule, (utcHour < 10 ? "0"+utcHour : utcHour)+":"+(utcMinute < 10 ? "0"+utcMinute : utcMinute));
        } catch (Exception ignored) {}

        if(!TextUtils.isEmpty(localWeekday)){
            // The weekday is shifted by the negated day offset between GMT zero and the default
            // zone at the found moment, so it sits on the same UTC side as the stored time; an
            // empty weekday is left unchanged.
            localWeekday = ScheduleService.Companion.getWeekdayOffsetByTimeZone(-ScheduleService.Companion.getDayOffsetByTimeZone(scheduleTimeMillis,
                    TimeZone.getTimeZone(Global.GMT_ZERO),
                    TimeZone.getDefault()),
                    localWeekday);

            try {
                storage.putWeekday(schedule, localWeekday);
            } catch (Exception ignored) {}
        }

        // An unnamed schedule is named from the found time in whole seconds, e.g. 1234567000 ms
        // gives "SCH-1234567".
        if(storage.optName(schedule).length() == 0){
            try {
                storage.putName(schedule, "SCH-"+Long.toString(scheduleTimeMillis/1000));
            } catch (Exception ignored) {}
        }

        // DataHold receives the schedule only after all of the fields above are written.
        DataHold.getInstance().setHoldSchedule(schedule);

        if(isNew){
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    JSONObject schedule_new = (JSONObject) msg.obj;
                    // A time already past is stored as "finish" against the new schedule's uuid
                    // instead of being registered with the service.
                    if (now > scheduleTimeMillis) {
                        storage.editScheduleStatusByScheduleIdAsync(storage.optUuid(schedule_new), "finish", scheduleTimeMillis, null);
                    } else {
                        ScheduleService.Companion.serviceSetSchedule(activity, schedule_new);
                    }
                    Pair<View, String> pair1 = Pair.create((View)toolbar, "toolbar");
                    Pair<View, String> pair2 = Pair.create(v, "sharedElement");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity, pair1, pair2
                    );
                    Bundle transitionBundle = options.toBundle();

                    Intent intent = new Intent(activity, ScheduleCreated.class);
                    intent.putExtras(activity.getIntent().getExtras());
                    intent.putExtra("schedule", schedule_new.toString());

                    // Request code 21 tags the result that comes back from ScheduleCreated.
                    ActivityCompat.startActivityForResult(activity, intent, 21, transitionBundle);
                    return false;
                }
            });

            // A new schedule is stored locally when isAppDefineDeviceId accepts it; otherwise
            // ConnectEvent sends its name, UTC time, period, weekday and device id.
            if(storage.isAppDefineDeviceId(schedule)){
                storage.addScheduleLocalByIdAsync(schedule, handler);
            }else{
                ConnectEvent.getInstance().addSchedule(activity,
                        storage.readLoginToken(),
                        storage.optName(schedule),
                        storage.optScheduleTime(schedule),
                        storage.optPeriod(schedule),
                        storage.optWeekday(schedule),
                        storage.optDeviceId(schedule),
                        handler);
            }
        }else{
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only an upcoming time is set again with the service; a past one is marked
                    // "finish" before the save starts.
                    if (now <= scheduleTimeMillis) {
                        ScheduleService.Companion.serviceSetSchedule(activity, schedule);
                    }
                    activity.setResult(Activity.RESULT_OK, new Intent()
                            .putExtras(activity.getIntent().getExtras())
                            .putExtra("schedule", schedule.toString())
                    );
                    ActivityCompat.finishAfterTransition(activity);
                    return false;
                }
            });
            // The cancel uses the JSON string in the "schedule" extra, which still holds the
            // values from when this screen was opened, since the object in hand already carries
            // the new time.
            ScheduleService.Companion.serviceCancelSchedule(activity,
                    Utils.newJSONObject(activity.getIntent().getStringExtra("schedule"))
            );
            // The status is written before the save starts: "finish" when the new time is past,
            // null otherwise, along with the new time.
            storage.editScheduleStatusByScheduleIdAsync(storage.optUuid(schedule), (now > scheduleTimeMillis) ? "finish" : null, scheduleTimeMillis, null);

            // An edited schedule picks the local path by its uuid, whereas a new one is checked by
            // its device id.
            if(storage.isAppDefineUuid(schedule)){
                storage.editScheduleLocalByIdAsync(storage.optUuid(schedule), schedule, handler);
            }else{
                ConnectEvent.getInstance().updateSchedule(activity,
                        storage.readLoginToken(),
                        storage.optUuid(schedule),
                        storage.optName(schedule),
                        storage.optScheduleTime(schedule),
                        storage.optPeriod(schedule),
                        storage.optWeekday(schedule),
                        storage.optDeviceId(schedule),
                        handler);
            }
        }
    }
}
