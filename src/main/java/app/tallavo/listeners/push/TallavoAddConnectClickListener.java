/*
 * Handles a tap on the pairing screen's button by acting on the pairStatus in the given intent.
 * Offline after a -1 or -2 status, it shows state -1; for any other status except -3, it shows
 * state 1. Statuses -6030 and -6031 schedule a reconnect after 2 s and a 40 s check that shows
 * -6060 unless pairing has since reached a listed status. Status -3 asks the server to delete the
 * device owner and then clicks buttons[0], and -4 clicks buttons[0] at once.
 */
package app.tallavo.listeners.push;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.pillboxes.TallavoAdd;

import org.json.JSONObject;

public class TallavoAddConnectClickListener implements View.OnClickListener {
    public final TallavoAdd activity;
    public final Intent intent;
    public final Resources resources;
    public final ImageView[] imageViews;
    public final Button[] buttons;
    public final String tallavoId;
    public final String address;

    public TallavoAddConnectClickListener(TallavoAdd activity, Intent intent, Resources resources, ImageView[] imageViews, Button[] buttons, String tallavoId, String address) {
        this.activity = activity;
        this.intent = intent;
        this.resources = resources;
        this.imageViews = imageViews;
        this.buttons = buttons;
        this.tallavoId = tallavoId;
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        // This is the intent given at construction, while the 40 s check re-reads
        // activity.getIntent(); only the latter sees statuses the pair handler writes later.
        int pairStatus = intent.getIntExtra("pairStatus", 0);
        // Example: offline with status -2 shows -1, but offline with status 0 still shows 1,
        // because the network check applies only to -1 and -2.
        if (!NetworkUtils.isAnyAvailable(activity) && (pairStatus == -1 || pairStatus == -2)) {
            activity.showPairingState(resources, imageViews, buttons, tallavoId, -1);
        } else if (pairStatus != -3) {
            activity.showPairingState(resources, imageViews, buttons, tallavoId, 1);
        }

        // The switch runs after the state shown above, so -6030 first shows state 1 and then
        // schedules its timers; any status not listed does nothing more.
        switch (pairStatus) {
            default:
                break;
            case -6031:
                //no break!
            case -6030:
                //延时后，若设备状态低于STATE_CONNECTING则重新连接
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    // Uses the fields' address and tallavoId, so the retry targets the same box.
                    public void run() {
                        if (TallavoBLE.getInstance().getDeviceState(address) < TallavoBLE.STATE_CONNECTING)
                            TallavoBLE.getInstance().connect(activity, address, tallavoId, false);
                    }
                }, 2000);

                StorageInteractor storage = StorageInteractor.getInstance();
                JSONObject device = Utils.newJSONObject(activity.getIntent().getStringExtra("device"));
                storage.optAddress(device);
                // The timeout state is shown with the device name from the "device" extra. The
                // states above use tallavoId.
                final String name = storage.optName(device);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Re-read after 40 s instead of using the outer value, so a status written
                        // into the activity's intent in the meantime is what counts.
                        int pairStatus = activity.getIntent().getIntExtra("pairStatus", 0);
                        switch (pairStatus) {
                            case 6030:
                                //no break
                            case -6031:
                                //no break
                            case -6030:
                                //no break
                            case -3:
                                break;
                            default:
                                activity.showPairingState(resources, imageViews, buttons, name, -6060);
                                break;
                        }
                    }
                }, 40000);  //四十秒超时
                break;
            case -3:
                // The login token and address go to notifyDeviceOwnerDelete; any message that
                // reaches its Handler clicks buttons[0], whatever the message says.
                ConnectEvent.getInstance().notifyDeviceOwnerDelete(activity, StorageInteractor.getInstance().readLoginToken(), address, new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        buttons[0].performClick();
                        return false;
                    }
                }));
                break;
            case -4:
                buttons[0].performClick();
                break;
        }
    }
}
