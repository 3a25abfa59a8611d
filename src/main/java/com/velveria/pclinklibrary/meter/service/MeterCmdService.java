/*
 * Builds command frames for a meter link, checks the meter's response frames, and decodes those
 * responses into record objects. Each frame is an int array holding one byte value per element.
 * The createTx… methods put 0x51 at index 0, the command code at index 1, a payload, and 0xA3,
 * then end with a one-byte sum checksum. The parseRx… methods first pass their responses to
 * validateResponses, which checks the checksums and the echoed command code, and only then read
 * fields, usually through parseMeasureDate. Everything is static and no state is shared.
 * Multi-response parsers expect their arrays in parameter order, because validation pairs each
 * response with the command code in that position.
 */
package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ABPMWriteType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.IHB;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ObjectType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.CheckSumErrException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.record.TeleMedicalProfileRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeterCmdService {

	/**
	 * Adds data[firstDataIndex] through data[lastDataIndex] inclusive and keeps only the low 8
	 * bits of the sum. If firstDataIndex is greater than lastDataIndex the loop does not run and
	 * the result is 0. Example: for the frame 0x51, 0x24, 0, 0, 0, 0, 0xA3 the sum is 81 + 36 +
	 * 163 = 280 (0x118), which masks to 0x18.
	 */
	public static int calculateOneByteCheckSum(int data[], int firstDataIndex,
			int lastDataIndex) {
		int checkSum = 0;

		for (int i = firstDataIndex; i <= lastDataIndex; i++) {
			checkSum = checkSum + data[i];
		}

		return checkSum & 0xff;
	}

	/**
	 * Returns a new array one element longer than cmd, with the checksum of every element of cmd
	 * in the last slot; cmd itself is left unchanged. Most builders below finish through here, so
	 * a 7-element frame goes out as 8 elements. An empty cmd yields the single-element array [0].
	 */
	public static int[] appendOneByteCheckSumToCmd(int[] cmd) {
		int checkSum = calculateOneByteCheckSum(cmd, 0, cmd.length - 1 - 0);

		int[] newCmd = new int[cmd.length + 1];
		System.arraycopy(cmd, 0, newCmd, 0, cmd.length);
		newCmd[newCmd.length - 1] = checkSum;

		return newCmd;
	}

	/**
	 * Formats each int with Integer.toHexString, with no zero-padding, so 0x05 prints as "5" and a
	 * negative int prints as eight hex digits. Elements are separated by ", " and wrapped in
	 * square brackets; validateResponses uses this text in its error message.
	 */
	public static String convertToHexString(int[] cmd) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("[");

		for (int i = 0; i < cmd.length; i++) {
			if (i != cmd.length - 1) {
				buffer.append(Integer.toHexString(cmd[i]) + ", ");
			} else {
				buffer.append(Integer.toHexString(cmd[i]));
			}
		}

		buffer.append("]");

		return buffer.toString();
	}
	
	/**
	 * Unlike the int[] overload, pads every byte to two hex digits with %02x. A negative byte
	 * prints as its unsigned value, so (byte) 0xA3 shows as "a3".
	 */
	public static String convertToHexString(byte[] cmd) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("[");

		for (int i = 0; i < cmd.length; i++) {
			if (i != cmd.length - 1) {
				buffer.append(String.format("%02x%s", cmd[i], ", "));
			} else {
				buffer.append(String.format("%02x", cmd[i]));
			}
		}

		buffer.append("]");

		return buffer.toString();
	}
	
	/**
	 * Decimal rendering through Arrays.toString, for example "[81, 36, 0]".
	 */
	public static String convertToDecString(int[] cmd) {
		return Arrays.toString(cmd);
	}

	/**
	 * Maps the 4-bit strip code taken from bits 2–5 of a glucose type byte to a strip kind. Codes
	 * 6, 7, 8, 9, 11 and 12 select a specific strip. Every other value, including 0, gives
	 * BloodGlucoseType.General, and the record parsers treat General as a plain glucose reading.
	 */
	public static BloodGlucoseType convertToStripType(int bloodGlucoseType) {
		BloodGlucoseType stripType = BloodGlucoseType.General;

		switch (bloodGlucoseType) {
		case 11:
			stripType = BloodGlucoseType.HB;
			break;
		case 6:
			stripType = BloodGlucoseType.HEMATOCRIT;
			break;
		case 8:
			stripType = BloodGlucoseType.UA;
			break;
		case 7:
			stripType = BloodGlucoseType.KETONE;
			break;
		case 9:
			stripType = BloodGlucoseType.CHOL;
			break;
		case 12:
			stripType = BloodGlucoseType.LACTATE;
			break;

		default:
			break;
		}

		return stripType;
	}

	/**
	 * Fixed 0x21 request with 0x04 in payload byte 4. parseRx21Cmd and parseRx21Cmds expect a
	 * response whose byte 1 is 0x21.
	 */
	public static int[] createTx21Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x21; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x04;
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text

		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * Same command as createTx21Cmd, but payload bytes 2–5 are left at Java's default 0. The frame
	 * therefore differs from createTx21Cmd only in byte 4 and in the checksum.
	 */
	public static int[] createTx21Cmds() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x21; // Command

		bytes[6] = 0xA3; // End of Text

		return appendOneByteCheckSumToCmd(bytes);
	}

	/**
	 * Chooses payload byte 2 by comparing cmdType against the constants with ==. WakeUpMeter, any
	 * type not listed and a null cmdType give 0x00. ProjectCode and GetsSystemClockYear both give
	 * 0x02, GetsSystemClockMonthAndDay gives 0x04 and GetsSystemClockHourAndMinute gives 0x06.
	 * Every branch returns a checksummed frame of 8 elements.
	 */
	public static int[] createTx22Cmd(CmdType cmdType) {
		int bytes[] = null;

		if (cmdType == CmdType.WakeUpMeter) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x00; // Reserve
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else if (cmdType == CmdType.ProjectCode) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x02;
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else if (cmdType == CmdType.GetsSystemClockYear) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x02;
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else if (cmdType == CmdType.GetsSystemClockMonthAndDay) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x04;
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else if (cmdType == CmdType.GetsSystemClockHourAndMinute) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x06;
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x22; // Command
			bytes[2] = 0x00; // Reserve
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		}

		return bytes;
	}

	/**
	 * Request with an empty payload. parseRx23Cmd expects the reply's byte 1 to be 0x23 and
	 * decodes its bytes 2–5 as a packed date and time.
	 */
	public static int[] createTx23Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x23; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Request with an empty payload. parseRx24Cmd reads the product code, revision and user count
	 * from the matching 0x24 reply.
	 */
	public static int[] createTx24Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x24; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * checkDataIndex throws a RuntimeException unless the index is between 0 and 65535. The index
	 * is then split little-endian into payload bytes 2 and 3, and the user code goes in byte 5.
	 * Example: index 300 gives byte 2 = 44 (0x2C) and byte 3 = 0x01.
	 */
	public static int[] createTx25Cmd(int index, User user) {
		checkDataIndex(index);

		int lowByteOfDataIndex = getLowByte(index);
		int highByteOfDataIndex = getHighByte(index);

		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x25; // Command
		bytes[2] = lowByteOfDataIndex;
		bytes[3] = highByteOfDataIndex;
		bytes[4] = 0x00; // Reserve
		bytes[5] = user.getValue();
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Same layout as createTx25Cmd with command 0x26. The record parsers that combine 0x25 and
	 * 0x26 replies take the time and flags from the 0x25 reply and the values from the 0x26 reply.
	 */
	public static int[] createTx26Cmd(int index, User user) {
		checkDataIndex(index);

		int lowByteOfDataIndex = getLowByte(index);
		int highByteOfDataIndex = getHighByte(index);

		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x26; // Command
		bytes[2] = lowByteOfDataIndex;
		bytes[3] = highByteOfDataIndex;
		bytes[4] = 0x00; // Reserve
		bytes[5] = user.getValue();
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Request with an empty payload. parseRx27CmdAndRx28Cmd combines the 0x27 reply with the 0x28
	 * reply built by the next method into one serial number.
	 */
	public static int[] createTx27Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x27; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	public static int[] createTx28Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x28; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Plain 0x29 request. createSpO2MeterTx29Cmd sends the same command code with 0x03 in byte 5.
	 * parseRx29Cmd decodes the reply's bytes 2–3 as a date and bytes 4–5 as version numbers.
	 */
	public static int[] createTx29Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x29; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Puts the user code in payload byte 2, unlike createTx25Cmd, which puts it in byte 5.
	 * parseRx2BCmd decodes the matching 0x2B reply into a storage count and a newest index.
	 */
	public static int[] createTx2BCmd(User user) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x2B; // Command
		bytes[2] = user.getValue();
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Request with an empty payload; no parser in this class checks for command 0x2E.
	 */
	public static int[] createTx2ECmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x2E; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Writes the ABPMWriteType code into payload byte 2. parseRx2aCmd only checks that the reply
	 * validates and echoes 0x2A.
	 */
	public static int[] createTx2aCmd(ABPMWriteType abpmWriteType) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x2A; // Command
		bytes[2] = abpmWriteType.getValue();
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Copies payload bytes 2–5 from cmd into a new 0x31 frame and recomputes the checksum. cmd
	 * must have at least 6 elements, and its bytes 0, 1 and 6 are not used. createBPAlwaysOnCmd
	 * builds a 0x31 frame with a fixed payload instead.
	 */
	public static int[] createTx31Cmd(int[] cmd) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x31; // Command
		bytes[2] = cmd[2];
		bytes[3] = cmd[3];
		bytes[4] = cmd[4];
		bytes[5] = cmd[5];

		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Uses Calendar.getInstance(), so the fields come from the default time zone. The year is sent
	 * as an offset from 2000, and the month is made 1-based because Calendar.MONTH is zero-based.
	 * The frame has eight elements and the checksum is written in place rather than appended.
	 */
	public static int[] createTx33Cmd(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		int bytes[] = new int[8];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x33; // Command
		// Packs the date the same way parseMeasureDate unpacks replies 0x23 and 0x25. Day goes in
		// bits 0–4 of byte 2 and the low 3 bits of the month in bits 5–7. Byte 3 holds the year
		// offset shifted left by one, with the month's bit 3 in bit 0. Example: month 12, day 5,
		// year 2000 + 24 gives byte 2 = 5 + (4 << 5) = 133 (0x85) and byte 3 = 48 + 1 = 49.
		bytes[2] = day + ((month & 0x07) << 5);
		bytes[3] = year * 2 + (month >> 3);
		bytes[4] = minute;
		bytes[5] = hour;
		bytes[6] = 0xA3; // End of Text
		// Sums elements 0–6, that is every element up to and including 0xA3, into the last slot;
		// using appendOneByteCheckSumToCmd here would add a ninth element.
		bytes[7] = calculateOneByteCheckSum(bytes, 0, bytes.length - 2);

		return bytes;
	}

	/**
	 * Sends the caller's mode in payload byte 2 as given, with no range check. createTx3aCmd uses
	 * the same 0x3A command code but fills all four payload bytes.
	 */
	public static int[] createTx3ACmd(int mode) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x3A; // Command
		bytes[2] = mode;
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Fills bytes 2–5 with the timeout, the diastolic limit, the systolic limit and the status
	 * code, in that order. The ints are stored as given, so each must already fit in a byte;
	 * otherwise the checksum, which keeps only 8 bits, no longer matches a byte-wise sum.
	 */
	public static int[] createTx3aCmd(int timeoutSeconds,
			int upperLimitOfPersonalDiastolicBP,
			int upperLimitOfPersonalSystolicBP,
			ABPMWriteType upperLimitSettingStatus) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x3A; // Command
		bytes[2] = timeoutSeconds;
		bytes[3] = upperLimitOfPersonalDiastolicBP;
		bytes[4] = upperLimitOfPersonalSystolicBP;
		bytes[5] = upperLimitSettingStatus.getValue();
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Both branches put numberOfData in byte 2. Burst mode differs only in bytes 4 and 5.
	 */
	public static int[] createTx41Cmd(int numberOfData, boolean isBurstMode) {
		int bytes[] = null;

		if (isBurstMode == false) {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x41; // Command
			bytes[2] = numberOfData;
			bytes[3] = 0x00; // Reserve
			bytes[4] = 0x00; // Reserve
			bytes[5] = 0x00; // Reserve
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		} else {
			bytes = new int[7];
			bytes[0] = 0x51; // Start of Header
			bytes[1] = 0x41; // Command
			bytes[2] = numberOfData;
			bytes[3] = 0x00; // Reserve
			// Burst mode sets payload bytes 4 and 5 to 0xFF; in normal mode they stay 0.
			bytes[4] = 0xFF;
			bytes[5] = 0xFF;
			bytes[6] = 0xA3; // End of Text
			bytes = appendOneByteCheckSumToCmd(bytes);
		}

		return bytes;
	}

	/**
	 * Puts the four arguments into payload bytes 2–5 as given, so each should be in the range
	 * 0–255.
	 */
	public static int[] createTx43Cmd(int direction, int time,
			int populationStart, int populationEnd) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x43; // Command
		bytes[2] = direction;
		bytes[3] = time;
		bytes[4] = populationStart;
		bytes[5] = populationEnd;
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Request with an empty payload. parseRx46Cmds only checks the echoed 0x46.
	 */
	public static int[] createTx46Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x46; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * The two population values go in payload bytes 2 and 3; parseRx47Cmds checks the reply.
	 */
	public static int[] createTx47Cmd(int populationStart, int populationEnd) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x47; // Command
		bytes[2] = populationStart;
		bytes[3] = populationEnd;
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Same payload shape as createTx21Cmd (0x04 in byte 4). parseRx49Cmd decodes an SpO2 value and
	 * a pulse value from the 0x49 reply.
	 */
	public static int[] createTx49Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x49; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x04;
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * The no-argument 0x50 request sets byte 4 to 0x04 and leaves byte 2 at 0.
	 */
	public static int[] createTx50Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x50; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x04;
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * This overload puts start in byte 2 and leaves byte 4 at 0, so its payload is not the one
	 * built by the no-argument form.
	 */
	public static int[] createTx50Cmd(int start) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x50; // Command
		bytes[2] = start;
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00;
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Payload is all zero. The overload below puts a user code in byte 2. parseRx52Cmd checks the
	 * reply.
	 */
	public static int[] createTx52Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x52; // Command
		bytes[2] = 0x00;
		bytes[3] = 0x00;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}
	
	public static int[] createTx52Cmd(User user) {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x52; // Command
		bytes[2] = user.getValue();
		bytes[3] = 0x00;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Request with an empty payload; no parser in this class checks for command 0x54.
	 */
	public static int[] createTx54Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x54; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * parseRx61Cmd reads SpO2, pulse rate and pulse value straight from bytes 2–4 of its reply.
	 */
	public static int[] createTx61Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x61; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Fixed payload written as two little-endian pairs, 0x1234 in bytes 2–3 and 0x5678 in bytes
	 * 4–5. parseRx70Cmds checks the reply.
	 */
	public static int[] createTx70Cmds() {
		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x70; // Command
		bytes[2] = 0x34;
		bytes[3] = 0x12;
		bytes[4] = 0x78;
		bytes[5] = 0x56;
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Shorter frame: 0x02 sits in byte 2 and the little-endian index in bytes 3–4, so the result
	 * has 6 + 1 = 7 elements. parseRx71CmdToWeightScaleRec decodes the reply.
	 */
	public static int[] createTx71Cmd(int index) {
		checkDataIndex(index);

		int lowByteOfDataIndex = getLowByte(index);
		int highByteOfDataIndex = getHighByte(index);

		int bytes[] = new int[6];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x71; // Command
		bytes[2] = 0x02;
		bytes[3] = lowByteOfDataIndex;
		bytes[4] = highByteOfDataIndex;
		bytes[5] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Builds an 11-element frame plus an appended checksum. Byte 2 holds 0x07, which matches the
	 * seven parameter bytes in positions 3–9. Height is sent unconverted. The two reserve bytes
	 * stay 0.
	 */
	public static int[] createTx72Cmd(int maxUserNumber,
			GenderType genderType, int height, int upperBodyParameter,
			int lowerBodyParameter) {

		int tenCm = 10;

		// The rounded value is not used in the command
		Math.round(height * 0.39 * tenCm);
		int reserveCm00 = 0;
		int reserveCm01 = 0;

		int bytes[] = new int[11];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x72; // Command
		bytes[2] = 0x07;
		bytes[3] = maxUserNumber;
		bytes[4] = genderType.getValue();
		bytes[5] = height;
		bytes[6] = reserveCm00;
		bytes[7] = reserveCm01;
		bytes[8] = upperBodyParameter;
		bytes[9] = lowerBodyParameter;
		bytes[10] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Any mode outside 0–2 is replaced by 0 before it is written to byte 4. For example, mode 5
	 * sends 0 and mode 2 sends 2.
	 */
	public static int[] createTx74Cmd(int mode) {
		if (mode < 0 || mode > 2) {
			mode = 0;
		}

		int bytes[] = new int[7];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x74; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = mode;
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * Same shape as createTx71Cmd with command 0x77. parseRx77CmdToWeightScaleRec also reads the
	 * visceral fat, calorie and age fields that only a 0x77 reply carries.
	 */
	public static int[] createTx77Cmd(int index) {
		checkDataIndex(index);

		int lowByteOfDataIndex = getLowByte(index);
		int highByteOfDataIndex = getHighByte(index);

		int bytes[] = new int[6];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x77; // Command
		bytes[2] = 0x02;
		bytes[3] = lowByteOfDataIndex;
		bytes[4] = highByteOfDataIndex;
		bytes[5] = 0xA3; // End of Text
		bytes = appendOneByteCheckSumToCmd(bytes);

		return bytes;
	}

	/**
	 * A 22-element frame, with index low and high bytes in 2–3, the type code in 6, the user code
	 * in 7 and zeros through byte 19. 0xA3 goes at index 20 and the checksum at index 21.
	 */
	public static int[] createTx84Cmd(int index, BloodGlucoseType type,
			User user) {
		checkDataIndex(index);

		int lowByteOfDataIndex = getLowByte(index);
		int highByteOfDataIndex = getHighByte(index);

		int bytes[] = new int[22];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x84; // Command
		bytes[2] = lowByteOfDataIndex;
		bytes[3] = highByteOfDataIndex;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = type.getValue();
		bytes[7] = user.getValue();
		bytes[8] = 0x00;
		bytes[9] = 0x00;
		bytes[10] = 0x00;
		bytes[11] = 0x00;
		bytes[12] = 0x00;
		bytes[13] = 0x00;
		bytes[14] = 0x00;
		bytes[15] = 0x00;
		bytes[16] = 0x00;
		bytes[17] = 0x00;
		bytes[18] = 0x00;
		bytes[19] = 0x00;
		bytes[20] = 0xA3; // End of Text
		// The checksum covers elements 0–20 and is written into the array's last slot, so the
		// frame length stays 22.
		bytes[21] = calculateOneByteCheckSum(bytes, 0, bytes.length - 2);

		return bytes;
	}

	/**
	 * Same 22-element shape as createTx84Cmd with every payload byte zero. parseRx86Cmd checks the
	 * reply with both checksums.
	 */
	public static int[] createTx86Cmd() {
		int bytes[] = new int[22];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x86; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = 0x00; // Reserve
		bytes[5] = 0x00; // Reserve
		bytes[6] = 0x00; // Reserve
		bytes[7] = 0x00; // Reserve
		bytes[8] = 0x00; // Reserve
		bytes[9] = 0x00; // Reserve
		bytes[10] = 0x00; // Reserve
		bytes[11] = 0x00; // Reserve
		bytes[12] = 0x00; // Reserve
		bytes[13] = 0x00; // Reserve
		bytes[14] = 0x00; // Reserve
		bytes[15] = 0x00; // Reserve
		bytes[16] = 0x00; // Reserve
		bytes[17] = 0x00; // Reserve
		bytes[18] = 0x00; // Reserve
		bytes[19] = 0x00; // Reserve
		bytes[20] = 0xA3;
		bytes[21] = calculateOneByteCheckSum(bytes, 0, bytes.length - 2);

		return bytes;
	}

	/**
	 * Accepts at most 16 characters and throws a RuntimeException for longer input. A null string
	 * throws from length().
	 */
	public static int[] createTx87Cmd(String serialNumberString) {
		if (serialNumberString.length() > 16) {
			throw new RuntimeException(
					"Serial number length must be less the 16 chars.");
		}

		// The string is reversed, so its last character goes into byte 4. Example: "AB" becomes
		// "BA", so byte 4 = 0x42, byte 5 = 0x41, and bytes 6–19 stay 0.
		serialNumberString = new StringBuilder(serialNumberString).reverse()
				.toString();

		// A fixed 16-slot buffer lets shorter serial numbers zero-fill the slots they do not
		// reach.
		int[] sns = new int[16];

		for (int i = 0; i < serialNumberString.length(); i++) {
			sns[i] = serialNumberString.charAt(i);
		}

		int bytes[] = new int[22];
		bytes[0] = 0x51; // Start of Header
		bytes[1] = 0x87; // Command
		bytes[2] = 0x00; // Reserve
		bytes[3] = 0x00; // Reserve
		bytes[4] = sns[0]; // SN1
		bytes[5] = sns[1]; // SN2
		bytes[6] = sns[2]; // SN3
		bytes[7] = sns[3]; // SN4
		bytes[8] = sns[4]; // SN5
		bytes[9] = sns[5]; // SN6
		bytes[10] = sns[6]; // SN7
		bytes[11] = sns[7]; // SN8
		bytes[12] = sns[8]; // SN9
		bytes[13] = sns[9]; // SN10
		bytes[14] = sns[10]; // SN11
		bytes[15] = sns[11]; // SN12
		bytes[16] = sns[12]; // SN13
		bytes[17] = sns[13]; // SN14
		bytes[18] = sns[14]; // SN15
		bytes[19] = sns[15]; // SN16
		bytes[20] = 0xA3;
		bytes[21] = calculateOneByteCheckSum(bytes, 0, bytes.length - 2);

		return bytes;
	}

	/**
	 * Fixed 0xBA request with an empty payload, checked by parseRxBACmd.
	 */
	public static int[] createTxBACmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0xBA;
		bytes[2] = 0x00;
		bytes[3] = 0x00;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = 0xA3;

		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * Fixed 0xBD request with payload 0x40, 0x31 in bytes 2–3, checked by parseRxBDCmds.
	 */
	public static int[] createTxBDCmds() {
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0xBD;
		bytes[2] = 0x40;
		bytes[3] = 0x31;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = 0xA3;

		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * A 0x31 frame with a fixed payload in bytes 2–3, built directly rather than through
	 * createTx31Cmd. parseRx31Cmds checks the reply.
	 */
	public static int[] createBPAlwaysOnCmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0x31;
		bytes[2] = 0x98;
		bytes[3] = 0x5F;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = 0xA3;

		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * The 0x29 command with 0x03 in byte 5, where createTx29Cmd leaves byte 5 at 0.
	 */
	public static int[] createSpO2MeterTx29Cmd() {
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0x29;
		bytes[2] = 0x00;
		bytes[3] = 0x00;
		bytes[4] = 0x00;
		bytes[5] = 0x03;
		bytes[6] = 0xA3;

		return appendOneByteCheckSumToCmd(bytes);
	}

	/**
	 * Returns data >> 8 only when data exceeds 0xFF and returns 0 otherwise. Callers check the
	 * index with checkDataIndex first, so the result fits in a byte. Example: 300 gives 1.
	 */
	public static int getHighByte(int data) {
		int highByte = 0x00;

		if (data > 0xFF) {
			highByte = data >> 8;
		}

		return highByte;
	}

	/**
	 * Returns data unchanged when it is 0xFF or less and masks it to 8 bits when it is larger.
	 * Example: 300 gives 44; together with getHighByte, 1 × 256 + 44 = 300.
	 */
	public static int getLowByte(int data) {
		int lowByte = data;

		if (data > 0xFF) {
			lowByte = data & 0xFF;
		}

		return lowByte;
	}

	/**
	 * Chooses the date layout from the command code in responseBuffer[1]. 0x23 and 0x25 use a
	 * packed layout, 0x71 and 0x77 store one field per byte, 0x84 packs the date further along,
	 * and 0x29 carries a date only. For any other code the fields stay 0, and the lenient default
	 * Calendar normalizes day 0 of month 0 instead of throwing. Seconds and milliseconds are
	 * always cleared.
	 */
	public static Date parseMeasureDate(int[] responseBuffer) {
		int measureYear = 0;
		int measureMonth = 0;
		int measureDay = 0;
		int measureHour = 0;
		int measureMinute = 0;

		switch (responseBuffer[1]) {
		case 0x23:
		case 0x25:
			// Packed layout, the inverse of createTx33Cmd. Example: byte 2 = 0x85 and byte 3 =
			// 0x31 give day 0x85 & 0x1F = 5, month 4 + ((0x31 & 1) << 3) = 12 and year 2000 +
			// (0x31 >> 1) = 2000 + 24. Hour keeps 5 bits of byte 5 and minute 6 bits of byte 4.
			// That leaves the top bits of bytes 4 and 5 free for the flags the record parsers
			// read.
			measureYear = 2000 + (responseBuffer[3] >> 1);
			measureMonth = (responseBuffer[2] >> 5)
					+ ((responseBuffer[3] & 0x01) << 3);
			measureDay = responseBuffer[2] & 0x1F;
			measureHour = responseBuffer[5] & 0x1F;
			measureMinute = responseBuffer[4] & 0x3F;
			break;
		case 0x71:
		case 0x77:
			// In weight scale replies each field has its own byte in 4–8, and the year is an
			// offset from 2000.
			measureYear = responseBuffer[4] + 2000;
			measureMonth = responseBuffer[5];
			measureDay = responseBuffer[6];
			measureHour = responseBuffer[7];
			measureMinute = responseBuffer[8];
			break;
		case 0x84:
			// 0x84 replies shift the packed date two bytes to the right. The year comes from bits
			// 1–4 of byte 5 only, so it covers offsets 0–15. Byte 5's bits 5–6 and the top bits of
			// bytes 6 and 7 stay free for flags.
			measureDay = responseBuffer[4] & 0x1f;
			measureMonth = (responseBuffer[4] >> 5)
					+ ((responseBuffer[5] & 0x01) << 3);
			measureYear = ((responseBuffer[5] & 0x1e) >> 1) + 2000;
			measureMinute = (responseBuffer[6] & 0x3f);
			measureHour = (responseBuffer[7] & 0x1f);
			break;
		case 0x29:
			// 0x29 replies carry only a date, so hour and minute stay 0.
			measureYear = 2000 + (responseBuffer[3] >> 1);
			measureMonth = (responseBuffer[2] >> 5)
					+ ((responseBuffer[3] & 0x01) << 3);
			measureDay = responseBuffer[2] & 0x1F;
			break;
		default:
			break;
		}

		// Calendar.getInstance() starts from the current moment in the default zone. Every field
		// from year to millisecond is then overwritten, so nothing of the current time remains.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, measureYear);
		calendar.set(Calendar.MONTH, measureMonth - 1);
		calendar.set(Calendar.DAY_OF_MONTH, measureDay);
		calendar.set(Calendar.HOUR_OF_DAY, measureHour);
		calendar.set(Calendar.MINUTE, measureMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Allows 0 through 65535, the range that fits the two index bytes of the 0x25, 0x26, 0x71,
	 * 0x77 and 0x84 frames.
	 */
	public static void checkDataIndex(int index) {
		if (index > 0xFFFF || index < 0) {
			throw new RuntimeException("Data index must between 0 and 65535.");
		}
	}

	/**
	 * Reads a 0x71 or 0x77 reply. Multi-byte fields here are big-endian, high byte first, unlike
	 * the little-endian fields in the other parsers. Most values are scaled by 0.1. Visceral fat,
	 * daily calorie and age are read only when byte 1 is 0x77 and stay 0 for 0x71. The array must
	 * reach index 30, or index 36 for 0x77.
	 */
	public static WeightScaleRecord parseWeightScaleRecord(
			List<int[]> responses, int[] response) {
		Date measureTime = parseMeasureDate(response);

		int memory = response[3];
		int weightUnit = response[9];

		GenderType genderType = GenderType.NotDefined;

		// Gender byte 0 maps to Female and 1 to Male; any other value leaves NotDefined.
		switch (response[10]) {
		case 0x00:
			genderType = GenderType.Female;
			break;
		case 0x01:
			genderType = GenderType.Male;
			break;

		default:
			break;
		}

		int height = response[11];
		// Example: byte 16 = 0x02 and byte 17 = 0x9E give (2 << 8) + 158 = 670, so the weight is
		// 67.0.
		double weight = ((response[16] << 8) + response[17])
				* 0.1;
		double bmi = ((response[20] << 8) + response[21])
				* 0.1;
		int bodyImpedance = (response[22] << 8) + response[23];
		double fatPercentage = ((response[24] << 8) + response[25])
				* 0.1;
		double waterPercentage = ((response[26] << 8) + response[27])
				* 0.1;
		double musclePercentage = response[28]
				* 0.1;
		double bonePercentage = ((response[29] << 8) + response[30])
				* 0.1;

		double visceralFatPercentage = 0;
		int dailyCalorie = 0;
		int age = 0;

		// Only 0x77 replies are read at bytes 32–36. A 0x71 reply keeps the zero defaults, so its
		// arrays can stop at index 30.
		if (response[1] == 0x77) {
			visceralFatPercentage = response[32]
					* 0.1;
			dailyCalorie = (response[34] << 8) + response[35];
			age = response[36];
		}

		genderType.toString();

		return new WeightScaleRecord(responses, memory, measureTime,
				weightUnit, genderType, height, weight, age, bmi,
				bodyImpedance, fatPercentage, waterPercentage,
				musclePercentage, bonePercentage, visceralFatPercentage,
				dailyCalorie);
	}

	/**
	 * For each response, in order, checks the trailing one-byte checksum, then the two-byte
	 * checksum in bytes 2–3 if isDoTwoByteCheckSum is set, then the echoed command code. The first
	 * failure throws, so later responses are not examined. commands must have at least as many
	 * entries as responses, or get(i) throws IndexOutOfBoundsException. An empty responses list
	 * passes.
	 */
	public static void validateResponses(List<int[]> responses,
			List<Integer> commands, boolean isDoTwoByteCheckSum) {
		for (int i = 0; i < responses.size(); i++) {
			if (isDoLastByteCheckSumSuccess(responses.get(i)) == false) {
				throw new CheckSumErrException();
			}

			if (isDoTwoByteCheckSum) {
				if (isDoTwoByteCheckSumSuccess(responses.get(i)) == false) {
					throw new CheckSumErrException();
				}
			}

			// Compares byte 1 of the response with the expected code at the same position, so
			// callers must list commands in the same order as the responses.
			if (responses.get(i)[1] != commands.get(i)) {
				throw new MeterCmdWrongException(String.format(
						"%s content incorrect.",
						convertToHexString(responses.get(i))));
			}
		}
	}

	/**
	 * Takes five 0x16 replies, each checked with both checksums and each needing at least 132
	 * elements. The first reply holds five fixed-width text fields. The other four each hold one
	 * 128-character field in bytes 4–131. Each int is cast to a char with no trimming, so any
	 * padding bytes stay in the strings.
	 */
	public static TeleMedicalProfileRecord parseRx16Cmd(int[] rx16Res1,
			int[] rx16Res2, int[] rx16Res3, int[] rx16Res4, int[] rx16Res5) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx16Res1);
		responses.add(rx16Res2);
		responses.add(rx16Res3);
		responses.add(rx16Res4);
		responses.add(rx16Res5);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x16);
		commands.add(0x16);
		commands.add(0x16);
		commands.add(0x16);
		commands.add(0x16);

		validateResponses(responses, commands, true);

		StringBuffer gatewayType = new StringBuffer();
		// Field widths in the first reply are 16, 32, 16, 32 and 32 characters, filling bytes 4
		// through 131 without gaps or overlaps.
		for (int i = 4; i < 20; i++) {
			gatewayType.append((char) rx16Res1[i]);
		}

		StringBuffer gatewayId = new StringBuffer();
		for (int i = 20; i < 52; i++) {
			gatewayId.append((char) rx16Res1[i]);
		}

		StringBuffer deviceType = new StringBuffer();
		for (int i = 52; i < 68; i++) {
			deviceType.append((char) rx16Res1[i]);
		}

		StringBuffer deviceId = new StringBuffer();
		for (int i = 68; i < 100; i++) {
			deviceId.append((char) rx16Res1[i]);
		}

		StringBuffer apn = new StringBuffer();
		for (int i = 100; i < 132; i++) {
			apn.append((char) rx16Res1[i]);
		}

		StringBuffer dataPostAddress = new StringBuffer();
		// Replies 2–5 share the same layout, each holding one 128-character field at bytes 4–131.
		for (int i = 4; i < 132; i++) {
			dataPostAddress.append((char) rx16Res2[i]);
		}

		StringBuffer timePostAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			timePostAddress.append((char) rx16Res3[i]);
		}

		StringBuffer dataGetsAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			dataGetsAddress.append((char) rx16Res4[i]);
		}

		StringBuffer timeGetsAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			timeGetsAddress.append((char) rx16Res5[i]);
		}

		return new TeleMedicalProfileRecord(responses, gatewayType.toString(),
				gatewayId.toString(), deviceType.toString(),
				deviceId.toString(), apn.toString(),
				dataPostAddress.toString(), timePostAddress.toString(),
				dataGetsAddress.toString(), timeGetsAddress.toString());
	}

	/**
	 * Checks only the one-byte checksum and the echoed 0x71 before decoding, so the extended 0x77
	 * fields stay 0.
	 */
	public static WeightScaleRecord parseRx71CmdToWeightScaleRec(
			int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x71);

		validateResponses(responses, commands, false);

		return parseWeightScaleRecord(responses, responseBuffer);
	}

	/**
	 * Same checks for 0x77. parseWeightScaleRecord then also reads the 0x77-only fields at bytes
	 * 32–36.
	 */
	public static WeightScaleRecord parseRx77CmdToWeightScaleRec(
			int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x77);

		validateResponses(responses, commands, false);

		return parseWeightScaleRecord(responses, responseBuffer);
	}

	/**
	 * Returns true when the reply validates. Any failure comes as a CheckSumErrException or
	 * MeterCmdWrongException rather than false. The boolean parse methods below work the same way.
	 */
	public static boolean parseRx52Cmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x52);
		validateResponses(responses, commands, false);

		return true;
	}
	
	/**
	 * Validation-only check for the 0xBA reply.
	 */
	public static boolean parseRxBACmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0xBA);
		validateResponses(responses, commands, false);

		return true;
	}
	
	/**
	 * Validation-only check for the 0xBD reply.
	 */
	public static boolean parseRxBDCmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0xBD);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * One-reply 0x22 decode. The product code joins byte 5 and then byte 4 in hex without
	 * zero-padding: 0x32 and 0x61 give "3261", but a byte of 0x05 adds only "5". The revision is
	 * empty and the user count is fixed at SingleUserTypeOne. The three-array overload further
	 * down decodes 0x22 replies into a clock instead.
	 */
	public static DeviceModelRecord parseRx22Cmd(int[] rx22Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx22Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x22);

		validateResponses(responses, commands, false);

		String productCode = Integer.toHexString(rx22Res[5])
				+ Integer.toHexString(rx22Res[4]);

		String revisionNo = "";

		MeterUsers meterUsers = MeterUsers.SingleUserTypeOne;

		meterUsers.getValue();

		return new DeviceModelRecord(responses, productCode, revisionNo,
				meterUsers);
	}

	/**
	 * Validation-only check for a 0x22 reply.
	 */
	public static boolean parseRx22Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x22);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Unlike parseRx22Cmd, pads both bytes to two uppercase hex digits, so bytes 3 = 0x32 and 2 =
	 * 0x05 give "3205".
	 */
	public static DeviceModelRecord parseRx24Cmd(int[] rx24Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx24Res);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x24);
		validateResponses(responses, commands, false);

		String productCode = String.format("%02X%02X", rx24Res[3], rx24Res[2]);

		// Byte 4 is turned into a letter by adding 64: 1 gives 'A' and 2 gives 'B'.
		String revisionNo = "" + (char) (rx24Res[4] + 64);

		MeterUsers meterUsers = MeterUsers.SingleUserTypeOne;

		// Byte 5 value 0 maps to SingleUserTypeZero, 2 to TwoUsers and 4 to FourUsers. Any other
		// value keeps SingleUserTypeOne.
		switch (rx24Res[5]) {
		case 0x00:
			meterUsers = MeterUsers.SingleUserTypeZero;
			break;
		case 0x02:
			meterUsers = MeterUsers.TwoUsers;
			break;
		case 0x04:
			meterUsers = MeterUsers.FourUsers;
			break;
		default:
			break;
		}

		meterUsers.getValue();

		return new DeviceModelRecord(responses, productCode, revisionNo,
				meterUsers);
	}

	/**
	 * Validation-only check for a 0x25 reply.
	 */
	public static boolean parseRx25Cmd(int[] rx25Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x25);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x31 reply.
	 */
	public static boolean parseRx31Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x31);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x2A reply.
	 */
	public static boolean parseRx2aCmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x2A);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * The 0x25 reply supplies the time, object type and calibration flag, and the 0x26 reply
	 * supplies two little-endian values scaled by 0.1. Both replies are validated, with the
	 * one-byte checksum only.
	 */
	public static TemperatureRecord parseRx25CmdAndRx26CmdToTemperatureRec(
			User user, int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x25);
		commands.add(0x26);

		validateResponses(responses, commands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		ObjectType objectType = ObjectType.Ear;

		// The top two bits of byte 4 sit above the minute field; value 1 selects ForeHead, and
		// every other value leaves Ear.
		switch (rx25Res[4] >> 6) {
		case 0x01:
			objectType = ObjectType.ForeHead;
			break;
		case 0x04:
			objectType = ObjectType.Body;
			break;
		default:
			break;
		}

		boolean isCalibrated = false;

		// Bit 6 of byte 5, above the 5-bit hour, marks a calibrated reading.
		if (((rx25Res[5] >> 6) & 0x01) == 1) {
			isCalibrated = true;
		}

		// Example: byte 4 = 0x6E and byte 5 = 0x01 give (1 << 8) + 110 = 366, so the temperature
		// is 36.6.
		double temperatureCompensationValue = ((rx26Res[3] << 8) + rx26Res[2])
				* 0.1;
		double objectTemperature = ((rx26Res[5] << 8) + rx26Res[4])
				* 0.1;

		objectType.getValue();

		return new TemperatureRecord(responses, measureTime, user, objectType,
				isCalibrated, temperatureCompensationValue, objectTemperature);
	}

	/**
	 * Same decoding as the 0x25/0x26 version, but the values come from a 0x41 reply and the second
	 * response must echo 0x41.
	 */
	public static TemperatureRecord parseRx25CmdAndRx41CmdToTemperatureRec(
			User user, int[] rx25Res, int[] rx41Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx41Res);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x25);
		commands.add(0x41);

		validateResponses(responses, commands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		ObjectType objectType = ObjectType.Ear;

		switch (rx25Res[4] >> 6) {
		case 0x01:
			objectType = ObjectType.ForeHead;
			break;
		case 0x04:
			objectType = ObjectType.Body;
			break;
		default:
			break;
		}

		boolean isCalibrated = false;

		if (((rx25Res[5] >> 6) & 0x01) == 1) {
			isCalibrated = true;
		}

		double temperatureCompensationValue = ((rx41Res[3] << 8) + rx41Res[2])
				* 0.1;
		double objectTemperature = ((rx41Res[5] << 8) + rx41Res[4])
				* 0.1;

		objectType.getValue();

		return new TemperatureRecord(responses, measureTime, user, objectType,
				isCalibrated, temperatureCompensationValue, objectTemperature);
	}
	
	/**
	 * Differs from parseRx25CmdAndRx26CmdToTemperatureRec in three ways. Both values are scaled by
	 * 0.01. The record receives measure-time bytes instead of the replies. And validateResponses
	 * runs while the list holds only rx25Res, so rx26Res goes through no checksum or command
	 * check. Example: byte 4 = 0x4C and byte 5 = 0x0E give 3660, which becomes 36.60.
	 */
	public static TemperatureRecord parseRx25CmdAndRx26CmdToTemperatureRecFor1035(
			User user, int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x25);

		validateResponses(responses, commands, false);
		
		// rx26Res and 0x26 are added only after validateResponses has returned, so they play no
		// part in the check.
		responses.add(rx26Res);
		commands.add(0x26);

		Date measureTime = parseMeasureDate(rx25Res);

		ObjectType objectType = ObjectType.Ear;

		switch (rx25Res[4] >> 6) {
		case 0x01:
			objectType = ObjectType.ForeHead;
			break;
		case 0x04:
			objectType = ObjectType.Body;
			break;
		default:
			break;
		}

		boolean isCalibrated = false;

		if (((rx25Res[5] >> 6) & 0x01) == 1) {
			isCalibrated = true;
		}

		double temperatureCompensationValue = ((rx26Res[3] << 8) + rx26Res[2])
				* 0.01;
		double objectTemperature = ((rx26Res[5] << 8) + rx26Res[4])
				* 0.01;

		objectType.getValue();
		
		// The record keeps the measure time bytes instead of the raw responses
		byte[] b = ByteBuffer.allocate(8).putLong(measureTime.getTime()).array();
		// Copies the 8 big-endian bytes of the epoch milliseconds; Java sign-extends each byte, so
		// values of 0x80 and above become negative ints.
		int[] ii = new int[b.length];
		for(int i = 0; i < b.length; i++){
			ii[i] = b[i];
		}
		responses.clear();
		responses.add(ii);
		
		return new TemperatureRecord(responses, measureTime, user, objectType,
				isCalibrated, temperatureCompensationValue, objectTemperature);
	}

	/**
	 * The reply carries no timestamp, so the measure time is the current time with seconds and
	 * milliseconds cleared. SpO2 is read little-endian from bytes 2–3 and the pulse from byte 5.
	 */
	public static SpO2Record parseRx49Cmd(int[] rx49Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx49Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x49);

		validateResponses(responses, commands, false);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date measureTime = calendar.getTime();

		int spO2Value = (rx49Res[3] << 8) + rx49Res[2];

		int heartPulseValue = rx49Res[5];

		return new SpO2Record(responses, measureTime, spO2Value,
				heartPulseValue);
	}

	/**
	 * Passes status bytes 4 and 5 to the record unchanged.
	 */
	public static SpO2DeviceStatusRecord parseRx21Cmd(int[] rx21Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx21Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x21);
		validateResponses(responses, commands, false);

		int spO2DataTransferStatus = rx21Res[4];
		int bloodGlucoseTransferStatus = rx21Res[5];

		return new SpO2DeviceStatusRecord(responses, spO2DataTransferStatus,
				bloodGlucoseTransferStatus);
	}

	/**
	 * Validation-only check for a 0x21 reply.
	 */
	public static boolean parseRx21Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x21);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x46 reply.
	 */
	public static boolean parseRx46Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x46);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x47 reply.
	 */
	public static boolean parseRx47Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x47);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x74 reply.
	 */
	public static boolean parseRx74Cmds(int[] cmd) {
		List<int[]> responses = new ArrayList<>();
		responses.add(cmd);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x74);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x70 reply.
	 */
	public static boolean parseRx70Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x70);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Checks the 0x87 reply with both checksums, matching the 22-element frame built by
	 * createTx87Cmd.
	 */
	public static boolean parseRx87Cmd(int[] rx87Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx87Res);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x87);
		validateResponses(responses, commands, true);

		return true;
	}

	/**
	 * Validation-only check for the 0x72 reply.
	 */
	public static boolean parseRx72Cmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x72);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for the 0x33 reply.
	 */
	public static boolean parseRx33Cmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x33);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Runs no checksum or command check; the caller must pass a reply that has already been
	 * verified. SpO2 comes from byte 2, pulse rate from byte 3 and pulse value from byte 4. The
	 * time is the current minute.
	 */
	public static SpO2Record parseRx61Cmd(int[] rx61Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx61Res);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date measureTime = calendar.getTime();

		int spO2Value = rx61Res[2];

		int heartPulseValue = rx61Res[4];

		int heartPulseRate = rx61Res[3];

		return new SpO2Record(responses, measureTime, spO2Value,
				heartPulseValue, heartPulseRate);
	}

	/**
	 * Builds a 16-digit hex string from the 0x28 reply's bytes 5 down to 2, then the 0x27 reply's
	 * bytes 5 down to 2. Each byte gets two digits. Example: 0x28 bytes 5–2 of 0x12, 0x34, 0x05,
	 * 0x06 start the string with "12340506".
	 */
	public static SerialNumberRecord parseRx27CmdAndRx28Cmd(int[] rx27Res,
			int[] rx28Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx27Res);
		responses.add(rx28Res);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x27);
		commands.add(0x28);

		validateResponses(responses, commands, false);

		StringBuilder snBuilder = new StringBuilder();

		for (int i = 5; i >= 2; i--) {
			// Adds the leading zero that Integer.toHexString drops, so 0x05 prints as "05".
			if (rx28Res[i] < 0x10) {
				snBuilder.append("0");
			}

			snBuilder.append(Integer.toHexString(rx28Res[i]));
		}

		for (int i = 5; i >= 2; i--) {
			if (rx27Res[i] < 0x10) {
				snBuilder.append("0");
			}

			snBuilder.append(Integer.toHexString(rx27Res[i]));
		}

		return new SerialNumberRecord(responses, snBuilder.toString());
	}

	/**
	 * Checks the 0x86 reply with both checksums. It walks bytes 19 down to 4, the reverse of how
	 * createTx87Cmd stores them, and skips 0x20 bytes. Each remaining byte is added as unpadded
	 * hex, so 0x41 adds "41".
	 */
	public static SerialNumberRecord parseRx86Cmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x86);

		validateResponses(responses, commands, true);

		StringBuilder snBuilder = new StringBuilder();

		for (int i = 19; i >= 4; i--) {
			if (responseBuffer[i] != 0x20) {
				snBuilder.append(Integer.toHexString(responseBuffer[i]));
			}
		}

		return new SerialNumberRecord(responses, snBuilder.toString());
	}

	/**
	 * The clock comes from the 0x23 packed layout in parseMeasureDate, so it is exact to the
	 * minute.
	 */
	public static SystemClockRecord parseRx23Cmd(int[] rx23Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx23Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x23);

		validateResponses(responses, commands, false);

		Date systemClockTime = parseMeasureDate(rx23Res);

		return new SystemClockRecord(responses, systemClockTime);
	}

	/**
	 * All three replies must echo 0x22 in order. The Calendar fields are then taken from fixed
	 * positions of the three arrays, with the month made zero-based and seconds and milliseconds
	 * cleared.
	 */
	public static SystemClockRecord parseRx22Cmd(int[] rx22Res1, int[] rx22Res2,
			int[] rx22Res3) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx22Res1);
		responses.add(rx22Res2);
		responses.add(rx22Res3);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x22);
		commands.add(0x22);
		commands.add(0x22);

		validateResponses(responses, commands, false);

		int year = 2000 + rx22Res1[1];
		int month = rx22Res2[0];
		int day = rx22Res2[1];
		int hour = rx22Res3[0];
		int minute = rx22Res3[1];

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date systemClockTime = calendar.getTime();

		return new SystemClockRecord(responses, systemClockTime);
	}

	/**
	 * The creation date uses the 0x29 layout in parseMeasureDate, so hour and minute are 0. Mask
	 * and firmware versions are the raw bytes 4 and 5.
	 */
	public static MaskOrFirmwareVersionWithDateRecord parseRx29Cmd(
			int[] rx29Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx29Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x29);

		validateResponses(responses, commands, false);

		Date createDate = parseMeasureDate(rx29Res);

		int maskVersion = rx29Res[4];

		int firmwareVersion = rx29Res[5];

		return new MaskOrFirmwareVersionWithDateRecord(responses, maskVersion,
				firmwareVersion, createDate);
	}

	/**
	 * Same as the three-argument form with isPlus1 false, so the counts are returned as stored.
	 */
	public static StorageNumberAndNewestIndexRecord parseRx2BCmd(User user,
			int[] rx2bRes) {
		return parseRx2BCmd(user, rx2bRes, false);
	}

	/**
	 * Storage number comes from bytes 2–3 and newest index from bytes 4–5, both little-endian.
	 */
	public static StorageNumberAndNewestIndexRecord parseRx2BCmd(User user,
			int[] rx2bRes, boolean isPlus1) {

		List<int[]> responses = new ArrayList<>();
		responses.add(rx2bRes);
		List<Integer> commands = new ArrayList<>();

		commands.add(0x2B);
		validateResponses(responses, commands, false);

		// 開始解析
		int storageNumber = (rx2bRes[3] << 8) + rx2bRes[2];

		int newestIndex = (rx2bRes[5] << 8) + rx2bRes[4];

		// When isPlus1 is set, a stored count of 0xFFFF sets both values to 0. Otherwise both are
		// increased by one. Example: storage 9 and newest 5 become 10 and 6.
		if (isPlus1) {
			if (storageNumber == 0xFFFF) {
				storageNumber = 0;
				newestIndex = 0;
			} else {
				storageNumber = storageNumber + 1;
				newestIndex = newestIndex + 1;
			}
		}

		return new StorageNumberAndNewestIndexRecord(responses, user,
				storageNumber, newestIndex);
	}

	/**
	 * Flags come from the 0x25 reply. Bit 6 of byte 4 is the IHB flag. In byte 5, bit 5 marks
	 * irregular pulse, bit 6 move compensation and bit 7 movement. The 0x26 reply holds systolic,
	 * mean arterial pressure, pulse and diastolic in bytes 2–5.
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRec(
			User user, int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		boolean isIHB = false;
		boolean isMoveCompensation = false;
		boolean isHaveMoveDuring = false;
		boolean isIrregularPulse = false;

		if (((rx25Res[4] >> 6) & 0x01) == 1) {
			isIHB = true;
		}

		if (((rx25Res[5] >> 5) & 0x01) == 1) {
			isIrregularPulse = true;
		}

		if (((rx25Res[5] >> 6) & 0x01) == 1) {
			isMoveCompensation = true;
		}

		if ((rx25Res[5] >> 7) == 1) {
			isHaveMoveDuring = true;
		}

		int systolic = rx26Res[2];
		int meanArterialPressure = rx26Res[3];
		int pulseValue = rx26Res[4];
		int diastolic = rx26Res[5];

		// Bits 5–6 of byte 5 give 0–3, so bit 5 feeds both this index and isIrregularPulse. With
		// IHB set the index is raised by one, and 0 becomes 1. Example: byte 4 = 0x5E (IHB, minute
		// 30) and byte 5 = 0x4E (hour 14, move compensation) give index 2 + 1 = 3.
		int ihbSymbolIndex = (rx25Res[5] & 0x60) >> 5;

		if (isIHB) {
			if (ihbSymbolIndex == 0) {
				ihbSymbolIndex = 1;
			} else {
				ihbSymbolIndex = ihbSymbolIndex + 1;
			}
		}

		// The index is used directly into IHB.values(), so the order of that enum's constants
		// decides the symbol.
		IHB ihbSymbol = IHB.values()[ihbSymbolIndex];

		return new BloodPressureRecord(responses, measureTime, user, systolic,
				pulseValue, meanArterialPressure, diastolic, isIHB,
				isMoveCompensation, isHaveMoveDuring, isIrregularPulse,
				ihbSymbol);
	}

	/**
	 * Reads only the IHB bit and only when isParseIhb is true. All four boolean flags passed to
	 * the record are false. Index 0 or 3 selects the symbol.
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRec(
			User user, int[] rx25Res, int[] rx26Res, boolean isParseIhb) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		int ihbSymbolIndex = 0;

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		int systolic = rx26Res[2];
		int meanArterialPressure = rx26Res[3];
		int pulseValue = rx26Res[4];
		int diastolic = rx26Res[5];

		if (isParseIhb) {
			// A set IHB bit selects the fourth IHB symbol
			ihbSymbolIndex = (rx25Res[4] & 0x40) >> 6;
			if (ihbSymbolIndex == 1) {
				ihbSymbolIndex = 3;
			}
		}

		IHB ihbSymbol = IHB.values()[ihbSymbolIndex];

		return new BloodPressureRecord(responses, measureTime, user, systolic,
				pulseValue, meanArterialPressure, diastolic, false, false,
				false, false, ihbSymbol);
	}
	
	/**
	 * Same as the isParseIhb overload with the IHB bit parsed.
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRecFor3128(User user, int[] rx25Res, int[] rx26Res) {
		return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Res, rx26Res, true);
	}
	
	/**
	 * Takes the IHB code from the top two bits of byte 4 and movement from bit 7 of byte 5. The
	 * move-compensation and irregular-pulse flags stay false.
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRecFor3140(User user, int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		boolean isMoveCompensation = false;
		boolean isHaveMoveDuring = false;
		boolean isIrregularPulse = false;

		int ihb = rx25Res[4] >> 6;
	
		if ((rx25Res[5] >> 7) == 1) {
			isHaveMoveDuring = true;
		}

		int systolic = rx26Res[2];
		int meanArterialPressure = rx26Res[3];
		int pulseValue = rx26Res[4];
		int diastolic = rx26Res[5];

		// Byte values give an IHB code of 0–3. Codes above 0 are raised by one, so the symbol
		// index is 0, 2, 3 or 4. For example, byte 4 = 0x9E gives code 2 and index 3.
		int ihbSymbolIndex = ihb;

		if (ihb > 0) {
			if (ihbSymbolIndex == 0) {
				ihbSymbolIndex = 0;
			} else {
				ihbSymbolIndex = ihbSymbolIndex + 1;
			}
		}
		

		IHB ihbSymbol = IHB.values()[ihbSymbolIndex];
	
		return new BloodPressureRecord(responses, measureTime, user, systolic,
				pulseValue, meanArterialPressure, diastolic, false,
				isMoveCompensation, isHaveMoveDuring, isIrregularPulse,
				ihbSymbol);
	
	}	
	
	/**
	 * Like the 3140 variant for IHB and movement, and also picks a User from the bits of byte 5
	 * above the hour. The result goes to the record constructor that takes a user number.
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRec_V3(User user, int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		boolean isHaveMoveDuring = false;

		int ihb = rx25Res[4] >> 6;
		int userIndex = rx25Res[5] >> 5;
	
		if ((rx25Res[5] >> 7) == 1) {
			isHaveMoveDuring = true;
		}

		int systolic = rx26Res[2];
		int meanArterialPressure = rx26Res[3];
		int pulseValue = rx26Res[4];
		int diastolic = rx26Res[5];

		int ihbSymbolIndex = ihb;

		if (ihb > 0) {
			if (ihbSymbolIndex == 0) {
				ihbSymbolIndex = 0;
			} else {
				ihbSymbolIndex = ihbSymbolIndex + 1;
			}
		}
		

		IHB ihbSymbol = IHB.values()[ihbSymbolIndex];
		// The index is shifted by one, so the first User constant is never chosen here. Example:
		// byte 5 = 0x2E gives (0x2E >> 5) = 1 and User.values()[2].
		User userNumber = User.values()[userIndex + 1];
	
		return new BloodPressureRecord(responses, measureTime, user, systolic,
				pulseValue, meanArterialPressure, diastolic, isHaveMoveDuring, ihbSymbol, userNumber);
	
	}	

	/**
	 * SpO2 is read little-endian from bytes 2–3 of the 0x26 reply and the pulse from byte 5. The
	 * user argument is not stored in this record.
	 */
	public static SpO2Record parseRx25CmdAndRx26CmdToSpO2Rec(User user,
			int[] rx25Res, int[] rx26Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);

		int spO2Value = (rx26Res[3] << 8) + rx26Res[2];

		int heartPulseValue = rx26Res[5];

		return new SpO2Record(responses, measureTime, spO2Value,
				heartPulseValue);
	}

	/**
	 * Delegates with isNeedParseGlucose false, so a strip code other than General returns a
	 * strip-specific record.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRec(
			User user, int[] rx25Res, int[] rx26Res) {

		return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Res, rx26Res,
				false);
	}
	
	/**
	 * Bit 7 of byte 4 in the 0x25 reply, above the minute field, chooses blood pressure. Pressure
	 * goes to the overload that parses only the IHB bit. Glucose is parsed with isNeedParseGlucose
	 * true, so the result is always a BloodGlucoseRecord.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRecFor3223(
			User user, int[] rx25Res, int[] rx26Res) {

		MeasurementType type = MeasurementType.BG;

		if ((rx25Res[4] >> 7) == 1) {
			type = MeasurementType.BP;
		}
		
		if (type == MeasurementType.BP) {
			return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Res,
					rx26Res, true);
		} else {
			return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Res, rx26Res,
					true);
		}
	}

	/**
	 * The 0x25 reply supplies time and the special-strip bit. Byte 5 of the 0x26 reply packs three
	 * overlapping fields: the top two bits give the meal type, bits 2–5 the strip code and bits
	 * 0–5 the control-solution number. Example: value 0x6E in byte 2, 0 in byte 3 and 0x5C in byte
	 * 5 give 110, meal type AC, strip code 7 (KETONE) and control solution 28.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRec(
			User user, int[] rx25Res, int[] rx26Res, boolean isNeedParseGlucose) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx25Res);
		responses.add(rx26Res);

		List<Integer> rxCommands = new ArrayList<>();
		rxCommands.add(0x25);
		rxCommands.add(0x26);

		validateResponses(responses, rxCommands, false);

		Date measureTime = parseMeasureDate(rx25Res);
		boolean isSpecialStrip = false;

		if (((rx25Res[5] >> 6) & 0x01) == 1) {
			isSpecialStrip = true;
		}

		int bloodGlucoseValue = (rx26Res[3] << 8) + rx26Res[2];

		int codeNo = rx26Res[4];

		int controlSolutionNo = rx26Res[5] & 0x3f;

		BloodGlucoseType bloodGlucoseType = BloodGlucoseType.General;

		switch (rx26Res[5] >> 6) {
		case 0x01:
			bloodGlucoseType = BloodGlucoseType.AC;
			break;
		case 0x02:
			bloodGlucoseType = BloodGlucoseType.PC;
			break;
		case 0x03:
			bloodGlucoseType = BloodGlucoseType.QC;
			break;
		default:
			break;
		}

		int otherTypeIndex = (rx26Res[5] & 0x3c) >> 2;
		
		BloodGlucoseType otherType = convertToStripType(otherTypeIndex);

		bloodGlucoseType.getValue();
		otherType.getValue();
		
		// When isNeedParseGlucose is false, each strip kind other than General returns its own
		// record type. For HEMATOCRIT the meal type is replaced by General. When the flag is true,
		// or the strip is General, the code falls through to a BloodGlucoseRecord that carries the
		// strip kind.
		if(!isNeedParseGlucose) {
			switch (otherType) {
			case HEMATOCRIT:
				return new HCTRecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, BloodGlucoseType.General, codeNo);
			case KETONE:
				return new KTRecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
			case HB:
				return new HBRecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
			case UA:
				return new UARecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
			case CHOL:
				return new CHOLRecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
			case LACTATE:
				return new LACRecord(responses, measureTime, user,
						isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
			default:
				break;
			}
		}
		
		return new BloodGlucoseRecord(responses, measureTime, user,
				isSpecialStrip, bloodGlucoseValue, controlSolutionNo,
				bloodGlucoseType, otherType, codeNo
				);
	}

	/**
	 * Uses the same bit 7 test as the 3223 variant, but calls the four-flag pressure parser and
	 * the glucose parser that sorts records by strip kind.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
			User user, int[] rx25Res, int[] rx26Res) {

		MeasurementType type = MeasurementType.BG;

		if ((rx25Res[4] >> 7) == 1) {
			type = MeasurementType.BP;
		}

		if (type == MeasurementType.BP) {
			return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Res,
					rx26Res);
		} else {
			return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Res,
					rx26Res);
		}
	}

	/**
	 * The flag changes only the glucose branch; pressure replies always use the four-flag pressure
	 * parser.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
			User user, int[] rx25Res, int[] rx26Res, boolean isNeedParseGlucose) {

		MeasurementType type = MeasurementType.BG;

		if ((rx25Res[4] >> 7) == 1) {
			type = MeasurementType.BP;
		}

		if (type == MeasurementType.BP) {
			return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Res,
					rx26Res);
		} else {
			return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Res,
					rx26Res, isNeedParseGlucose);
		}
	}

	/**
	 * Routes on bit 7 of byte 4 to the same two parsers as the three-argument overload.
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
			User user, int[] rx25Res, int[] rx26Res, DeviceModelRecord productCode) {

		MeasurementType type = MeasurementType.BG;

		if ((rx25Res[4] >> 7) == 1) {
			type = MeasurementType.BP;
		}

		if (type == MeasurementType.BP) {
			return parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Res,
					rx26Res);
		} else {
			return parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Res,
					rx26Res);
		}
	}

	/**
	 * Reads the same glucose fields as the 0x25/0x26 parser, six bytes further into a single 0x84
	 * reply: flags in 7 and value, code and type byte in 8–11. Both checksums are checked. Strip
	 * kinds other than General always get their own record here, since this method has no flag.
	 */
	public static AbstractRecord parseRx84CmdToBloodGlucoseRec(User user,
			int[] rx84Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx84Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x84);

		validateResponses(responses, commands, true);

		Date measureTime = parseMeasureDate(rx84Res);

		boolean isSpecialStrip = false;

		if (((rx84Res[7] >> 6) & 0x01) == 1) {
			isSpecialStrip = true;
		}

		int bloodGlucoseValue = (rx84Res[9] << 8) + rx84Res[8];

		int codeNo = rx84Res[10];

		int controlSolutionNo = rx84Res[11] & 0x3f;

		BloodGlucoseType bloodGlucoseType = BloodGlucoseType.General;

		switch (rx84Res[11] >> 6) {
		case 0x01:
			bloodGlucoseType = BloodGlucoseType.AC;
			break;
		case 0x02:
			bloodGlucoseType = BloodGlucoseType.PC;
			break;
		case 0x03:
			bloodGlucoseType = BloodGlucoseType.QC;
			break;
		default:
			break;
		}

		int otherTypeIndex = (rx84Res[11] & 0x3c) >> 2;
		
		BloodGlucoseType otherType = convertToStripType(otherTypeIndex);

		bloodGlucoseType.getValue();
		
		switch (otherType) {
		case HEMATOCRIT:
			return new HCTRecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		case KETONE:
			return new KTRecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		case HB:
			return new HBRecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		case UA:
			return new UARecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		case CHOL:
			return new CHOLRecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		case LACTATE:
			return new LACRecord(responses, measureTime, user,
					isSpecialStrip, bloodGlucoseValue, controlSolutionNo, bloodGlucoseType, codeNo);
		default:
			break;
		}
		
		return new BloodGlucoseRecord(responses, measureTime, user,
				isSpecialStrip, bloodGlucoseValue, controlSolutionNo,
				bloodGlucoseType, otherType, codeNo);
	}

	/**
	 * The 0x84 counterpart of the four-flag pressure parser. The IHB bit is in byte 6, the three
	 * flags in byte 7 and the IHB bits in byte 5, outside the year bits 1–4 read by
	 * parseMeasureDate. The values are in bytes 8–11.
	 */
	public static BloodPressureRecord parseRx84CmdToBloodPressureRec(User user,
			int[] rx84Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx84Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x84);

		validateResponses(responses, commands, true);

		Date measureTime = parseMeasureDate(rx84Res);

		boolean isIHB = false;
		boolean isMoveCompensation = false;
		boolean isHaveMoveDuring = false;
		boolean isIrregularPulse = false;

		if (((rx84Res[6] >> 6) & 0x01) == 1) {
			isIHB = true;
		}

		if (((rx84Res[7] >> 5) & 0x01) == 1) {
			isIrregularPulse = true;
		}

		if (((rx84Res[7] >> 6) & 0x01) == 1) {
			isMoveCompensation = true;
		}

		if ((rx84Res[7] >> 7) == 1) {
			isHaveMoveDuring = true;
		}

		int systolic = rx84Res[8];
		int meanArterialPressure = rx84Res[9];
		int pulseValue = rx84Res[10];
		int diastolic = rx84Res[11];

		int ihbSymbolIndex = (rx84Res[5] & 0x60) >> 5;

		// Same adjustment as the 0x25 parser: with IHB set, index 0 becomes 1 and 1–3 become 2–4.
		if (isIHB) {
			if (ihbSymbolIndex == 0) {
				ihbSymbolIndex = 1;
			} else {
				ihbSymbolIndex = ihbSymbolIndex + 1;
			}
		}

		IHB ihbSymbol = IHB.values()[ihbSymbolIndex];

		return new BloodPressureRecord(responses, measureTime, user, systolic,
				pulseValue, meanArterialPressure, diastolic, isIHB,
				isMoveCompensation, isHaveMoveDuring, isIrregularPulse,
				ihbSymbol);
	}

	/**
	 * The 0x84 counterpart of the 0x25/0x26 temperature parser. Object type comes from the top
	 * bits of byte 6, the calibration bit is bit 6 of byte 7, and two little-endian values in
	 * bytes 8–11 are scaled by 0.1.
	 */
	public static TemperatureRecord parseRx84CmdToTemperatureRec(User user,
			int[] rx84Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx84Res);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x84);

		validateResponses(responses, commands, true);

		Date measureTime = parseMeasureDate(rx84Res);

		ObjectType objectType = ObjectType.Ear;

		switch (rx84Res[6] >> 6) {
		case 0x01:
			objectType = ObjectType.ForeHead;
			break;
		case 0x04:
			objectType = ObjectType.Body;
			break;
		default:
			break;
		}

		boolean isCalibrated = false;

		if (((rx84Res[7] >> 6) & 0x01) == 1) {
			isCalibrated = true;
		}

		double temperatureCompensationValue = ((rx84Res[9] << 8) + rx84Res[8])
				* 0.1;
		double objectTemperature = ((rx84Res[11] << 8) + rx84Res[10])
				* 0.1;

		objectType.getValue();

		return new TemperatureRecord(responses, measureTime, user, objectType,
				isCalibrated, temperatureCompensationValue, objectTemperature);
	}

	/**
	 * A 0x25 frame with both index bytes fixed at 0xEE and the user code in byte 5. It is built
	 * directly, without checkDataIndex.
	 */
	public static int[] stopBurstModeCmd(User user){
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0x25;
		bytes[2] = 0xEE;
		bytes[3] = 0xEE;
		bytes[4] = 0x00;
		bytes[5] = user.getValue();
		bytes[6] = 0xA3;
		
		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * The same 0x25 layout with both index bytes at 0xFF.
	 */
	public static int[] startBurstModeCmd(User user){
		int bytes[] = new int[7];
		bytes[0] = 0x51;
		bytes[1] = 0x25;
		bytes[2] = 0xFF;
		bytes[3] = 0xFF;
		bytes[4] = 0x00;
		bytes[5] = user.getValue();
		bytes[6] = 0xA3;
		
		return appendOneByteCheckSumToCmd(bytes);
	}
	
	/**
	 * Compares the little-endian value in bytes 2–3 with a 16-bit sum of the payload. The loop
	 * covers bytes 4 through length − 3, leaving out the last two elements. Bytes at even
	 * positions add as low bytes and those at odd positions are shifted left 8. Example: bytes 4 =
	 * 0x10 and 5 = 0x02 add 0x10 + 0x200 = 0x210.
	 */
	public static boolean isDoTwoByteCheckSumSuccess(int[] responseBuffer) {
		// Two Byte(Low byte, High byte) to Hex
		int twoByteCheckSumFromMeter = (responseBuffer[3] << 8)
				+ responseBuffer[2];

		int sum = 0;

		for (int i = 4; i < responseBuffer.length - 2; i++) {
			if (i % 2 == 0) {
				sum = sum + responseBuffer[i];
			} else {
				sum = sum + (responseBuffer[i] << 8);
			}
		}

		int twoByteCheckSumFromUart = sum & 0xFFFF;

		return twoByteCheckSumFromMeter == twoByteCheckSumFromUart;
	}

	/**
	 * Recomputes the one-byte sum over every element but the last and compares it with the last
	 * element. The response array must not be empty.
	 */
	public static boolean isDoLastByteCheckSumSuccess(int[] responseBuffer) {
		boolean isDoLastByteCheckSumSuccess = false;

		int lastByteCheckSumFromMeter = responseBuffer[responseBuffer.length - 1];

		int lastByteCheckSumFromUart = calculateOneByteCheckSum(responseBuffer,
				0, responseBuffer.length - 1 - 1);

		if (lastByteCheckSumFromMeter == lastByteCheckSumFromUart) {
			isDoLastByteCheckSumSuccess = true;
		}

		return isDoLastByteCheckSumSuccess;
	}

	/**
	 * Each int is narrowed to its low 8 bits, so 0xA3 becomes the byte −93 and 0x1FF becomes −1.
	 */
	public static byte[] intArrayToByteArray(int[] intArray) {
		byte[] byteArray = new byte[intArray.length];

		for (int i = 0; i < byteArray.length; i++) {
			byteArray[i] = (byte) intArray[i];
		}

		return byteArray;
	}

	/**
	 * A 134-element frame with version in byte 2 and zeros in bytes 3–131. 0xA3 goes at index 132
	 * and the checksum of elements 0–132 at index 133.
	 */
	public static int[] createTx16Cmd(int version) {
		int bytes[] = new int[134];
		bytes[0] = 0x51;
		bytes[1] = 0x16;
		bytes[2] = version;

		bytes[132] = 0xA3;
		bytes[133] = calculateOneByteCheckSum(bytes, 0, bytes.length - 1 - 1);

		return bytes;
	}

	/**
	 * Accepts at most 8 characters, reverses them and zero-fills the rest. The first four codes go
	 * into a 0x37 frame and the next four into a 0x38 frame. The list returns them in that order,
	 * which parseRx37CmdAndRx38Cmd also expects for the replies.
	 */
	public static List<int[]> createTx37CmdAndTx38Cmd(String serialNumberString) {
		if (serialNumberString.length() > 8) {
			throw new RuntimeException(
					"Serial number length must be less the 8 chars.");
		}

		serialNumberString = new StringBuilder(serialNumberString).reverse()
				.toString();

		int[] sns = new int[8];

		for (int i = 0; i < serialNumberString.length(); i++) {
			sns[i] = serialNumberString.charAt(i);
		}

		// Each frame has 8 elements, with the checksum of elements 0–6 written in place at index
		// 7.
		int[] tx37 = new int[8];
		tx37[0] = 0x51;
		tx37[1] = 0x37;
		tx37[2] = sns[0];
		tx37[3] = sns[1];
		tx37[4] = sns[2];
		tx37[5] = sns[3];
		tx37[6] = 0xA3;
		tx37[7] = calculateOneByteCheckSum(tx37, 0, tx37.length - 2);

		int[] tx38 = new int[8];
		tx38[0] = 0x51;
		tx38[1] = 0x38;
		tx38[2] = sns[4];
		tx38[3] = sns[5];
		tx38[4] = sns[6];
		tx38[5] = sns[7];
		tx38[6] = 0xA3;
		tx38[7] = calculateOneByteCheckSum(tx38, 0, tx38.length - 2);

		List<int[]> cmds = new ArrayList<>();
		cmds.add(tx37);
		cmds.add(tx38);

		return cmds;
	}

	/**
	 * Both replies must validate and echo 0x37 then 0x38, in that order.
	 */
	public static boolean parseRx37CmdAndRx38Cmd(int[] rx37Res, int[] rx38Res) {
		List<int[]> responses = new ArrayList<>();
		responses.add(rx37Res);
		responses.add(rx38Res);

		List<Integer> commands = new ArrayList<>();
		commands.add(0x37);
		commands.add(0x38);

		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for a 0x3A reply, used by both 0x3A builders.
	 */
	public static boolean parseRx3aCmd(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x3A);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Validation-only check for a 0x41 reply.
	 */
	public static boolean parseRx41Cmds(int[] responseBuffer) {
		List<int[]> responses = new ArrayList<>();
		responses.add(responseBuffer);
		List<Integer> commands = new ArrayList<>();
		commands.add(0x41);
		validateResponses(responses, commands, false);

		return true;
	}

	/**
	 * Runs no validation and decodes nothing. It wraps values the caller has already computed in a
	 * TemperatureRecord, always as an uncalibrated Ear reading. The raw bytes are copied with sign
	 * extension, as in the 1035 variant.
	 */
	public static TemperatureRecord parseTMRxCmdToTemperatureRec(User user, Date date, double compensation, double temperature, byte[] bytes){
		List < int[] > responses = new ArrayList <int[]> ();
		int[] ii = new int[bytes.length];
		for(int i = 0; i < bytes.length; i++){
			ii[i] = bytes[i];
		}
		responses.add(ii);
		
		ObjectType objectType = ObjectType.Ear;
		objectType.getValue();
		
		return new TemperatureRecord(responses, date, user, objectType, false, compensation, temperature);
	}

}
