/*
 * Holds three integer values together with the write type they go with; the constructor sets them
 * and the getters read them back, though the fields are public and can also be changed directly.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

public class ABPMConfig {
	public PCLinkLibraryEnum.ABPMWriteType type;
	public int data0;
	public int data1;
	public int data2;
	
	public ABPMConfig(int data0, int data1, int data2, PCLinkLibraryEnum.ABPMWriteType type)
	{
		this.data0 = data0;
		this.data1 = data1;
		this.data2 = data2;
		this.type = type;
	}

	public int getData0() {
		return data0;
	}
	
	public int getData1() {
		return data1;
	}
	
	public int getData2() {
		return data2;
	}
	
	public PCLinkLibraryEnum.ABPMWriteType getType() {
		return type;
	}
}
