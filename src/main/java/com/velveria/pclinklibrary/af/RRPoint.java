/*
 * Mutable record of a location, an int value and an isPeak flag; the constructor takes them in
 * that order and every field is also public.
 */
package com.velveria.pclinklibrary.af;

public class RRPoint {
	public boolean isPeak;
	public int location;
	public int value;

	public RRPoint(int location, int value, boolean isPeak) {
		this.location = location;
		this.value = value;
		this.isPeak = isPeak;
	}

	public boolean getIsPeak() {
		return isPeak;
	}

	public int getLocation() {
		return location;
	}

	public int getValue() {
		return value;
	}

	public void setIsPeak(boolean isPeak) {
		this.isPeak = isPeak;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
