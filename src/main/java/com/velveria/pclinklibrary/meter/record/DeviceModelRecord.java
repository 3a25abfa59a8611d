/*
 * A record that pairs the received commands with a project code string, a revision string and a
 * meter user value, each readable through a getter.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;

import java.util.List;

public class DeviceModelRecord extends AbstractRecord {
	public String projectCode; 
	public String revisionNo;
	public MeterUsers user;

	public DeviceModelRecord(List<int[]> rawRxCmdList, String projectCode, String revisionNo, MeterUsers user) {
		super(rawRxCmdList);
		this.projectCode = projectCode;
		this.revisionNo = revisionNo;
		this.user = user;
	}

	public String getProjectCode() {
		return projectCode;
	}
	
	public String getRevisionNo() {
		return revisionNo;
	}
	
	public MeterUsers getUser() {
		return user;
	}
}
