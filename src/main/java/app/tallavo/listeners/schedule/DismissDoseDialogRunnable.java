/*
 * Closes the picker held by the given dose activity when run, so its dismissal can be scheduled as
 * a task.
 */
package app.tallavo.listeners.schedule;

import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class DismissDoseDialogRunnable implements Runnable {
    public final SchedulePillDose dose;

    public DismissDoseDialogRunnable(SchedulePillDose dose) {
        this.dose = dose;
    }

    @Override
    public void run() {
        dose.picker.dismiss();
    }
}
