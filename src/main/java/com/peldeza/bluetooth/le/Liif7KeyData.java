/*
 * Holds one decoded key record: a time in milliseconds and one status flag per chamber, with the
 * array sized at construction.
 */
package com.peldeza.bluetooth.le;

import java.io.Serializable;

public class Liif7KeyData implements Serializable {
	private static final long serialVersionUID = 0L;
	public long timeMilliSec;
	public boolean chamberStatus[];

	public Liif7KeyData(int chamberNumbers) {
		chamberStatus = new boolean[chamberNumbers];
	}
}
