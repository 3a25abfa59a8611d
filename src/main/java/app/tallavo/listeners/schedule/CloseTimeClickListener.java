/*
 * Finishes the held ScheduleTime activity whenever the attached view is clicked, letting
 * ActivityCompat play the exit transition where supported.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.ScheduleTime;

public class CloseTimeClickListener implements View.OnClickListener{
    private final ScheduleTime time;

    public CloseTimeClickListener(ScheduleTime time) {
        this.time = time;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(time);
    }
}
