/*
 * Mutable per-device record holding identity, current and expected state values, and a table of
 * alarm times indexed by slot.
 */
package com.peldeza.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public class Liif7Data {
	public BluetoothDevice btDevice;
	public String address;
	public String name;
	public int state = 0;
	public int expectedState = 0;
	/**
	 * Starts with seven slots, all zero; setAlarm grows it on demand.
	 */
	public long alarms[] = new long[7];

	public Liif7Data(String name, String address) {
		super();
		this.name = name;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public long getAlarm(int index) {
		// Reading past the end returns -1 instead of throwing.
		if (index >= alarms.length)
			return -1;
		return alarms[index];
	}

	public BluetoothDevice getBtDevice() {
		return btDevice;
	}

	public int getExpectedState() {
		return expectedState;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setAlarm(int index, long value) {
		if (index < 0)
			return;
		// Grows to exactly index + 1 slots: setAlarm(9, v) on seven slots gives ten, with slots 7
		// and 8 left at 0.
		if (index >= alarms.length) {
			alarms = Arrays.copyOf(alarms, index + 1);
		}
		alarms[index] = value;
	}

	public void setBtDevice(BluetoothDevice mBtDevice) {
		this.btDevice = mBtDevice;
	}

	public void setExpectedState(int expectedState) {
		this.expectedState = expectedState;
	}

	public void setState(int state) {
		this.state = state;
	}
}
