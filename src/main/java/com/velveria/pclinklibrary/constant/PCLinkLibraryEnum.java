package com.velveria.pclinklibrary.constant;

/**
 * Enums shared by the meter library. Where an enum has getValue(), the value is the byte that the
 * meter protocol (MeterCmdService) puts into or reads from a command frame.
 */
public class PCLinkLibraryEnum {

	/**
	 * User slot of a meter (byte 5 of Tx25/Tx26, byte 2 of Tx2B/Tx52). The order matters:
	 * MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRec_V3 picks values()[userIndex + 1],
	 * so the meter's zero-based user index 0 is User1.
	 */
	public enum User {
		CurrentUser(0x00),
		User1(0x01),
		User2(0x02),
		User3(0x03),
		User4(0x04),
		AllUser(0xFF);

		public final int value;

		User(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * User count reported in byte 5 of the Rx24 reply (0, 2, 4; anything else is one user).
	 * AbstractMeter.checkUserType maps ordinals 0..3 to its cases 1..4, so the order is fixed.
	 */
	public enum MeterUsers {
		SingleUserTypeZero(0x00),
		SingleUserTypeOne(0x01),
		TwoUsers(0x02),
		FourUsers(0x04);

		public final int value;

		MeterUsers(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Marker types (values 0..3 from the top two bits of the glucose flag byte) followed by the
	 * strip types of MeterCmdService.convertToStripType. TD4206 picks the record class by ordinal
	 * (4 HEMATOCRIT, 5 KETONE, 6 HB, 7 UA, 8 CHOL, 9 LACTATE), so the order is fixed.
	 */
	public enum BloodGlucoseType {
		General(0),
		AC(1),
		PC(2),
		QC(3),
		HEMATOCRIT(6),
		KETONE(7),
		HB(11),
		UA(8),
		CHOL(9),
		LACTATE(12);

		public final int value;

		BloodGlucoseType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Classification of a glucose value against the record's low and high bounds. */
	public enum ValueState {
		Invalid,
		Low,
		High,
		Normal
	}

	/** Gender byte of the weight scale frames: 0 female, 1 male, anything else not defined. */
	public enum GenderType {
		Male(0x01),
		Female(0x00),
		NotDefined(0x02);

		public final int value;

		GenderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Measuring site of a thermometer record, from bits 6-7 of byte 4 of the Rx25 reply. */
	public enum ObjectType {
		Body(0x04),
		Ear(0x00),
		ForeHead(0x01);

		public final int value;

		ObjectType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Sub-commands of the Tx22 command (MeterCmdService.createTx22Cmd). */
	public enum CmdType {
		WakeUpMeter,
		ProjectCode,
		GetsSystemClockYear,
		GetsSystemClockMonthAndDay,
		GetsSystemClockHourAndMinute
	}

	/** Kind of a stored record on a combined glucose and blood pressure meter. */
	public enum MeasurementType {
		BG,
		BP
	}

	/**
	 * Irregular heartbeat symbol of a blood pressure record, picked by ordinal in MeterCmdService:
	 * 0 is no symbol; 1 is the IHB flag alone; 2..4 are the flag with symbol bits 1..3 (for the
	 * 3128 parser the IHB bit gives 3). The value is the ordinal, which is what the app uploads.
	 */
	public enum IHB {
		None,
		Detected,
		Symbol1,
		Symbol2,
		Symbol3;

		public int getValue() {
			return ordinal();
		}
	}

	/**
	 * Configuration slot of the ABPM commands Tx2A/Tx3A (byte 2 / byte 5). The code names no
	 * slot, so no constants are defined here; add them with their protocol byte.
	 */
	public enum ABPMWriteType {
		;

		public final int value;

		ABPMWriteType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Meter models, named "TD" + project code (MeterManager.createMeter uses valueOf("TD" + code)
	 * and switches on ordinal() + 1, cases 1..34). Slots whose model is fixed by the meter class
	 * the case creates (or, for TD2599, by MeterManager.createDefaultDeviceModelRecord) carry that
	 * code. For the other slots the code names no model; they are held by names that no project
	 * code can spell (hex digits only), so those meters go to the family fallback of createMeter,
	 * which builds the same class as their case for every slot but 6/7, 12/13, 16/17 (TD4283),
	 * 19/20 (TD3128) and 22 (TD3261).
	 */
	public enum MeterModel {
		TD3223,      // 1  TD3223
		TD32xx_02,   // 2  GeneralBgmAndBpmMeter
		TD3258,      // 3  TD3258
		TD3261,      // 4  TD3261
		TD32xx_05,   // 5  GeneralBgmAndBpmMeter
		TD4xxx_06,   // 6  TD4283 (500 ms receive timeout)
		TD4xxx_07,   // 7  TD4283 (500 ms receive timeout)
		TD4xxx_08,   // 8  GeneralBgmMeter
		TD4xxx_09,   // 9  GeneralBgmMeter
		TD4xxx_10,   // 10 GeneralBgmMeter
		TD4283,      // 11 TD4283
		TD4xxx_12,   // 12 TD4283
		TD4xxx_13,   // 13 TD4283
		TD4xxx_14,   // 14 GeneralBgmMeter
		TD4255,      // 15 TD4255
		TD4xxx_16,   // 16 TD4283
		TD4xxx_17,   // 17 TD4283
		TD3128,      // 18 TD3128
		TD31xx_19,   // 19 TD3128
		TD31xx_20,   // 20 TD3128
		TD3140,      // 21 TD3140 or GeneralBpmMeter_V3
		TD32xx_22,   // 22 TD3261
		TD1xxx_23,   // 23 GeneralIRTMeter
		TD1035,      // 24 TD1035
		TD8002,      // 25 TD8002
		TD8201,      // 26 TD8201
		TD8xxx_27,   // 27 TD8201
		TDxxxx_28,   // 28 no meter
		TD2xxx_29,   // 29 GeneralWeightScaleMeter
		TD2xxx_30,   // 30 GeneralWeightScaleMeter
		TDxxxx_31,   // 31 no meter
		TD2xxx_32,   // 32 GeneralWeightScaleMeter
		TD2599,      // 33 GeneralKNVWeightScaleMeter
		TD2560       // 34 TD2560
	}
}
