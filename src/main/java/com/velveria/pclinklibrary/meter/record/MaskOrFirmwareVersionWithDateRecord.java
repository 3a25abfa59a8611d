/*
 * A record that pairs the received commands with two integer version numbers and a creation date;
 * it is filled once by the constructor and read back through getters.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class MaskOrFirmwareVersionWithDateRecord extends AbstractRecord {
	public int maskVersion;
	public int firmwareVersion;
	public Date createDate;
	
	public MaskOrFirmwareVersionWithDateRecord(List<int[]> rawRxCmdList, 
			int maskVersion, int firmwareVersion, Date createDate) {
		super(rawRxCmdList);
		
		this.maskVersion = maskVersion;
		this.firmwareVersion = firmwareVersion;
		this.createDate = createDate;
	}

	public Date getCreateDate() {
		return createDate;
	}
	
	public int getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public int getMaskVersion() {
		return maskVersion;
	}
}
