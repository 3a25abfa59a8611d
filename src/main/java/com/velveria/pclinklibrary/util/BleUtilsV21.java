/*
 * Scans for BLE devices with BluetoothLeScanner and feeds each result into postOnScanResult,
 * leaving tracking and lost-device reporting to BaseBleUtils. initScanner must run first to build
 * the scanner, settings and filters. scanLeDevice(true) then starts the scan together with the
 * checker thread and its handler, and scanLeDevice(false) stops the scan and asks the thread to
 * end.
 */
package com.velveria.pclinklibrary.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleUtilsV21 extends BaseBleUtils {
    public BluetoothLeScanner scanner;
    public ScanSettings scanSettings;
    public List<ScanFilter> scanFilters;

    public BleUtilsV21(BluetoothAdapter adapter, BleUtilsListener listener) {
        super(adapter, listener);
    }

    public void initScanner() {
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode gives the quickest results at a higher power cost, and the empty filter
        // list applies no filtering.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList<ScanFilter>();
    }

    /**
     * Scans Bluetooth Low Energy Devices. Call this method with true will start
     * scanning. Call this method with false will stop scanning.
     *
     * @param enable
     *            True or False
     */
    public void scanLeDevice(Activity activity, boolean enable) {
        // Returns silently when Bluetooth is off or initScanner has not yet run.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || scanner == null)
            return;
        if (enable) {
            // A second enable while a checker thread exists is ignored. The field is cleared only
            // when the handler processes the thread's final message, about a second after a stop.
            if (mCheckDevThread == null) {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
                mCheckDevThread = new checkDevThread();
                if (activity == null)
                    mCheckDevHandler = new checkDevHandler();
                else {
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
            // The thread ends after its current sleep and then posts the message that clears both
            // references.
            scanner.stopScan(scanCallback);
            if (mCheckDevThread != null)
                mCheckDevThread.requestStop();
        }
    }

    /**
     * Callback for scanning results. When a peripheral is scanned,
     * postOnScanResult is called with the device and its rssi.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A failed scan stops the checker thread, so tracked devices are no longer reported
            // lost.
            if (mCheckDevThread != null)
                mCheckDevThread.requestStop();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each single result goes through the same tracking path as the other scan callbacks.
            postOnScanResult(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are fed one at a time in list order.
            for (ScanResult r : results) {
                postOnScanResult(r.getDevice(), r.getRssi());
            }
        }
    };
}
