package app.tallavo.listeners.push;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.peldeza.bluetooth.le.ImageInfo;
import com.velvivio.tallavo.peldeza.bluetooth.le.OadProgressInfo;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

import java.io.InputStream;
import java.util.Objects;

/**
 * Message handler for
 * {@link TallavoBLE} broadcast message
 */
public class InfoMessageHandler implements Handler.Callback {

    public final TallavoInfo info;
    public final TextView[] views;
    public final String address;
    public boolean enableRequested = false;
    public final Resources resources;

    public InfoMessageHandler(TallavoInfo info, String address, TextView[] views, Resources resources) {
        this.info = info;
        this.address = address;
        this.views = views;
        this.resources = resources;
    }

    /**
     * Messages that arrive once the screen is finishing are dropped. Every path returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (info.isFinishing()) {
            return false;
        }
        // codes below STATE_IDLE: Bluetooth unavailable or device not connected
        if (msg.what < TallavoBLE.STATE_IDLE) {
            // enableRequested flips on each STATE_NOT_ENABLED. The first one opens the Bluetooth
            // enable request (request code 1) and returns. The next falls through to the toast and
            // the disconnected display, and the one after asks again.
            if (msg.what == TallavoBLE.STATE_NOT_ENABLED) {
                if (enableRequested ^= true) {
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    info.startActivityForResult(enableBtIntent, 1);
                    return false;
                }
            } else if (msg.what == TallavoBLE.STATE_DISCONNECTED) {
                // A STATE_DISCONNECTED resets the toggle so the next STATE_NOT_ENABLED asks again.
                // If a removal is pending, the device leaves the BLE list and the screen closes.
                enableRequested = false;
                if (info.removed) {
                    info.removed = false;
                    TallavoBLE.getInstance().removeDeviceFromArry(address);
                    ActivityCompat.finishAfterTransition(info);
                }
                // While an upgrade is pending and the state is below STATE_CONNECTING, reconnects in
                // upgrading mode after 3 s.
                if (TallavoBLE.getInstance().getDeviceState(address) < TallavoBLE.STATE_CONNECTING
                        && info.finishing) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TallavoBLE.getInstance().setDeviceIsUpgrading(address);
                            TallavoBLE.getInstance().connect(
                                    info, address, info.deviceName, true
                            );
                        }
                    }, 3000);
                }
            }
            // Both STATE_NOT_SUPPORTED and STATE_NOT_ENABLED show the not-ready toast, except a
            // STATE_NOT_ENABLED that has just requested enabling and returned.
            if (msg.what == TallavoBLE.STATE_NOT_SUPPORTED || msg.what == TallavoBLE.STATE_NOT_ENABLED) {
                Toast.makeText(info.getApplicationContext(), R.string.tallavo_bluetooth_not_ready, Toast.LENGTH_SHORT).show();
            }
            // views needs at least four entries on this path.
            views[2].setText(resources.getString(R.string.tallavo_info_disconnected));
            views[3].setText("-");
            info.updateButton.setEnabled(false);
        } else {
            if (msg.what == TallavoBLE.MSG_DEVICE_RESET) {
                // Only firmware versions starting with "2." are disconnected, 5 s after a
                // MSG_DEVICE_RESET.
                if (TallavoBLE.getInstance().getFwVersion(address).startsWith("2.")) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TallavoBLE.getInstance().disconnect(info.getApplicationContext(), address);
                        }
                    }, 5000);
                }
            } else if (msg.what == TallavoBLE.MSG_DEVICE_SPEED) {
                // msg.obj must be a String here. A reply starting with "7F" stops the image
                // version query.
                final String reply = (String) msg.obj;
                if (info.finishing && !reply.startsWith("7F")) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TallavoBLE.getInstance().getImageVersion(address);
                        }
                    }, 1000);
                }
            } else if (msg.what == TallavoBLE.MSG_DEVICE_SPEED_CHANGED) {
                // During an upgrade, a MSG_DEVICE_SPEED_CHANGED queries the speed after 2 s.
                if (info.finishing) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TallavoBLE.getInstance().getSpeed(address);
                        }
                    }, 2000);
                }
            } else if (msg.what == TallavoBLE.MSG_DEVICE_OAD_IMAGE_IDENTIFY) {
                if (info.finishing) {
                    if (msg.obj instanceof ImageInfo) {
                        final ImageInfo image = (ImageInfo) msg.obj;
                        final InputStream inputStream;
                        // flash the image into the slot that is not currently running
                        if (String.valueOf(image.imgType).equals("A")) {
                            inputStream = info.getResources().openRawResource(R.raw.tallavo_2_0_2_b);
                        } else {
                            inputStream = info.getResources().openRawResource(R.raw.tallavo_2_0_2_a);
                        }
                        TallavoBLE.getInstance().startUpdateFirmware(address, inputStream);
                        // Both timestamps use System.nanoTime, so only their difference is
                        // meaningful.
                        info.lastRequestTime = System.nanoTime();
                    }
                }
            } else if (msg.what == TallavoBLE.MSG_DEVICE_FW_UPDATE_PROGRESS) {
                final OadProgressInfo response = (OadProgressInfo) msg.obj;
            } else if (msg.what == TallavoBLE.MSG_DEVICE_FW_UPDATE_SUCCESS) {
                // A MSG_DEVICE_FW_UPDATE_SUCCESS ends the upgrade. Clearing finishing stops the
                // delayed retries and reconnects, and the upgrading flag is cleared.
                info.lastResponseTime = System.nanoTime();
                info.finishing = false;
                TallavoBLE.getInstance().setDeviceIsNotUpgrading(address);
            } else if (msg.what == TallavoBLE.STATE_COMPLETE_ALL_PROCESS) {
                // A STATE_COMPLETE_ALL_PROCESS enables updating even outside an upgrade, and
                // queries the speed after 1 s only during one.
                info.updateButton.setEnabled(true);
                if (info.finishing) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TallavoBLE.getInstance().getSpeed(address);
                        }
                    }, 1000);
                }
            } else {
                // Any other code at STATE_IDLE or above refreshes all five views, so views needs
                // five entries.
                Global.setCustomToolbarTitle(Objects.requireNonNull(info.getSupportActionBar()), info.deviceName, info.toolbar);
                views[0].setText(info.deviceName);
                views[1].setText(address);
                views[2].setText(resources.getString(R.string.tallavo_info_connected));
                // Low battery shows only in state STATE_COMPLETE or higher with a numeric level
                // below 10. Both branches use the same text color.
                if (TallavoBLE.getInstance().getDeviceState(address) >= TallavoBLE.STATE_COMPLETE && TallavoBLE.getInstance().getBatteryLevel(address).length() > 0 && Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(address)) < 10) {
                    views[3].setText(R.string.tallavo_info_battery_low);
                    views[3].setTextColor(resources.getColor(R.color.TextColor));
                } else {
                    views[3].setText(R.string.tallavo_info_battery_normal);
                    views[3].setTextColor(resources.getColor(R.color.TextColor));
                }
                views[4].setText(TallavoBLE.getInstance().getFwVersion(address));
            }
        }
        return false;
    }
}
