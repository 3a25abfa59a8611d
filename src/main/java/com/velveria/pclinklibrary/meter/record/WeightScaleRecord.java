/*
 * A weight scale reading with body measures, built by one of two constructors that fill different
 * sets of fields. The knv flag records which one was used: the first sets moisture content, muscle
 * ratio, skeleton weight and user, and the second sets stable time, bw, offFat and amr. Fields a
 * constructor does not set keep Java's defaults: 0, 0.0, or null.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;

import java.util.Date;
import java.util.List;

/**
 * A data model record class for use to exchange data between library user and 
 * PCLink library API.
 * 
 *
 */
public class WeightScaleRecord extends AbstractRecord {
	
	public Date measureTime; 
	public int code;
	public GenderType gender;
	public int height;
	public double weight;
	public int age;
	public double bmi;
	public int bmr;
	public double bf;
	public boolean knv;
	public int user;
	public double moistureContent;
	public int stableTime; 
	
	public double muscleRatio;
	public double skeletonWeight;
	public double bw;
	public double offFat;
	public int amr;
	
	/**
	 * mc, mr and sk are stored in moistureContent, muscleRatio and skeletonWeight. This
	 * constructor sets stableTime to 0 and leaves bw, offFat and amr at 0.
	 */
	public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, int code, GenderType gender,
			int height, double weight, int age, double bmi, int bmr, double bf, int user, double mc, double mr , double sk) {
		super(rawRxCmdList);
		this.measureTime = measureTime; 
		this.stableTime = 0;
		this.code = code;
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.age = age;
		this.bmi = bmi;
		this.bmr = bmr;
		this.bf = bf;
		this.user = user;
		this.moistureContent = mc;
		this.muscleRatio = mr;
		this.skeletonWeight = sk;
		this.knv = true;
	}

	/**
	 * This constructor leaves user at 0 and moistureContent at 0.0, since it takes neither.
	 */
	public WeightScaleRecord(List<int[]> rawRxCmdList, int stableTime, Date measureTime, int code, GenderType gender,
			int height, double weight, int age, double bmi, int bmr, double bf, double muscleRatio,
			double skeletonWeight, double bw, double offFat, int amr) {
		super(rawRxCmdList);
		
		this.stableTime = stableTime;
		this.measureTime = measureTime; 
		this.code = code;
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.age = age;
		this.bmi = bmi;
		this.bmr = bmr;
		this.bf = bf;
		this.muscleRatio = muscleRatio;
		this.skeletonWeight = skeletonWeight;
		this.bw = bw;
		this.offFat = offFat;
		this.amr = amr;
		this.knv = false;
	}
	
	public Date getMeasureTime() {
		return measureTime;
	}
	
	public int getCode() {
		return code;
	}
	
	public GenderType getGender() {
		return gender;
	}
	
	public int getHeight() {
		return height;
	}
	
	public double getWeight() {
		return weight;
	}
	
	public int getAge() {
		return age;
	}
	
	public double getBmi() {
		return bmi;
	}
	
	public int getBmr() {
		return bmr;
	}
	
	public double getBf() {
		return bf;
	}
	
	public int getUser() {
		return user;
	}
	
	public double getMoistureContent() {
		return moistureContent;
	}
	
	
	/**
	 * Returns true for records built by the first constructor and false for the second, so callers
	 * can tell which fields were filled.
	 */
	public boolean IsKnv() {
		return knv;
	}
	
	public int getStableTime() {
		return stableTime;
	}
	
	public double getMuscleRatio() {
		return muscleRatio;
	}
	
	public double getSkeletonWeight() {
		return skeletonWeight;
	}
	
	public double getBw() {
		return bw;
	}
	
	public double getOffFat() {
		return offFat;
	}
	
	public int getAmr() {
		return amr;
	}
}
