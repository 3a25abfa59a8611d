/*
 * Process-wide singleton that keeps a device JSON object, a schedule JSON object and the status
 * bar height in memory for the life of the process. Getters return null or 0 until the matching
 * setter has run, and the public fields can also be written directly.
 */
package com.velvivio.tallavo.model.memory;

import android.annotation.SuppressLint;

import org.json.JSONObject;

public class DataHold {

    public JSONObject holdDevice;
    public JSONObject holdSchedule;
    public int statusBarHeight;

    /**
     * The JVM creates the instance when this nested class is first initialised, which happens on
     * the first getInstance call.
     */
    public static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        public static final DataHold instance = new DataHold();
    }

    public static DataHold getInstance() {
        return InstanceHolder.instance;
    }

    public JSONObject getHoldDevice() {
        return holdDevice;
    }

    public JSONObject getHoldSchedule() {
        return holdSchedule;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setHoldDevice(JSONObject holdDevice) {
        this.holdDevice = holdDevice;
    }

    public void setHoldSchedule(JSONObject holdSchedule) {
        this.holdSchedule = holdSchedule;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
