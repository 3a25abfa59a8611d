package com.velveria.pclinklibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Scan callbacks of BaseBleUtils: a device seen (again) with its signal strength, and a device
 * that stopped advertising.
 */
public interface BleUtilsListener {
	void onScanned(BluetoothDevice device, int rssi);

	void onLost(BluetoothDevice device);
}
