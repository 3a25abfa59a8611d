/*
 * Ends the battery screen with RESULT_OK and an empty Intent, so the activity that started it for
 * a result receives success.
 */
package app.tallavo.listeners.push;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.view.pillboxes.TallavoBattery;

/**
 * Sets an OK result and finishes the battery screen
 */
public class BatteryOkListener implements View.OnClickListener {

    public final TallavoBattery battery;

    public BatteryOkListener(TallavoBattery battery) {
        this.battery = battery;
    }

    @Override
    public void onClick(View v) {
        // The result has to be set before finish, because it is delivered when the activity
        // finishes.
        battery.setResult(Activity.RESULT_OK, new Intent());
        battery.finish();
    }
}
