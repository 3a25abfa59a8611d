/*
 * Finishes the battery screen when the attached view is clicked.
 */
package app.tallavo.listeners.push;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.pillboxes.TallavoBattery;

/**
 * Finish (with animation) click listener
 */
public class BatteryFinishListener implements View.OnClickListener {

    public final TallavoBattery battery;

    public BatteryFinishListener(TallavoBattery battery) {
        this.battery = battery;
    }

    @Override
    public void onClick(View v) {
        // ActivityCompat lets any shared element return transition play before the screen closes,
        // and falls back to a plain finish where transitions are unavailable.
        ActivityCompat.finishAfterTransition(battery);
    }
}
