/*
 * Mirrors the picker's current time into a text view as 12-hour text each time the wheels move.
 */
package app.tallavo.listeners.schedule;

import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.schedule.ScheduleTime;

public class TimeChangedListener implements TimePicker.OnTimeChangedListener{
    private final TextView timeView;

    public TimeChangedListener(ScheduleTime activity, TextView timeView) {
        this.timeView = timeView;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // hourOfDay runs 0 to 23 and the parts are unpadded, e.g. 14 and 5 give "14:5" before
        // conversion.
        String time = hourOfDay + ":" + minute;
        time = Global.getTimeTo12HourClock(time);
        timeView.setText(time);
    }
}
