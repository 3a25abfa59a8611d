/*
 * A blood glucose record with an integer value. Unlike the extra-bounds variant, its low and high
 * bounds are fixed by the constructor at 20 and 600, and the value is sorted into a ValueState at
 * construction time only.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;

import java.util.Date;
import java.util.List;

/**
 * A data model record class for use to exchange data between library user and 
 * PCLink library API.
 * 
 *
 */
public class BloodGlucoseRecord extends AbstractRecord {
	public Date measureTime;
	public User user;
	public boolean transmitted;
	public int glucoseValue;
	public int codeNo; 
	public BloodGlucoseType type;
	public BloodGlucoseType type2;
	public int ambientValue;
	public double low;
	public double high;
	public ValueState valueState;
	
	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, User user, 
			boolean transmitted, int glucoseValue, int codeNo, BloodGlucoseType type, 
			BloodGlucoseType type2, int ambientValue) {
		super(rawRxCmdList);
		
		this.measureTime = measureTime;
		this.user = user;
		this.transmitted = transmitted;
		this.glucoseValue = glucoseValue;
		this.codeNo = codeNo;
		this.type = type;
		this.type2 = type2;
		this.ambientValue = ambientValue;
		
		// The bounds must be set before the classification below, which compares against them.
		low = 20;
		high = 600;
		
		// 65535 is tested first, so it becomes Invalid instead of High. A value of 20 is Normal
		// and 19 is Low.
		if(glucoseValue == 65535 )
		{
			valueState = ValueState.Invalid;
		}
		else if(glucoseValue < low)
		{
			valueState = ValueState.Low;
		}
		else if(glucoseValue > high)
		{
			valueState = ValueState.High;
		}
		else
		{
			valueState = ValueState.Normal;
		}
	}

	public Date getMeasureTime() {
		return measureTime;
	}
	
	public User getUser() {
		return user;
	}
	
	public boolean isTransmitted() {
		return transmitted;
	}
	
	public int getGlucoseValue() {
		return glucoseValue;
	}
	
	public int getCodeNo() {
		return codeNo;
	}
	
	public BloodGlucoseType getType() {
		return type;
	}
	
	public BloodGlucoseType getType2() {
		return type2;
	}
	
	public int getAmbientValue() {
		return ambientValue;
	}
	
	public double getLow() {
		return low;
	}
	
	public double getHigh() {
		return high;
	}
	
	public ValueState getValueState() {
		return valueState;
	}

	/**
	 * Replacing the value leaves valueState unchanged. Call setValueState if the state must follow
	 * the new value.
	 */
	public void setValue(int glucoseValue)
	{
		this.glucoseValue = glucoseValue;
	}
	
	/**
	 * Returns the same int as getGlucoseValue, widened to double.
	 */
	public double getValue()
	{
		return glucoseValue;
	}
	
	/**
	 * Like setLow, this only stores the bound and does not re-sort the current value.
	 */
	public void setHigh(double high)
	{
		this.high = high;
	}
	
	public void setLow(double low)
	{
		this.low = low;
	}

	public void setValueState(ValueState valueState)
	{
		this.valueState = valueState;
	}
}
