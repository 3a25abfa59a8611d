/*
 * Mutable pair of ints, a location and a count; the constructor takes location first, then count,
 * unlike the field order.
 */
package com.velveria.pclinklibrary.af;

public class LossPoint {
	public int count;
	public int location;

	public LossPoint(int location, int count) {
		this.location = location;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public int getLocation() {
		return location;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLocation(int location) {
		this.location = location;
	}
}
