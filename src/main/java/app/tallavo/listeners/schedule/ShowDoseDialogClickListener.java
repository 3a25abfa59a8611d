/*
 * Click listener that opens the dose activity's picker.
 */
package app.tallavo.listeners.schedule;

import android.view.View;

import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class ShowDoseDialogClickListener implements View.OnClickListener {
    public final SchedulePillDose dose;

    public ShowDoseDialogClickListener(SchedulePillDose dose) {
        this.dose = dose;
    }

    @Override
    public void onClick(View v) {
        // The showing check keeps repeated taps from calling show on a picker that is already
        // open.
        if(!dose.picker.isShowing()) {
            dose.picker.show();
        }
    }
}
