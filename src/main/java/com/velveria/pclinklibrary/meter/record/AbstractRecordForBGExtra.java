/*
 * A glucose-style record that carries a double measurement together with caller-supplied low and
 * high bounds. The constructor sorts the measurement into a ValueState once, using those bounds.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;

import java.util.Date;
import java.util.List;

public class AbstractRecordForBGExtra extends AbstractRecord
{
	public Date measureTime;
	public User user;
	public boolean transmitted;
	public double mValue;
	public int codeNo; 
	public BloodGlucoseType type;
	public BloodGlucoseType type2;
	public int ambientValue;
	public double low;
	public double high;
	
	public ValueState valueState;

	public AbstractRecordForBGExtra(List<int[]> rawRxCmdList, Date measureTime, User user,
		boolean transmitted, double mValue, int codeNo, BloodGlucoseType type,
		BloodGlucoseType type2, int ambientValue, double low, double high)
	{
		super(rawRxCmdList);
		this.measureTime = measureTime;
		this.user = user;
		this.transmitted = transmitted;
		this.mValue = mValue;
		this.codeNo = codeNo;
		this.type = type;
		this.type2 = type2;
		this.ambientValue = ambientValue;
		this.low = low;
		this.high = high;
		
		// 65535 is checked first, so it is Invalid rather than High. Both bounds are inclusive for
		// Normal: with low 20 and high 600, a value of 600 is Normal and 601 is High.
		if(mValue == 65535)
		{
			valueState = ValueState.Invalid;
		}
		else if(mValue < low)
		{
			valueState = ValueState.Low;
		}
		else if(mValue > high)
		{
			valueState = ValueState.High;
		}
		else
		{
			valueState = ValueState.Normal;
		}
	}
	public int getAmbientValue()
	{
		return ambientValue;
	}
	public int getCodeNo()
	{
		return codeNo;
	}
	public double getHigh()
	{
		return high;
	}
	public double getLow()
	{
		return low;
	}
	public Date getMeasureTime()
	{
		return measureTime;
	}
	public BloodGlucoseType getType()
	{
		return type;
	}
	public BloodGlucoseType getType2()
	{
		return type2;
	}
	public User getUser()
	{
		return user;
	}
	public ValueState getValueState()
	{
		return valueState;
	}
	public boolean isTransmitted()
	{
		return transmitted;
	}
	/**
	 * Changing either bound does not re-sort the value. valueState keeps its constructor result
	 * until setValueState replaces it.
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
