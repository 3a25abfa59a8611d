package app.tallavo.listeners.push;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Open a dialog for user to input the new name for the device
 */
public class RenameClickListener implements View.OnClickListener {

    public final TallavoInfo info;
    public final StorageInteractor interactor;
    public final Resources resources;
    public final String address, deviceId;
    public final TextView[] views;
    public final Intent intent;
    public final JSONObject deviceJson;

    public RenameClickListener(TallavoInfo info, Resources resources, TextView[] views, StorageInteractor interactor, JSONObject deviceJson, String address, Intent intent, String deviceId) {
        this.info = info;
        this.resources = resources;
        this.views = views;
        this.interactor = interactor;
        this.deviceJson = deviceJson;
        this.address = address;
        this.intent = intent;
        this.deviceId = deviceId;
    }

    /**
     * Opens an input dialog prefilled with the current name from views[0], returning the entered
     * text under "tallavoName".
     */
    @Override
    public void onClick(View v) {
        SubWindow.alertBuilderInput(info, resources.getString(R.string.tallavo_info_name_change), null, 1, 1, 1, 16, 6, views[0].getText().toString(), resources.getString(R.string.tallavo_info_name), "tallavoName", new String[]{views[0].getText().toString()}, new String[]{resources.getString(R.string.common_unmodified)}, true, new SubWindow.ClickAction() {
            @Override
            public void action(View v, int button, Bundle arguments) {
                int result = -1;
                // Only BUTTON_POSITIVE applies the rename. Any other button leaves everything
                // unchanged.
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                // The new name is stored on the screen and written into deviceJson. A failed JSON
                // write is ignored and the flow continues.
                info.deviceName = arguments.getString("tallavoName");
                try {
                    interactor.putName(deviceJson, info.deviceName);
                } catch (Exception e) {
                }
                // At state STATE_COMPLETE or higher the name is also sent to the device, with the
                // state held at STATE_BUSY while the write runs.
                final int state = TallavoBLE.getInstance().getDeviceState(address);
                if (state >= TallavoBLE.STATE_COMPLETE) {
                    try {
                        TallavoBLE.getInstance().setDeviceState(address, TallavoBLE.STATE_BUSY, false);
                        result = TallavoBLE.getInstance().obtainLiif7BleApi(info.getApplicationContext()).setName(TallavoBLE.getInstance().getConnectedDeviceHashId(address), info.deviceName);
                    } catch (Exception e) {
                    }
                    // A setName result of RET_OK returns the state to STATE_COMPLETE after 500 ms.
                    // Any other result, including -1 left by an exception, restores the earlier
                    // state and stamps a fresh device timestamp into deviceJson and the result
                    // intent.
                    if (result == Liif7BleApi.RET_OK) {
                        views[0].postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TallavoBLE.getInstance().setDeviceState(address, TallavoBLE.STATE_COMPLETE, true);
                            }
                        }, 500);
                    } else {
                        TallavoBLE.getInstance().setDeviceState(address, state, true);
                        try {
                            interactor.putAppDefineTimestampForDevice(deviceJson, System.currentTimeMillis());
                        } catch (Exception e) {
                        }
                        intent.putExtra(interactor.getAppDefineTimestampForDeviceKey(), interactor.optAppDefineTimestampForDevice(deviceJson));
                    }
                }
                // The handler binds to the looper of the thread running this dialog callback. It
                // copies the timestamp only for a JSONObject reply with what -1. It always sets
                // the rename and address extras and RESULT_OK, and it refreshes the title and
                // views[0].
                DataHold.getInstance().setHoldDevice(deviceJson);
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.obj instanceof JSONObject && msg.what == -1) {
                            final JSONObject device = (JSONObject) msg.obj;
                            intent.putExtra(interactor.getAppDefineTimestampKey(), interactor.optAppDefineTimestamp(device));
                        }
                        intent.putExtra("rename", info.deviceName);
                        intent.putExtra("address", address);
                        info.setResult(Activity.RESULT_OK, intent);
                        Global.setCustomToolbarTitle(Objects.requireNonNull(info.getSupportActionBar()), info.deviceName, info.toolbar);
                        views[0].setText(info.deviceName);
                        return false;
                    }
                });
                // There are three paths. App-defined ids are edited locally. Addresses without the
                // "Tallavo-" prefix send the text of views[1] and views[4]. "Tallavo-" addresses
                // send the address itself and "-".
                if (interactor.isAppDefineId(deviceId)) {
                    interactor.editDeviceLocalByIdAsync(
                            deviceId, deviceJson, handler
                    );
                } else if (!address.startsWith("Tallavo-")) {
                    ConnectEvent.getInstance().updateDevice(
                            info, interactor.readLoginToken(), deviceId, views[1].getText().toString(), info.deviceName, views[4].getText().toString(), handler
                    );
                } else {
                    ConnectEvent.getInstance().updateDevice(
                            info, interactor.readLoginToken(), deviceId, address, info.deviceName, "-", handler
                    );
                }
            }
        });
    }
}
