/*
 * A record that pairs the received commands with two integers, a global flag and a status code,
 * read back unchanged.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.List;

public class SpO2DeviceStatusRecord extends AbstractRecord {
	public int globalFlag;
	public int statusCode;
	
	public SpO2DeviceStatusRecord(List<int[]> rawRxCmdList, int globalFlag, int statusCode) {
		super(rawRxCmdList);
		
		this.globalFlag = globalFlag;
		this.statusCode = statusCode;
	}
	
	public int getGlobalFlag() {
		return globalFlag;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
