/*
 * A temperature reading holding a measurement time, user, object type, transmitted flag, and
 * object and ambient temperatures. The measurement time can be replaced later, and a start time
 * can be attached after construction.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ObjectType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

public class TemperatureRecord extends AbstractRecord
{
	/**
	 * The constructor never sets this field, so it stays null until setStartTime is called.
	 */
	public Date startTime;
	public Date measureTime;
	public User user;
	public ObjectType objectType;
	public boolean transmitted;
	public double objectTemperatureValue;
	public double ambientTemperatureValue;

	public TemperatureRecord(List<int[]> rawRxCmdList, Date measureTime,
		User user, ObjectType objectType, boolean transmitted,
		double objectTemperatureValue, double ambientTemperatureValue)
	{
		super(rawRxCmdList);
		this.measureTime = measureTime;
		this.user = user;
		this.objectType = objectType;
		this.transmitted = transmitted;
		this.objectTemperatureValue = objectTemperatureValue;
		this.ambientTemperatureValue = ambientTemperatureValue;
	}

	public double getAmbientTemperatureValue()
	{
		return ambientTemperatureValue;
	}

	public Date getMeasureTime()
	{
		return measureTime;
	}

	public double getObjectTemperatureValue()
	{
		return objectTemperatureValue;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public User getUser()
	{
		return user;
	}

	public boolean isTransmitted()
	{
		return transmitted;
	}

	/**
	 * Replaces the time given to the constructor and leaves the other fields unchanged.
	 */
	public void setMeasureTime(Date measureTime)
	{
		this.measureTime = measureTime;
	}
	
	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}
}
