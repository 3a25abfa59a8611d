/*
 * Runs the upgrade migrations in order as a self-advancing callback: each run increments step,
 * steps 1 and 2 start a Global migration with this object as its finish callback, and the third
 * call clears the progress dialog and sends message 0 to the task's handler.
 */
package com.velvivio.tallavo;

import com.flyingwing.android.widget.CustomProgressDialog;

public class UpgradeStep implements Runnable {

    public final VersionUpgradeTask versionUpgradeTask;
    public int step;

    public UpgradeStep(VersionUpgradeTask versionUpgradeTask) {
        this.versionUpgradeTask = versionUpgradeTask;
    }


    @Override
    public void run() {
        if (++step == 1) {
            Global.updateScheduleToVersionName080(versionUpgradeTask.context, this);
        } else if (step == 2) {
            Global.deleteDeviceWithScheduleBeforeVersionName082AndRefresh(versionUpgradeTask.context, this);
        } else {
            CustomProgressDialog.clearInstance();
            versionUpgradeTask.handler.sendEmptyMessage(0);
        }
    }
}
