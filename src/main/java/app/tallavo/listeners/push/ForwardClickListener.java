/*
 * Passes a click straight to the info screen's remove confirmation, handing over the intent,
 * address and device id fixed at construction.
 */
package app.tallavo.listeners.push;

import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

/**
 * "forward" clicking to remove device
 */
public class ForwardClickListener implements View.OnClickListener {

    public final TallavoInfo info;
    public final Intent intent;
    /**
     * Both values are final, so every click from one instance asks about the same device.
     */
    public final String address, deviceId;

    public ForwardClickListener(TallavoInfo info, Intent intent, String address, String deviceId) {
        this.info = info;
        this.intent = intent;
        this.address = address;
        this.deviceId = deviceId;
    }

    /**
     * Forwards the click to the remove confirmation.
     */
    @Override
    public void onClick(View v) {
        info.showRemoveConfirm(intent, address, deviceId);
    }
}
