/*
 * Mutable pair of an int value and an index; the constructor takes value first, then index.
 */
package com.velveria.pclinklibrary.af;

public class deltaRR {
	public int index;
	public int value;

	public deltaRR(int value, int index) {
		this.value = value;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
