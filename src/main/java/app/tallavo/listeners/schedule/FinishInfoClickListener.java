/*
 * Click listener that closes the info activity with finishAfterTransition, which plays a
 * shared-element return transition if one was set up and otherwise just finishes.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

public class FinishInfoClickListener implements View.OnClickListener {
    public final SchedulePillInfo info;

    public FinishInfoClickListener(SchedulePillInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(this.info);
    }
}
