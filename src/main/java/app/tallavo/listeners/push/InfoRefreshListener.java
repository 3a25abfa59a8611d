package app.tallavo.listeners.push;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Refresh click listener: connects the device or refreshes the shown device info
 */
public class InfoRefreshListener implements View.OnClickListener {

    public final TallavoInfo info;
    public final StorageInteractor interactor;
    public final Resources resources;
    public final JSONObject deviceJson;
    public final String address, deviceId;
    public final Intent intent;
    public final String[] strings;

    public InfoRefreshListener(TallavoInfo info, String address, String[] strings, Resources resources, StorageInteractor interactor, JSONObject deviceJson, Intent intent, String deviceId) {
        this.info = info;
        this.address = address;
        this.strings = strings;
        this.resources = resources;
        this.interactor = interactor;
        this.deviceJson = deviceJson;
        this.intent = intent;
        this.deviceId = deviceId;
    }

    /**
     * "Tallavo-" addresses are never connected here; the click asks to remove the device instead.
     */
    @Override
    public void onClick(View v) {
        if (address.startsWith("Tallavo-")) {
            info.showRemoveConfirm(intent, address, deviceId);
        } else {
            final int state = TallavoBLE.getInstance().getDeviceState(address);
            // Below STATE_CONNECTING the click only starts a connect without upgrading mode, and
            // strings is left untouched.
            if (state < TallavoBLE.STATE_CONNECTING) {
                TallavoBLE.getInstance().connect(info.getApplicationContext(), address, info.deviceName, false);
            } else {
                Global.setCustomToolbarTitle(Objects.requireNonNull(info.getSupportActionBar()), info.deviceName, info.toolbar);
                // From STATE_CONNECTING up to just below STATE_CONNECTED only the toolbar title is
                // refreshed. At STATE_CONNECTED or higher, strings is refilled as name, address,
                // status, battery, firmware, so it needs five slots.
                if (state >= TallavoBLE.STATE_CONNECTED) {
                    // The state is read again here and may differ from state above. Only exactly
                    // STATE_COMPLETE counts as connected. A battery level below 10 reads as low:
                    // "9" is low, while "10" and an empty level read as normal.
                    if (TallavoBLE.getInstance().getDeviceState(address) == TallavoBLE.STATE_COMPLETE) {
                        strings[0] = info.deviceName;
                        strings[1] = address;
                        strings[2] = resources.getString(R.string.tallavo_info_connected);
                        if (TallavoBLE.getInstance().getBatteryLevel(address).length() > 0 && Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(address)) < 10) {
                            strings[3] = resources.getString(R.string.tallavo_info_battery_low);
                        } else {
                            strings[3] = resources.getString(R.string.tallavo_info_battery_normal);
                        }
                        strings[4] = TallavoBLE.getInstance().getFwVersion(address);
                        info.updateButton.setEnabled(true);
                    } else {
                        // Every other state shows disconnected, takes the firmware from the stored
                        // device JSON and disables the update button.
                        strings[0] = info.deviceName;
                        strings[1] = address;
                        strings[2] = resources.getString(R.string.tallavo_info_disconnected);
                        strings[3] = "-";
                        strings[4] = interactor.optFirmwareVersion(deviceJson);
                        info.updateButton.setEnabled(false);
                    }
                }
            }
        }

    }
}
