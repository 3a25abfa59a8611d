/*
 * Mutable holder for a double value plus three ints, interval, index and location, reachable as
 * public fields or through accessors.
 */
package com.velveria.pclinklibrary.af;

public class RRInterval {
	public double value;
	public int interval;
	public int index;
	public int location;

	public RRInterval() {

	}

	public RRInterval(double value, int interval, int index, int location) {
		this.value = value;
		this.interval = interval;
		this.index = index;
		this.location = location;
	}

	/**
	 * Copies all four fields from rri; since every field is primitive, later setter calls on
	 * either object leave the other unchanged. A null rri throws NullPointerException.
	 */
	public RRInterval(RRInterval rri) {
		this.value = rri.value;
		this.interval = rri.interval;
		this.index = rri.index;
		this.location = rri.location;
	}

	public int getIndex() {
		return index;
	}

	public int getInterval() {
		return interval;
	}

	public int getLocation() {
		return location;
	}

	public double getValue() {
		return value;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
