package com.velveria.pclinklibrary.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

/**
 * This path scans through the adapter's startLeScan and stopLeScan with a single callback
 * instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUtilsLegacy extends BaseBleUtils {
    public BleUtilsLegacy(BluetoothAdapter adapter, BleUtilsListener listener) {
        super(adapter, listener);
    }

    /**
     * Scans Bluetooth Low Energy Devices. Call this method with true will start
     * scanning. Call this method with false will stop scanning.
     *
     * @param enable
     *            True or False
     */
    public void scanLeDevice(Activity activity, boolean enable) {
        // When Bluetooth is off, both starting and stopping return silently.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;
        if (enable) {
            // A second start is ignored while a checker thread still exists, including one that is
            // stopping but not yet cleared.
            if (mCheckDevThread == null) {
                mBluetoothAdapter.startLeScan(leScanCallback);
                mCheckDevThread = new checkDevThread();
                if (activity == null)
                    mCheckDevHandler = new checkDevHandler();
                else {
                    // Created this way, the handler runs on the main thread, so onLost is
                    // delivered there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCheckDevHandler = new checkDevHandler();
                        }
                    });
                }
                mCheckDevThread.start();
            }
        } else {
            // Stopping does not wait for the checker. Its fields are cleared later through handler
            // message 1.
            mBluetoothAdapter.stopLeScan(leScanCallback);
            if (mCheckDevThread != null)
                mCheckDevThread.requestStop();
        }
    }

    /**
     * Callback for scanning results. When a peripheral is scanned,
     * postOnScanResult is called with the device and its rssi.
     */
    // get the result after call startLeScan
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Runs on the Bluetooth callback thread, so the shared list is guarded only by the
            // checker's pause.
            postOnScanResult(device, rssi);
        }
    };
}
