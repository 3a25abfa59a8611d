/*
 * Keeps a list of BLE devices seen during a scan. It reports each new or refreshed sighting
 * through listener.onScanned, and reports a device through listener.onLost once it has gone unseen
 * for three seconds. Scan callbacks call postOnScanResult, which pauses the checker thread,
 * updates scanDevices and resumes it. The checker thread wakes every second and, for each stale
 * entry, posts a message with its address to checkDevHandler, which removes the entry and calls
 * onLost. Devices in pairedDevices are kept out of scanDevices, and a stopped thread posts a last
 * message on which the handler drops both references.
 */
package com.velveria.pclinklibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BaseBleUtils {
    public BluetoothAdapter mBluetoothAdapter;
    public static final long SCAN_PERIOD = 10000;
    /**
     * Scanned devices with the time each was last reported. The checker thread reads it, and
     * postOnScanResult and the handler change it.
     */
    public List<scanDevice> scanDevices;
    /**
     * Devices whose sightings are ignored: a scan result for one of these addresses removes any
     * scanDevices entry instead of reporting it.
     */
    public List<BluetoothDevice> pairedDevices;
    public BleUtilsListener listener;
    /**
     * use thread to check devices
     */
    public checkDevThread mCheckDevThread;
    public checkDevHandler mCheckDevHandler;

    public BaseBleUtils(BluetoothAdapter adapter, BleUtilsListener listener) {
        mBluetoothAdapter = adapter;
        this.listener = listener;
        pairedDevices = new ArrayList<BluetoothDevice>();
        scanDevices = new ArrayList<scanDevice>();
    }

    /**
     * Matches by address string rather than by object, returning the first matching position, or
     * -1 when the device is absent or the list is empty.
     */
    public final int indexOfScanDevice(List<scanDevice> devices, BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).device.getAddress().equals(device.getAddress()))
                return i;

        }
        return -1;
    }

    public void addPairedDevice(BluetoothDevice device) {
        // The contains check keeps a device from being listed twice.
        if (!pairedDevices.contains(device))
            pairedDevices.add(device);
    }

    public void removePairedDevice(BluetoothDevice device) {
        if (pairedDevices.contains(device))
            pairedDevices.remove(device);
    }

    public void removeAllPairedDevice() {
        pairedDevices.clear();
    }

    /**
     * Linear search by address that returns -1 when no device matches.
     */
    public int indexOfDevices(List<BluetoothDevice> devices, BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress()))
                return i;
        }
        return -1;
    }

    /**
     * Same address match as indexOfDevices, used with the paired list.
     */
    public int indexOfPaired(List<BluetoothDevice> devices, BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress()))
                return i;
        }
        return -1;
    }

    /**
     * Ignores null devices and empty addresses. It does nothing unless a checker thread exists,
     * that is, between starting a scan and the handler clearing the thread.
     */
    public void postOnScanResult(BluetoothDevice device, int rssi) {
        if (device != null && !TextUtils.isEmpty(device.getAddress())) {
            if (mCheckDevThread != null) {
                // Pausing takes the thread's lock, so it waits for any sweep in progress to
                // finish; the thread then blocks before its next sweep until onResume.
                mCheckDevThread.onPause();

                // A paired device is dropped from the scanned list and not reported.
                if (indexOfDevices(pairedDevices, device) != -1) {
                    int index = indexOfScanDevice(scanDevices, device);
                    if (index != -1)
                        scanDevices.remove(index);
                    mCheckDevThread.onResume();
                    return;
                }

                Calendar cal = Calendar.getInstance();
                int index = indexOfScanDevice(scanDevices, device);

                // On a first sighting the device is stored with the current time and reported at
                // once.
                if (index == -1) {
                    scanDevice d = new scanDevice();
                    d.device = device;
                    d.date = cal.getTime();
                    d.processing = false;
                    scanDevices.add(d);
                    listener.onScanned(device, rssi);
                } else {
                    scanDevice d = scanDevices.get(index);
                    long millisDiff = Math.abs(d.date.getTime() - cal.getTimeInMillis());
                    // Sightings less than a whole second after the last report are skipped without
                    // updating the time. A report at 10000 ms followed by a result at 10600 ms
                    // gives 600 / 1000 = 0, so nothing happens; a result at 11200 ms gives 1 and
                    // is reported.
                    if (millisDiff / 1000 < 1) {
                        mCheckDevThread.onResume();

                        return;
                    }

                    d.date = cal.getTime();
                    // Clearing processing lets the checker flag this device again if it later goes
                    // stale.
                    d.processing = false;
                    scanDevices.set(index, d);
                    listener.onScanned(device, rssi);
                }
                mCheckDevThread.onResume();
            }
        }
    }

    /**
     * One entry of scanDevices; processing marks an entry already handed to the handler for
     * removal.
     */
    public class scanDevice {
        public BluetoothDevice device;
        public Date date;
        public boolean processing;
    }

    public class checkDevThread extends Thread {
        /**
         * Both flags are set from other threads; paused is read and written under lock.
         */
        public boolean paused;
        public boolean stopped;
        public Object lock = new Object();

        public void onPause() {
            synchronized (lock) {
                paused = true;
            }
        }

        public void onResume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            super.run();
            while (!stopped) {
                try {
                    // Sleeps first, so the first sweep comes about one second after start, and a
                    // stop request takes effect within about one sleep.
                    Thread.sleep(1000);
                    synchronized (lock) {
                        // The loop keeps waiting if the thread wakes while still paused.
                        while (paused)
                            lock.wait();

                        Calendar cal = Calendar.getInstance();
                        for (int i = 0; i < scanDevices.size(); i++) {
                            scanDevice device = scanDevices.get(i);
                            long millisDiff = Math.abs(device.date.getTime() - cal.getTimeInMillis());
                            // An entry last reported 3000 ms or more ago is stale; at 2999 ms the
                            // division gives 2 and the entry is kept.
                            if (millisDiff / 1000 >= 3) {
                                // The processing flag limits each stale entry to one posted
                                // message until the handler removes it or a new sighting clears
                                // the flag.
                                if (!device.processing) {
                                    device.processing = true;
                                    scanDevices.set(i, device);

                                    Message msg = new Message();
                                    msg.what = 0;
                                    Bundle b = new Bundle();
                                    b.putString("BUNDLE_DEV_ADDRESS", device.device.getAddress());
                                    msg.setData(b);
                                    mCheckDevHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
            // Sent once the loop ends so the handler can clear the thread and handler fields.
            Message msg = new Message();
            msg.what = 1;
            mCheckDevHandler.sendMessage(msg);
        }

        public void requestStop() {
            stopped = true;
            // A paused thread would wait indefinitely; resuming it lets it finish its sweep and
            // then see stopped.
            if (paused)
                this.onResume();
        }
    }

    /**
     * Runs on the thread whose Looper it was built on and carries out the removals the checker
     * thread requests.
     */
    public class checkDevHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Pausing keeps the checker from sweeping while this removes an entry.
                    mCheckDevThread.onPause();

                    Bundle b = msg.getData();
                    String address = b.getString("BUNDLE_DEV_ADDRESS");
                    if (!TextUtils.isEmpty(address)) {
                        List<scanDevice> devices = scanDevices;
                        // find the scanned device with this address, -1 if absent
                        int index = 0;
                        // The entry is looked up again by address because the list may have
                        // changed since the message was posted.
                        while (index < devices.size()) {
                            if (devices.get(index).device.getAddress().equals(address))
                                break;
                            index++;
                        }
                        if (index >= devices.size())
                            index = -1;
                        // An address that is no longer in the list is ignored.
                        if (index != -1 && index < scanDevices.size()) {
                            BluetoothDevice scannedDevice = scanDevices.get(index).device;
                            scanDevices.remove(index);
                            listener.onLost(scannedDevice);
                        }
                    }

                    mCheckDevThread.onResume();
                    break;
                case 1:
                    // Clearing both lets scanLeDevice create a new thread and handler on the next
                    // enable.
                    mCheckDevThread = null;
                    mCheckDevHandler = null;
                    break;
            }
        }
    }
}
