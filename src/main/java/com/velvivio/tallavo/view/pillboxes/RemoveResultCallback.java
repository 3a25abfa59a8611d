/*
 * Handles messages on the Handler that RemoveDeviceAction passes to its delete calls. Addresses
 * without the "Tallavo-" prefix first get the battery-removal alert, and its
 * BatteryRemoveConfirmListener finishes the flow. For prefixed addresses the "address" result is
 * set here, and the activity closes only when the address is not a valid Bluetooth address.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;

public class RemoveResultCallback implements Handler.Callback {

    public final RemoveDeviceAction action;

    public RemoveResultCallback(RemoveDeviceAction action) {
        this.action = action;
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (!action.address.startsWith("Tallavo-")) {
            SubWindow.alertBuilderMessage(action.info, action.info.getResources().getString(R.string.tallavo_remove_battery), true,
                    new BatteryRemoveConfirmListener(RemoveResultCallback.this)
            );
        } else {
            action.intent.putExtra("address", action.address);
            action.info.setResult(Activity.RESULT_OK, action.intent);
            if (!BluetoothAdapter.checkBluetoothAddress(action.address)) {
                ActivityCompat.finishAfterTransition(action.info);
            }
            action.info.removed = true;
        }
        // Returning false lets Handler also run its own handleMessage after this callback.
        return false;

    }

}
