package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

/**
 * A  data model record class for use to exchange data between library user and 
 * PCLink library API.
 * 
 *
 */
public class SystemClockRecord extends AbstractRecord {
	public Date systemClockTime;
	
	/**
	 * The Date reference is stored as given and is shared with the caller, not copied.
	 */
	public SystemClockRecord(List<int[]> rawRxCmdList, Date systemClockTime) {
		super(rawRxCmdList);
		
		this.systemClockTime = systemClockTime;
	}

	public Date getSystemClockTime() {
		return systemClockTime;
	}
}
