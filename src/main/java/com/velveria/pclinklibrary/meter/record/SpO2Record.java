/*
 * An SpO2 reading holding a measurement time, SpO2, pulse and an optional pI value.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class SpO2Record extends AbstractRecord {
	public Date measureTime;
	public int spO2;
	public int pulse;
	public int pI;

	/**
	 * This constructor does not set pI, so getPI returns 0 for records built this way.
	 */
	public SpO2Record(List<int[]> rawRxCmdList, Date measureTime, int spO2, int pulse) {
		super(rawRxCmdList);
		
		this.measureTime = measureTime;
		this.spO2 = spO2;
		this.pulse = pulse;
	}

	public SpO2Record(List<int[]> rawRxCmdList, Date measureTime, int spO2, int pulse, int pI) {
		super(rawRxCmdList);
		
		this.measureTime = measureTime;
		this.spO2 = spO2;
		this.pI = pI;
		this.pulse = pulse;
	}
	
	public Date getMeasureTime() {
		return measureTime;
	}
	
	public int getSpO2() {
		return spO2;
	}
	
	public int getPulse() {
		return pulse;
	}
	
	public int getPI() {
		return pI;
	}
}
