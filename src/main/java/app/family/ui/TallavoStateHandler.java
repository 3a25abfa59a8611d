/*
 * Updates one device row when a BLE state message arrives. The device address is looked up from
 * msg.arg1, and its row is found by address in the adapter's array. The new state is then written
 * into that row's JSON and the row is rebound.
 */
package app.family.ui;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentTallavo;

import org.json.JSONObject;

/**
 * Applies a tallavo state message to its list row. msg.arg1 selects the BLE device address and
 * msg.what is the new state.
 */
public class TallavoStateHandler implements Handler.Callback {

    public final FragmentTallavo fragment;

    public TallavoStateHandler(FragmentTallavo fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after the activity is gone or while it is finishing are dropped.
        if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing()) {
            StorageInteractor interactor = StorageInteractor.getInstance();
            int position = interactor.findPositionByAddress(this.fragment.adapter.getJSONArray(), TallavoBLE.getInstance().getDeviceAddress(msg.arg1));
            // A negative position means no row has that address, so the message is ignored.
            if (position >= 0) {
                JSONObject deviceJsonObject = this.fragment.adapter.getJSONArray().optJSONObject(position);
                try {
                    // The row's object is changed in place and passed back to the adapter; a
                    // failure in either call is swallowed.
                    interactor.putAppDefineDeviceState(deviceJsonObject, msg.what);
                    this.fragment.adapter.updateItemFormJSONArray(deviceJsonObject, position);
                } catch (Exception ignore) {}
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

}
