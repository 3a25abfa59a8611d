/*
 * Pairs one key-data record (a time plus per-chamber flags) with a repeat mode from the REPEAT_
 * constants. Alarms are ordered by their time, so sorting them puts them in chronological order.
 */
package com.peldeza.bluetooth.le;

import java.io.Serializable;
import java.util.Arrays;

public class Liif7AlarmData implements Serializable, Comparable<Liif7AlarmData> {

	public final static int REPEAT_ONCE = 0;
	public final static int REPEAT_DAILY = 1;
	public final static int REPEAT_WEEKLY = 2;
	private static final long serialVersionUID = 0L;
	private Liif7KeyData mBoxKeyData;
	private int mRepeat;

	public Liif7AlarmData(Liif7KeyData keyData, int repeatType) {
		mBoxKeyData = keyData;
		mRepeat = repeatType;
	}

	public boolean[] getChamberStatus() {
		return mBoxKeyData.chamberStatus;
	}

	public int getRepeat() {
		return mRepeat;
	}

	public long getTime() {
		return mBoxKeyData.timeMilliSec;
	}

	@Override
	public Liif7AlarmData clone() {
		// Builds a deep copy so the clone's chamber array can be changed without affecting this
		// alarm; the array the constructor allocates is replaced by the copy on the next line.
		Liif7KeyData keyData = new Liif7KeyData(mBoxKeyData.chamberStatus.length);
		keyData.timeMilliSec = mBoxKeyData.timeMilliSec;
		keyData.chamberStatus = Arrays.copyOf(mBoxKeyData.chamberStatus, mBoxKeyData.chamberStatus.length);
		return new Liif7AlarmData(keyData, mRepeat);
	}

	@Override
	public int compareTo(Liif7AlarmData another) {
		return Long.compare(mBoxKeyData.timeMilliSec, another.getTime());
	}

}
