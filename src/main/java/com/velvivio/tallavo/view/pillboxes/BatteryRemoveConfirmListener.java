package com.velvivio.tallavo.view.pillboxes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.model.connect.TallavoBLE;

/**
 * Runs when the battery-removal notice is acknowledged, which happens only for addresses without
 * the "Tallavo-" prefix.
 */
public class BatteryRemoveConfirmListener implements DialogInterface.OnClickListener {

    public final RemoveResultCallback callback;

    public BatteryRemoveConfirmListener(RemoveResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // At state STATE_CONNECTED or above, firmware "2.x" is reset and other firmware is disconnected. Both
        // need a valid Bluetooth address and a non-null API. The activity finishes here only for
        // an address that is not a valid Bluetooth address.
        if (TallavoBLE.getInstance().getDeviceState(callback.action.address) >= TallavoBLE.STATE_CONNECTED) {
            if (BluetoothAdapter.checkBluetoothAddress(callback.action.address)) {
                if (TallavoBLE.getInstance().getLiif7BleApi() != null) {
                    if (TallavoBLE.getInstance().getFwVersion(callback.action.address).startsWith("2.")) {
                        TallavoBLE.getInstance().resetTallavo(callback.action.address);
                    } else {
                        TallavoBLE.getInstance().disconnect(callback.action.info.getApplicationContext(), callback.action.address);
                    }
                }
            }
            callback.action.intent.putExtra("address", callback.action.address);
            callback.action.info.setResult(Activity.RESULT_OK, callback.action.intent);
            if (!BluetoothAdapter.checkBluetoothAddress(callback.action.address)) {
                ActivityCompat.finishAfterTransition(callback.action.info);
            }
            callback.action.info.removed = true;
        } else {
            // Below STATE_CONNECTED, the device is dropped from TallavoBLE's list and the activity always
            // finishes.
            callback.action.intent.putExtra("address", callback.action.address);
            callback.action.info.setResult(Activity.RESULT_OK, callback.action.intent);
            TallavoBLE.getInstance().removeDeviceFromArry(callback.action.address);
            ActivityCompat.finishAfterTransition(callback.action.info);
            callback.action.info.removed = true;
        }

    }

}
