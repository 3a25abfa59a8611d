/*
 * Feeds BLE scan results to the scan screen: for each MSG_FOUND_DEVICE message, the
 * BluetoothDevice in obj is added to the scan adapter along with the pillbox list parsed from the
 * screen's "pillboxes" extra.
 */
package app.tallavo.listeners.push;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.view.pillboxes.TallavoScan;

import org.json.JSONArray;

public class TallavoScanHandler implements Handler.Callback {
    public final TallavoScan scan;

    public TallavoScanHandler(TallavoScan scan) {
        this.scan = scan;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        // Negative message codes are dropped before any parsing.
        if (msg.what < 0)
            return false;

        if (msg.what == Liif7BleApi.MSG_FOUND_DEVICE) {
            //消息携带扫描到的蓝牙设备
            JSONArray pillboxes = Utils.newJSONArray(scan.getIntent().getStringExtra("pillboxes"));
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            scan.addScannedTallavo(device, scan.adapter, pillboxes);
        }

        return false;
    }
}
