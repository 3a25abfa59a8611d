/*
 * Repeats a device request that the server rejected with code 13003, this time as the override
 * variant. It reuses the same callback, so the answer goes through the same success and error
 * handling again.
 */
package app.scan;

import com.velvivio.tallavo.api.ApiCaller;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;

import retrofit2.Call;

public final class DeviceOverrideTask implements Runnable {
    public final DeviceApiCallback callback;
    public final String macAddress;
    public final Call call;

    public DeviceOverrideTask(DeviceApiCallback callback, Call call, String macAddress) {
        this.callback = callback;
        this.call = call;
        this.macAddress = macAddress;
    }

    @Override
    public final void run() {
        DeviceApiCallback callback = this.callback;
        Call call = this.call;

        String macAddress = this.macAddress;

        // Repeat the rejected request as an override: POST adds, anything else replaces.
        if (call.request().method().equals("POST")) {
            ApiCaller.Companion.getInstance()
                    .addDeviceOverride(Device.Companion.getDeviceInstance(callback.activity.deviceType, macAddress, null))
                    .enqueue(callback);
        } else {
            ApiCaller.Companion.getInstance()
                    .replaceDeviceOverride(Storage.getDevice(callback.activity.deviceType).getId(),
                            Device.Companion.getDeviceInstance(callback.activity.deviceType, macAddress, null))
                    .enqueue(callback);
        }
    }
}
