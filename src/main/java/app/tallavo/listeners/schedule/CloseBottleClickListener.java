/*
 * Closes the held SchedulePillBottle activity on any click, whichever view was tapped;
 * ActivityCompat plays the reverse scene transition where the platform supports one.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

public class CloseBottleClickListener implements View.OnClickListener{
    private final SchedulePillBottle bottle;

    public CloseBottleClickListener(SchedulePillBottle bottle) {
        this.bottle = bottle;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(bottle);
    }
}
