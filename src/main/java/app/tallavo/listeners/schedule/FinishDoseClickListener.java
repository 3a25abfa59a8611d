/*
 * Click listener that finishes the dose activity through finishAfterTransition, so any
 * shared-element exit transition plays before it closes.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class FinishDoseClickListener implements View.OnClickListener {
    public final SchedulePillDose dose;

    public FinishDoseClickListener(SchedulePillDose dose) {
        this.dose = dose;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(dose);
    }
}
