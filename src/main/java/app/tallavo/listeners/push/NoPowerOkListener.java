/*
 * Reports RESULT_OK with an empty Intent to the screen that started the no-power screen for a
 * result, then finishes without a transition.
 */
package app.tallavo.listeners.push;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.view.pillboxes.TallavoNoPower;

/**
 * Sets an OK result and finishes the no-power screen
 */
public class NoPowerOkListener implements View.OnClickListener {

    public final TallavoNoPower power;

    public NoPowerOkListener(TallavoNoPower power) {
        this.power = power;
    }

    @Override
    public void onClick(View v) {
        power.setResult(Activity.RESULT_OK, new Intent());
        power.finish();
    }
}
