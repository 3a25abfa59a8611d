/*
 * A blood pressure reading holding systolic, diastolic, mean and pulse values plus several flags.
 * It has two constructors: one takes every flag from the caller, and the other fixes some flags
 * and takes a separate user number.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.IHB;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * A data model record class for use to exchange data between library user and 
 * PCLink library API.
 * 
 *
 */
public class BloodPressureRecord extends AbstractRecord {
	public Date measureTime;
	public User user;
	/**
	 * The first constructor copies user into this field, while the second takes it as its own
	 * argument.
	 */
	public User userNum;
	public int systolicValue;
	public int diastolicValue;
	public int mapValue;
	public int pulseValue;
	public boolean arrhy;
	public boolean transmitted;
	public boolean avg;
	public boolean eve;
	public IHB     iHB;
	
	/**
	 * The argument order is systolic, pulse, map, diastolic, which differs from the field order,
	 * so callers must pass pulse second.
	 */
	public BloodPressureRecord(List<int[]> rawRxCmdList, Date measureTime, User user, int systolicValue, 
			int pulseValue, int mapValue, int diastolicValue, boolean arrhy, boolean transmitted, boolean avg, boolean eve, IHB iHB) {
		super(rawRxCmdList);
		
		this.measureTime = measureTime;
		this.user = user;
		this.systolicValue = systolicValue;
		this.diastolicValue = diastolicValue;
		this.mapValue = mapValue;
		this.pulseValue = pulseValue;
		this.arrhy = arrhy;
		this.transmitted = transmitted;
		
		this.avg = avg;
		this.eve = eve;
		this.iHB = iHB;
		
		this.userNum = user;
	}
	
	/**
	 * This constructor sets arrhy to true and transmitted and eve to false, whatever the reading;
	 * only avg, iHB and userNum come from the caller.
	 */
	public BloodPressureRecord(List<int[]> rawRxCmdList, Date measureTime, User user, int systolicValue,
			int pulseValue, int mapValue, int diastolicValue, boolean avg, IHB iHB, User userNum) {
		super(rawRxCmdList);
		
		this.measureTime = measureTime;
		this.user = user;
		this.systolicValue = systolicValue;
		this.diastolicValue = diastolicValue;
		this.mapValue = mapValue;
		this.pulseValue = pulseValue;
		this.arrhy = true;
		this.transmitted = false;
		
		this.avg = avg;
		this.eve = false;
		this.iHB = iHB;
		
		this.userNum = userNum;
	}

	public Date getMeasureTime() {
		return measureTime;
	}
	
	public User getUser() {
		return user;
	}
	
	public int getSystolicValue() {
		return systolicValue;
	}
	
	public int getDiastolicValue() {
		return diastolicValue;
	}
	
	public int getMapValue() {
		return mapValue;
	}
	
	public int getPulseValue() {
		return pulseValue;
	}
	
	public boolean isArrhy() {
		return arrhy;
	}
	
	public boolean isTransmitted() {
		return transmitted;
	}
	
	public boolean isAvg() {
		return avg;
	}
	
	public boolean isEve() {
		return eve;
	}
	
	public IHB getIHB() {
		return iHB;
	}
	
	public User getUserNum() {
		return userNum;
	}
}
