/*
 * Exposes one scanning API. The constructor creates a BleUtilsV21 in impl, and each method checks
 * impl's runtime type and forwards the call with the same arguments to BleUtilsV21 or
 * BleUtilsLegacy. initScanner must be called before scanLeDevice on the V21 path, which otherwise
 * returns without scanning.
 */
package com.velveria.pclinklibrary.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.List;

public class BleUtils {
    /**
     * Typed as Object, so every call casts it according to an instanceof check.
     */
    public Object impl;

    /**
     * Constructor
     *
     * @param adapter
     *            Bluetooth adapter
     * @param listener
     *            Listener
     */
    public BleUtils(BluetoothAdapter adapter, BleUtilsListener listener) {
        impl = new BleUtilsV21(adapter, listener);
    }

    /**
     * reference to {@link BleUtilsLegacy}, {@link BleUtilsV21}
     */
    public void scanLeDevice(boolean enable) {
        // Passes a null activity, so the handler for lost devices is created on the calling
        // thread, which therefore needs a Looper.
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).scanLeDevice(null, enable);
        else
            ((BleUtilsLegacy) impl).scanLeDevice(null, enable);
    }

    /**
     * reference to {@link BleUtilsLegacy#scanLeDevice(Activity, boolean)}
     */
    public void scanLeDevice(Activity activity, boolean enable) {
        // With an activity, the handler is created on that activity's UI thread, so lost-device
        // handling runs there.
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).scanLeDevice(activity, enable);
        else
            ((BleUtilsLegacy) impl).scanLeDevice(activity, enable);
    }

    /**
     * reference to {@link BleUtilsV21#initScanner()}
     */
    public void initScanner() {
        // Has no effect when impl is not a BleUtilsV21.
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).initScanner();
    }

    /**
     * reference to
     * {@link BleUtilsLegacy#addPairedDevice(android.bluetooth.BluetoothDevice)}
     */
    public void addPairedDevice(BluetoothDevice device) {
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).addPairedDevice(device);
        else
            ((BleUtilsLegacy) impl).addPairedDevice(device);
    }

    /**
     * reference to
     * {@link BleUtilsLegacy#removePairedDevice(android.bluetooth.BluetoothDevice)}
     */
    public void removePairedDevice(BluetoothDevice device) {
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).removePairedDevice(device);
        else
            ((BleUtilsLegacy) impl).removePairedDevice(device);
    }

    /**
     * reference to
     * {@link BleUtilsLegacy#removeAllPairedDevice()}
     */
    public void removeAllPairedDevice() {
        if (impl instanceof BleUtilsV21)
            ((BleUtilsV21) impl).removeAllPairedDevice();
        else
            ((BleUtilsLegacy) impl).removeAllPairedDevice();
    }

    /**
     * reference to {@link BleUtilsLegacy#indexOfDevices(java.util.List, android.bluetooth.BluetoothDevice)}
     */
    public int indexOfDevices(List<BluetoothDevice> devices, BluetoothDevice device) {
        // Returns the position of the first device with the same address, or -1.
        if (impl instanceof BleUtilsV21)
            return ((BleUtilsV21) impl).indexOfDevices(devices, device);
        else
            return ((BleUtilsLegacy) impl).indexOfDevices(devices, device);
    }

    /**
     * reference to {@link BleUtilsLegacy#indexOfPaired(java.util.List, android.bluetooth.BluetoothDevice)}
     */
    public int indexOfPaired(List<BluetoothDevice> devices, BluetoothDevice device) {
        if (impl instanceof BleUtilsV21)
            return ((BleUtilsV21) impl).indexOfPaired(devices, device);
        else
            return ((BleUtilsLegacy) impl).indexOfPaired(devices, device);
    }
}
