/*
 * Close handler for the pill-name screen: when the launching intent has isAddSchedule set the
 * activity just finishes, otherwise it finishes after transition so a return transition can play.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class CloseScheduleClickListener implements View.OnClickListener {
    public final SchedulePillName activity;

    public CloseScheduleClickListener(SchedulePillName activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.getIntent().getBooleanExtra("isAddSchedule", false)) activity.finish();
        else ActivityCompat.finishAfterTransition(activity);
    }
}
