/*
 * Sets the no-power screen's two answer buttons back to their no and yes labels, then finishes
 * that screen with any return transition.
 */
package app.tallavo.listeners.push;

import android.content.res.Resources;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.pillboxes.TallavoNoPower;

/**
 * Resets the answer buttons to no/yes and finishes with animation
 */
public class NoPowerAnswerListener implements View.OnClickListener {

    public final TallavoNoPower power;
    public final Resources resources;

    public NoPowerAnswerListener(TallavoNoPower power, Resources resources) {
        this.power = power;
        this.resources = resources;
    }

    @Override
    public void onClick(View v) {
        // power.buttons must hold at least two entries.
        power.buttons[0].setText(resources.getString(R.string.no));
        power.buttons[1].setText(resources.getString(R.string.yes));
        // The labels are reset before finishing, so the buttons show no and yes while the return
        // transition plays.
        ActivityCompat.finishAfterTransition(power);
    }
}
