/*
 * Runs 1.2 s after a successful add or replace. It clears the stored device for the type, saves
 * the device returned by the server, then opens the connect instructions and closes the scanner.
 */
package app.scan;

import android.content.Intent;
import android.os.Parcelable;

import com.velvivio.tallavo.model.api.response.ApiWrapper;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.view.vitals.VitasMachineConnectInstructionActivity;

public final class VitalsDeviceSaver implements Runnable {
    public final DeviceApiCallback callback;
    public final ApiWrapper response;

    public VitalsDeviceSaver(DeviceApiCallback callback, ApiWrapper apiWrapper) {
        this.callback = callback;
        this.response = apiWrapper;
    }

    @Override
    public final void run() {
        DeviceApiCallback callback = this.callback;
        ApiWrapper apiWrapper = this.response;

        Storage.removeVitalsDevice(callback.activity.deviceType);
        // The cast assumes the response data is a Device, and it is saved only after the old entry
        // has been removed.
        Storage.saveVitalsDevice((Device) apiWrapper.getData());
        Intent intent = (new Intent(callback.activity, VitasMachineConnectInstructionActivity.class))
                .putExtra("device_type", callback.activity.deviceType);
        callback.activity.startActivity(intent);
        callback.activity.finish();

    }
}
