/*
 * Plain mutable record of three ints, a serial number, a value and an extreme flag held as an int,
 * exposed both as public fields and through getters and setters.
 */
package com.velveria.pclinklibrary.af;

public class BPWave {
	public int serialNumber;
	public int value;
	public int isExtreme;

	public BPWave(int sn, int v, int isE) {
		this.serialNumber = sn;
		this.value = v;
		this.isExtreme = isE;
	}

	public int getIsExtreme() {
		return isExtreme;
	}

	public int getSN() {
		return serialNumber;
	}

	public int getValue() {
		return value;
	}

	public void setIsExtreme(int isExtreme) {
		this.isExtreme = isExtreme;
	}

	public void setSN(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
