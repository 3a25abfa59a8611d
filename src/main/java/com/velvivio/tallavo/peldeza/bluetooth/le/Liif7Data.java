/*
 * Holds one box's name, address, Bluetooth device, current and expected state values, and a
 * growable array of alarm times.
 */
package com.velvivio.tallavo.peldeza.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public class Liif7Data {
    public String name;
    public String address;
    public int state;
    public int expectedState;

    public BluetoothDevice btDevice;

    public long[] alarms;

    public Liif7Data(String name, String address) {
        state = 0;
        expectedState = 0;
        // Starts with room for 7 alarm times, all 0.
        alarms = new long[7];

        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * An index past the end returns -1 instead of failing, but a negative index still throws
     * ArrayIndexOutOfBoundsException.
     */
    public long getAlarm(int i) {
        if (i >= alarms.length) {
            return -1;
        }
        else {
            return alarms[i];
        }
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

    /**
     * Grows the array to i + 1 when needed. With length 7 and i = 9 the array becomes length 10
     * with slots 7 and 8 left at 0. A negative index is ignored.
     */
    public void setAlarm(int i, long alarm) {
        if (i >= alarms.length) {
            alarms = Arrays.copyOf(alarms, i + 1);
        }

        if (i >= 0) {
            alarms[i] = alarm;
        }
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public void setExpectedState(int expectedState) {
        this.expectedState = expectedState;
    }

    public void setState(int state) {
        this.state = state;
    }
}
