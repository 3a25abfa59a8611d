/*
 * Drives the pairing screen from BLE messages and records each outcome in the activity intent's
 * pairStatus extra, which the connect-button listener and its 40 s check later read. A completed
 * connection either stops with -6031 for a box that already has a nickname, or sets 6030 and asks
 * for a name. Connect failure or disconnect retries after one second. When the device reports its
 * name set, the box is bound on the server, and the result code either becomes the shown state or,
 * on success, returns to Main.
 */
package app.tallavo.listeners.push;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.pillboxes.TallavoAdd;

import org.json.JSONObject;

/**
 * Handles device messages while pairing. It covers naming, reconnecting after
 * MSG_DEVICE_CONNECT_FAILED and MSG_DEVICE_DISCONNECTED, and binding on MSG_DEVICE_SET_NAME.
 */
public class TallavoAddPairHandler implements Handler.Callback {
    public final TallavoAdd activity;
    public final String address;
    public final Resources resources;
    public final ImageView[] imageViews;
    public final Button[] buttons;
    public final String tallavoId;
    /**
     * Set only when the naming dialog is confirmed. The MSG_DEVICE_SET_NAME bind sends whatever
     * they hold, null if the dialog never ran.
     */
    public String nickname;
    /**
     * Fetched when the name dialog is confirmed, then sent with the nickname in the bind request.
     */
    public String firmwareVersion;

    public TallavoAddPairHandler(TallavoAdd activity, String address, Resources resources, ImageView[] imageViews, Button[] buttons, String tallavoId) {
        this.activity = activity;
        this.address = address;
        this.resources = resources;
        this.imageViews = imageViews;
        this.buttons = buttons;
        this.tallavoId = tallavoId;
    }

    //处理配对过程中的设备消息
    @Override
    public boolean handleMessage(Message msg) {
        int key = msg.what;
        // arg1 is passed unchanged to updateTallavoNickname.
        int code = msg.arg1;
        switch (key) {
            case TallavoBLE.STATE_COMPLETE:
                //已有昵称时断开连接，否则请用户为药盒命名
                if (TallavoBLE.getInstance().getDeviceNickName(address).length() > 0) {
                    TallavoBLE.getInstance().disconnect(activity, address);
                    activity.showPairingState(resources, imageViews, buttons, this.tallavoId, -6031);
                    // Stored so later checks see that pairing stopped here; -6031 is among the
                    // statuses the 40 s timeout check leaves alone.
                    activity.getIntent().putExtra("pairStatus", -6031);    //标识
                } else {
                    activity.showPairingState(resources, imageViews, buttons, this.tallavoId, 6030);
                    activity.getIntent().putExtra("pairStatus", 6030);
                    SubWindow.alertBuilderInput(activity, resources.getString(R.string.tallavo_give_name), null,
                            1, 1, 1, 16, 6, null,
                            resources.getString(R.string.tallavo_name_hint), "tallavoName", null, null,
                            false, new SubWindow.ClickAction()
                            {
                                @Override
                                public void action(View sender, int which, Bundle bundle) {
                                    // Any button other than positive, such as cancel, clicks
                                    // buttons[0] and leaves nickname and firmwareVersion unset.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        buttons[0].performClick();
                                        return;
                                    }

                                    // Read under the "tallavoName" key given to the dialog above.
                                    nickname = bundle.getString("tallavoName");
                                    firmwareVersion = TallavoBLE.getInstance().getFwVersion(address);
                                    // Both strings must be non-empty for the update to be sent;
                                    // the fields keep the values just read either way, and a null
                                    // from either call would throw here.
                                    if (firmwareVersion.length() != 0 && nickname.length() != 0)
                                        TallavoBLE.getInstance().updateTallavoNickname(code, nickname);
                                }
                            });
                }
                break;
            case Liif7BleApi.MSG_DEVICE_CONNECT_FAILED:
                //no break;
            case Liif7BleApi.MSG_DEVICE_DISCONNECTED:
                //延时后重新连接
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        TallavoBLE.getInstance().connect(activity, address, tallavoId, false);
                    }
                }, 1000);
                break;
            case TallavoBLE.MSG_DEVICE_SET_NAME: //BIND
                // The callback's what carries the bind result: -1 to -4 are stored and shown as
                // the same pairing state, and any other value is treated as success with the
                // device JSON in obj.
                ConnectEvent.getInstance().addDevice(activity, StorageInteractor.getInstance().readLoginToken(), tallavoId, address, nickname, firmwareVersion, new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        int status = msg.what;
                        if (status == -1) {
                            activity.getIntent().putExtra("pairStatus", -1);
                            activity.showPairingState(resources, imageViews, buttons, tallavoId, -1);
                        } else if (status == -2) {
                            activity.getIntent().putExtra("pairStatus", -2);
                            activity.showPairingState(resources, imageViews, buttons, tallavoId, -2);
                        } else if (status == -3) {
                            activity.getIntent().putExtra("pairStatus", -3);
                            activity.showPairingState(resources, imageViews, buttons, tallavoId, -3);
                        } else if (status == -4) {
                            activity.getIntent().putExtra("pairStatus", -4);
                            activity.showPairingState(resources, imageViews, buttons, tallavoId, -4);
                        } else {    //绑定成功
                            // Clears the pairing mark first, then hands the bound device's JSON to
                            // Main through the intent from getBackTaskIntent.
                            TallavoBLE.getInstance().setDeviceNotPairing(address);
                            // On success obj must be a JSONObject; null would throw at toString
                            // below.
                            JSONObject device = (JSONObject) msg.obj;
                            Intent intent = Utils.getBackTaskIntent(activity, Main.class);
                            intent.putExtra("device", device.toString());
                            activity.startActivity(intent);   // Return back to main page.
                        }
                        return false;
                    }
                }));
                break;
            default:
                break;
        }
        // Always returns false, leaving the message unconsumed for any Handler-level
        // handleMessage.
        return false;
    }
}
