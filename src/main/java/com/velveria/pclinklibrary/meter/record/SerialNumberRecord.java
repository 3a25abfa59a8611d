/*
 * A record that pairs the received commands with a serial number string.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class SerialNumberRecord extends AbstractRecord {
	public String serialNumber; 
	
	public SerialNumberRecord(List<int[]> rawRxCmdList, String serialNumber) {
		super(rawRxCmdList);
		this.serialNumber = serialNumber;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
}
