/*
 * Exits the pairing screen. It reads the device's address and name from the activity's "device"
 * extra. If the BLE API exists, it disconnects and unregisters the activity's handler for that
 * address. It then shows the name in the status text and finishes with a transition.
 */
package app.tallavo.listeners.push;

import android.view.Gravity;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.pillboxes.TallavoAdd;

import org.json.JSONObject;

public class TallavoAddExitClickListener implements View.OnClickListener {
    public final TallavoAdd activity;

    public TallavoAddExitClickListener(TallavoAdd activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        StorageInteractor storage = StorageInteractor.getInstance();
        JSONObject device = Utils.newJSONObject(activity.getIntent().getStringExtra("device"));
        String address = storage.optAddress(device);
        String name = storage.optName(device);

        // When getLiif7BleApi returns null, the BLE calls are skipped, but the label update and
        // the finish still run.
        if (TallavoBLE.getInstance().getLiif7BleApi() != null) {
            TallavoBLE.getInstance().disconnect(activity, address);
            TallavoBLE.getInstance().removeHandler(address, activity.handler);
        }

        activity.statusText.setGravity(Gravity.CENTER_VERTICAL);
        activity.statusText.setText(name);
        ActivityCompat.finishAfterTransition(activity);
    }
}
