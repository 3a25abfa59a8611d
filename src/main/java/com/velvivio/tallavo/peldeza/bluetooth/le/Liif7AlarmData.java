/*
 * Pairs one alarm's key data, a time plus chamber flags, with a repeat mode; it can deep-copy
 * itself and sorts by alarm time.
 */
package com.velvivio.tallavo.peldeza.bluetooth.le;

import java.io.Serializable;
import java.util.Arrays;

public class Liif7AlarmData implements Serializable, Comparable<Liif7AlarmData> {
    private Liif7KeyData mBoxKeyData;
    private int mRepeat;

    /**
     * These are the values for mRepeat, and the constructor does not check that a value is one of
     * them.
     */
    public static final int REPEAT_ONCE = 0;
    public static final int REPEAT_DAILY = 1;
    public static final int REPEAT_WEEKLY = 2;

    private static final long serialVersionUID = 0L;

    public Liif7AlarmData(Liif7KeyData keyData, int repeat) {
        mBoxKeyData = keyData;
        mRepeat = repeat;
    }

    /**
     * Returns the key data's own array, so writing to it changes this alarm.
     */
    public boolean[] getChamberStatus() {
        return mBoxKeyData.chamberStatus;
    }

    public int getRepeat() {
        return mRepeat;
    }

    public long getTime() {
        return mBoxKeyData.timeMilliSec;
    }

    /**
     * Copies the chamber array into a new key, so the clone's flags can change without touching
     * this alarm.
     */
    @Override
    public Liif7AlarmData clone() {
        Liif7KeyData newKey = new Liif7KeyData(mBoxKeyData.chamberStatus.length);
        newKey.timeMilliSec = mBoxKeyData.timeMilliSec;
        newKey.chamberStatus = Arrays.copyOf(mBoxKeyData.chamberStatus, mBoxKeyData.chamberStatus.length);

        return new Liif7AlarmData(newKey, mRepeat);
    }

    /**
     * Orders ascending by time, so sorting a list puts the earliest alarm first.
     */
    @Override
    public int compareTo(Liif7AlarmData o) {
        return Long.compare(mBoxKeyData.timeMilliSec, o.getTime());
    }
}
