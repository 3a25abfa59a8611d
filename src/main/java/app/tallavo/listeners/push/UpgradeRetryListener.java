package app.tallavo.listeners.push;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

/**
 * Upgrade click listener: disconnects the device and reconnects it in upgrading mode
 */
public class UpgradeRetryListener implements View.OnClickListener {

    public final TallavoInfo info;
    public final String address;

    public UpgradeRetryListener(TallavoInfo info, String address) {
        this.info = info;
        this.address = address;
    }

    /**
     * Setting finishing keeps the message handler continuing the upgrade steps until a
     * MSG_DEVICE_FW_UPDATE_SUCCESS message clears it.
     */
    @Override
    public void onClick(View v) {
        info.finishing = true;
        TallavoBLE.getInstance().setDeviceIsUpgrading(address);
        // Only a device whose state is above STATE_CONNECTING is disconnected first.
        if (TallavoBLE.getInstance().getDeviceState(address) > TallavoBLE.STATE_CONNECTING) {
            TallavoBLE.getInstance().disconnect(info, address);
        }
        // After 5 s, reconnects in upgrading mode only if the state has dropped below
        // STATE_CONNECTING and finishing is still set.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TallavoBLE.getInstance().getDeviceState(address) < TallavoBLE.STATE_CONNECTING
                        && info.finishing) {
                    TallavoBLE.getInstance().setDeviceIsUpgrading(address);
                    TallavoBLE.getInstance().connect(
                            info, address, info.deviceName, true
                    );
                }
            }
        }, 5000);
    }
}
