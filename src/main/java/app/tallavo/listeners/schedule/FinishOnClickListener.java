/*
 * Click handler that closes the period screen with finishAfterTransition, so any exit transition
 * can run before the activity is finished.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.SchedulePeriod;

public class FinishOnClickListener implements View.OnClickListener {
    public final SchedulePeriod period;

    public FinishOnClickListener(SchedulePeriod period) {
        this.period = period;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(period);
    }
}
