/*
 * Carries out a device removal once the user confirms the remove dialog. Only the positive button
 * does anything, and without a network connection it just shows an alert. Otherwise each stored
 * schedule that belongs to the device is cancelled through ScheduleService and has its status
 * edited, and locally added ones are also deleted. Then the device itself is deleted, either from
 * the local database or through ConnectEvent, depending on whether its id is app-defined. One
 * Handler wrapping RemoveResultCallback is handed to every asynchronous delete, so the removal
 * continues in RemoveResultCallback.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoveDeviceAction implements SubWindow.ClickAction {
    public final TallavoInfo info;
    public final String address;
    public final Intent intent;
    public final StorageInteractor interactor;
    public final String deviceId;

    public RemoveDeviceAction(TallavoInfo info,
                              String address,
                              Intent intent,
                              StorageInteractor interactor,
                              String deviceId) {
        super();
        this.info = info;
        this.address = address;
        this.intent = intent;
        this.interactor = interactor;
        this.deviceId = deviceId;
    }

    @Override
    public void action(View v, int which, Bundle args) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                //User click Remove button
                if(!NetworkUtils.isAvailable(info.getApplicationContext())) {
                    SubWindow.alertBuilderMessage(
                            info,
                            info.getString(R.string.common_network_not_available)
                    );
                } else {
                    // Handler(Callback) binds to the calling thread's Looper, so messages from the
                    // asynchronous deletes are handled on the thread that ran this click.
                    Handler handler = new Handler(new RemoveResultCallback(RemoveDeviceAction.this));
                    // All schedules are read synchronously first, so the matching below runs
                    // against a complete list.
                    JSONArray schedulesJA = interactor.readSchedulesAllSync(
                            null,
                            false,
                            true
                    );
                    for (int idx = 0; idx < schedulesJA.length(); idx++) {
                        JSONObject scheduleJO = schedulesJA.optJSONObject(idx);
                        // deviceId must be non-null because equals is called on it; a schedule
                        // whose device UUID is null or different is skipped.
                        if (deviceId.equals(interactor.optScheduleDeviceUUID(scheduleJO))) {
                            // Start ScheduleService to schedule cancel
                            ScheduleService.Companion.serviceCancelSchedule(info.getApplicationContext(), scheduleJO);
                            // Every matching schedule is edited with 0L here, whether or not it is
                            // deleted right after.
                            interactor.editScheduleStatusByScheduleIdAsync(interactor.optUuid(scheduleJO), null, 0L, null);
                            if (interactor.isAppDefineTypeLocalAdd(scheduleJO)) {
                                interactor.deleteScheduleLocalByIdAndRelatedDataAsync(interactor.optUuid(scheduleJO), handler);
                            }
                        }// if END - Check schedule belong to device.
                    } // for END - Check all schedules.
                    if (interactor.isAppDefineId(deviceId)) { //if id is app-defined, only delete device in local DB
                        interactor.deleteDeviceLocalByIdAndRelatedDataAsync(deviceId, handler);
                    } else {
                        ConnectEvent.getInstance().deleteDevice(info, interactor.readLoginToken(), deviceId, handler);
                    } // if (interactor.isAppDefineId(deviceId)) END.
                }
                break;
            default:
                break;
        } // action END.
    }

}
