package com.velveria.pclinklibrary.meter.record;

import java.util.List;

/**
 * Tele-medical gateway profile read with five Rx16 replies (MeterCmdService.parseRx16Cmd): the
 * gateway and device identity, the APN, and the data and time post/get addresses. The text is
 * kept as read, padding included.
 */
public class TeleMedicalProfileRecord extends AbstractRecord {
	public String gatewayType;
	public String gatewayId;
	public String deviceType;
	public String deviceId;
	public String apn;
	public String dataPostAddress;
	public String timePostAddress;
	public String dataGetsAddress;
	public String timeGetsAddress;

	public TeleMedicalProfileRecord(List<int[]> rawRxCmdList, String gatewayType,
			String gatewayId, String deviceType, String deviceId, String apn,
			String dataPostAddress, String timePostAddress, String dataGetsAddress,
			String timeGetsAddress) {
		super(rawRxCmdList);
		this.gatewayType = gatewayType;
		this.gatewayId = gatewayId;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.apn = apn;
		this.dataPostAddress = dataPostAddress;
		this.timePostAddress = timePostAddress;
		this.dataGetsAddress = dataGetsAddress;
		this.timeGetsAddress = timeGetsAddress;
	}
}
