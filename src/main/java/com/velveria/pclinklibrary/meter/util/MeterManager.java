/*
 * Static helpers that identify the meter on a connection and wrap single request-response
 * exchanges with it. Detection first sets the connection's delays, timeout and retries. It then
 * gets a DeviceModelRecord, either from a fixed default or by querying the meter through
 * readDeviceModelRecord, and passes it to createMeter, which turns the record's project code into
 * a concrete AbstractMeter. The other helpers each build one command with MeterCmdService, send it
 * through the connection and parse the reply; several of them turn any failure into
 * ExceedRetryTimesException. The only shared state is the cached index map that createMeter reads
 * through getMeterModelIndexMap.
 */
package com.velveria.pclinklibrary.meter.util;

import android.text.TextUtils;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterModel;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter_V3;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralKNVWeightScaleMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD1035;
import com.velveria.pclinklibrary.meter.TD2560;
import com.velveria.pclinklibrary.meter.TD3128;
import com.velveria.pclinklibrary.meter.TD3140;
import com.velveria.pclinklibrary.meter.TD3223;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD3261;
import com.velveria.pclinklibrary.meter.TD4255;
import com.velveria.pclinklibrary.meter.TD4283;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;

/**
 * Every member is static and no instance state is kept, so callers use the class without
 * constructing it.
 */
public class MeterManager {
	/**
	 * Builds the record used when a meter is recognised by its Bluetooth name instead of by query:
	 * an empty supported-command list, an empty revision and single user type one. The project
	 * code formats 37 and 153 as two-digit uppercase hex, 0x25 and 0x99, giving "2599".
	 * createMeter then looks up MeterModel "TD2599"; if no such constant exists, its fallback
	 * reads the first digit 2 and builds a GeneralWeightScaleMeter.
	 */
	public static DeviceModelRecord createDefaultDeviceModelRecord() {
		ArrayList<int[]> mMeterSupportCmdList = new ArrayList<int[]>();
		String mProjectCode = String.format("%02X%02X", 37, 153);
		String revisionNo = "";

		MeterUsers mMeterUsers = MeterUsers.SingleUserTypeOne;

		return new DeviceModelRecord(mMeterSupportCmdList, mProjectCode,
				revisionNo, mMeterUsers);
	}

	/**
	 * Queries the meter for its model and returns the parsed record, or null when both model
	 * requests are answered with null or a 'T'-marked reply. With shouldSkipCmd22 false, a wake-up
	 * command is sent first. Command 24 is then tried up to twice. A project code other than "00"
	 * is returned directly, while "00" triggers command 22 asking for the project code, and that
	 * parsed reply is returned instead.
	 */
	public static DeviceModelRecord readDeviceModelRecord(
			AbstractConnection connection, boolean shouldSkipCmd22) {
		DeviceModelRecord deviceModelRecord = null;

		// last response of the wake-up or model command
		int[] rxCmd = null;
		int[] rx22Cmd = null;
		// response reported when the meter answers with a wrong command
		int[] errorCmd = null;

		// Up to two wake-up attempts. A reply of length 8 ends the loop early, and any exception
		// also ends it silently, so detection still goes on to the model command.
		if (!shouldSkipCmd22) {
			for (int i = 0; i < 2; i++) {
				try {
					rxCmd = connection.sendAndReceive(MeterCmdService
							.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));

					if ((rxCmd != null) && (rxCmd.length == 8)) {
						break;
					}
				} catch (Exception e) {
					break;
				}
			}
		}

		// Each pass makes one model attempt; continue moves on to the second attempt, while return
		// and break leave the loop at once.
		for (int i = 0; i < 2; i++) {
			try {
				try {
					rxCmd = connection.sendAndReceive(MeterCmdService
							.createTx24Cmd());

					// Such a reply counts as unanswered and is retried without parsing; if both
					// passes end this way, the method returns null.
					if ((rxCmd == null) || (rxCmd[1] == 0x54)) { // 0x54='T'
						continue;
					}

					deviceModelRecord = MeterCmdService.parseRx24Cmd(rxCmd);

					// A null parse result is also returned as is, which leaves the caller without
					// a meter.
					if ((deviceModelRecord == null)
							|| !deviceModelRecord.getProjectCode().equals("00")) {
						return deviceModelRecord;
					}
				} catch (MeterCmdWrongException e) {
					// A wrong reply stops the loop and is reported after it, with the offending
					// reply rendered as hex in the exception message.
					errorCmd = rxCmd;
					break;
				}

				try {
					rx22Cmd = connection.sendAndReceive(MeterCmdService
							.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));

					deviceModelRecord = null;

					return MeterCmdService.parseRx22Cmd(rx22Cmd);
				} catch (MeterCmdWrongException e) {
					errorCmd = rx22Cmd;
					break;
				}
			} catch (ExceedRetryTimesException e) {
				// Retry exhaustion keeps its type. Every other exception in the pass, including
				// parse failures other than the wrong-command case, becomes
				// NotSupportMeterException.
				throw new ExceedRetryTimesException();
			} catch (Exception e) {
				throw new NotSupportMeterException();
			}
		}

		// Reached only by a break from a wrong-command catch or after two unanswered passes; a
		// non-null errorCmd means the former.
		if (errorCmd != null) {
			String errorCmdText = MeterCmdService.convertToHexString(errorCmd);
			throw new MeterCmdWrongException("wrong cmd in detect meter: "
					+ errorCmdText);
		}

		return deviceModelRecord;
	}

	/**
	 * Sends command 52 for the given user and returns parseRx52Cmd's verdict. Any exception,
	 * whether from sending or from parsing, is rethrown as ExceedRetryTimesException.
	 */
	public static boolean clearMeterData(AndroidBluetoothConnection connection,
			User user) {
		int[] rx52Cmd = null;
		try {
			rx52Cmd = connection.sendAndReceive(MeterCmdService
					.createTx52Cmd(user));

			return MeterCmdService.parseRx52Cmd(rx52Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Maps each MeterModel ordinal to that ordinal plus one, so ordinal 0 gives switch case 1 in
	 * createMeter and ordinal 33 gives case 34. The array is built once, stored in
	 * meterModelIndexMap and returned from there on later calls.
	 */
	static public int[] getMeterModelIndexMap() {
		// reference MeterModel enum order
		if (meterModelIndexMap != null) {
			return meterModelIndexMap;
		}
		MeterModel.values();
		// Entries exist only for ordinals 0 to 33, so the MeterModel constant order must stay in
		// step with the case numbers in createMeter.
		int[] tempMap = new int[34];
		try {
			tempMap[0] = 1;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[1] = 2;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[2] = 3;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[3] = 4;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[4] = 5;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[5] = 6;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[6] = 7;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[7] = 8;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[8] = 9;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[9] = 10;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[10] = 11;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[11] = 12;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[12] = 13;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[13] = 14;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[14] = 15;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[15] = 16;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[16] = 17;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[17] = 18;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[18] = 19;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[19] = 20;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[20] = 21;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[21] = 22;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[22] = 23;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[23] = 24;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[24] = 25;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[25] = 26;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[26] = 27;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[27] = 28;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[28] = 29;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[29] = 30;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[30] = 31;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[31] = 32;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[32] = 33;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		try {
			tempMap[33] = 34;
		} catch (java.lang.NoSuchFieldError ex) {
		}
		;
		meterModelIndexMap = tempMap;
		return tempMap;
	}

	/**
	 * Cache filled by getMeterModelIndexMap and null until its first call. It is public and
	 * non-final, so any assignment to it changes which case createMeter's switch reaches.
	 */
	static public int[] meterModelIndexMap;

	/**
	 * Chooses the meter class from the record's project code. "TD" plus the code must name a
	 * MeterModel constant; its ordinal goes through the index map to a case number, and each case
	 * constructs one class with the record's user. For example, the constant at ordinal 0 maps to
	 * case 1 and yields TD3223. Case numbers with no label, such as 28 and 31, fall to default and
	 * return null. Most constructors get 50, 100, 5000 and 3, the same values the detect methods
	 * give the connection's byte delay, command delay, receive timeout and retry setters.
	 */
	public static AbstractMeter createMeter(DeviceModelRecord mDeviceModelRecord,
			AbstractConnection connection, getStorageDataRecordInterface interface_) {
		AbstractMeter mAbstractMeter = null;
		MeterModel classTypeEnum = null;

		String meterProjectCodeEnum;
		try {
			meterProjectCodeEnum = "TD"
					+ mDeviceModelRecord.getProjectCode();
			classTypeEnum = MeterModel.valueOf(meterProjectCodeEnum);
			MeterUsers user = mDeviceModelRecord.getUser();
			switch (getMeterModelIndexMap()[classTypeEnum.ordinal()]) {
			case 1:
				mAbstractMeter = new TD3223(connection, user, 50, 100, 5000, 3);
				break;
			case 2:
			case 5:
				mAbstractMeter = new GeneralBgmAndBpmMeter(connection, user,
						50, 100, 5000, 3);
				break;
			case 3:
				mAbstractMeter = new TD3258(connection, user, 50, 100, 5000, 3);
				break;
			case 4:
			case 22:
				mAbstractMeter = new TD3261(connection, user, 50, 100, 5000, 3);

				break;
			case 6:
			case 7:
				// Cases 6 and 7 pass 500 in the position where the other TD4283 cases pass 5000.
				mAbstractMeter = new TD4283(connection, user, 50, 100, 500, 3);
				break;
			case 8:
			case 9:
			case 10:
			case 14:
				mAbstractMeter = new GeneralBgmMeter(connection, user,
						50, 100, 5000, 3);
				break;
			case 11:
			case 12:
			case 13:
				mAbstractMeter = new TD4283(connection, user, 50, 100, 5000, 3);
				break;
			case 15:
				mAbstractMeter = new TD4255(connection, user, 50, 100, 5000, 3);
				break;
			case 16:
			case 17:
				mAbstractMeter = new TD4283(connection, user, 50, 100, 5000, 3);
				break;
			case 18:
			case 19:
			case 20:
				mAbstractMeter = new TD3128(connection, user, 50, 100, 5000, 3);
				break;
			case 21: // the mask version tells the V3 blood pressure meters apart
				// Building a meter for this case needs one more exchange on the connection, and
				// the reply must parse into a record that carries a mask version.
				int[] rx29Cmd = connection.sendAndReceive(MeterCmdService
						.createTx29Cmd());
				if (MeterCmdService.parseRx29Cmd(rx29Cmd).getMaskVersion() == 0x03) {
					mAbstractMeter = new GeneralBpmMeter_V3(connection, user,
							50, 100, 5000, 3);
				} else {
					mAbstractMeter = new TD3140(connection, user,
							50, 100, 5000, 3);
				}
				break;
			case 23:
				mAbstractMeter = new GeneralIRTMeter(connection, user,
						50, 100, 5000, 3);
				break;
			case 24:
				mAbstractMeter = new TD1035(connection, user, 50, 100, 5000, 3);
				break;
			case 25:
				// Case 25 passes 15 as the last argument where the other cases pass 3.
				mAbstractMeter = new TD8002(connection, user, 50, 100, 5000, 15);
				break;
			case 27:
			case 26:
				// TD8201 takes only the connection and the user, without the four timing values.
				mAbstractMeter = new TD8201(connection, user);
				break;
			case 29:
			case 30:
			case 32:
				mAbstractMeter = new GeneralWeightScaleMeter(connection, user,
						50, 100, 5000, 3);
				break;
			case 33:
				// Only this class receives interface_, so the storage callback given to
				// detectConnectedMeter reaches a meter only in case 33; the other detect methods
				// pass null.
				mAbstractMeter = new GeneralKNVWeightScaleMeter(connection, user,
						50, 100, 5000, 3,
						interface_);
				break;
			case 34:
				mAbstractMeter = new TD2560(connection, user, 50, 100, 5000, 3);
				break;
			default:
				break;
			}
			return mAbstractMeter;
		} catch (IllegalArgumentException e) {
			// unknown project codes fall back to the meter type given by the first digit
			meterProjectCodeEnum = mDeviceModelRecord.getProjectCode();
			// Only codes of exactly four characters are classified; null, empty or any other
			// length ends in NotSupportMeterException.
			if (TextUtils.isEmpty(meterProjectCodeEnum)
					|| (meterProjectCodeEnum.length() != 4)) {
				throw new NotSupportMeterException();
			} else {
				MeterUsers user = mDeviceModelRecord.getUser();
				// The first character is parsed as a decimal digit, so the hex case labels 0x01 to
				// 0x08 equal the digits 1 to 8. For example, "3215" starts with 3 and then "32",
				// giving GeneralBgmAndBpmMeter, while "3015" gives GeneralBpmMeter and "4015"
				// gives GeneralBgmMeter. A digit that is not listed returns null, and a non-digit
				// makes Integer.valueOf throw NumberFormatException out of this method.
				switch (Integer.valueOf(meterProjectCodeEnum.substring(0, 1))) {
				case 0x04:
					mAbstractMeter = new GeneralBgmMeter(connection, user,
							50, 100, 5000, 3);
					break;
				case 0x03:
					if (meterProjectCodeEnum.startsWith("32")) {
						mAbstractMeter = new GeneralBgmAndBpmMeter(connection,
								user, 50, 100, 5000, 3);
					} else {
						mAbstractMeter = new GeneralBpmMeter(connection, user,
								50, 100, 5000, 3);
					}
					break;
				case 0x02:
					mAbstractMeter = new GeneralWeightScaleMeter(connection,
							user, 50, 100, 5000, 3);
					break;
				case 0x08:
					mAbstractMeter = new TD8201(connection, user);
					break;
				case 0x01:
					mAbstractMeter = new GeneralIRTMeter(connection, user,
							50, 100, 5000, 3);
				default:
					break;
				}
				return mAbstractMeter;
			}
		}
	}

	/**
	 * Works like detectConnectedMeter for a Bluetooth connection, except that
	 * readDeviceModelRecord gets shouldSkipCmd22 true, so no wake-up command precedes the model
	 * query.
	 */
	public static AbstractMeter detectConnectedMeterSkipCmd22(
			AndroidBluetoothConnection connection) {
		AbstractMeter mAbstractMeter = null;

		try {
			// These four settings govern every exchange that detection makes, so they are applied
			// before any command is sent.
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			DeviceModelRecord deviceModelRecord;

			// A device name matching either listed name, ignoring case, skips the query and gets
			// the fixed default record; a null name takes the query path.
			if ((connection.getConnectedDeviceName() != null)
					&& (connection.getConnectedDeviceName()
							.equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase(
									"diamond balance"))) {
				deviceModelRecord = createDefaultDeviceModelRecord();
			} else {
				deviceModelRecord = readDeviceModelRecord(connection, true);
			}

			if (deviceModelRecord != null) {
				mAbstractMeter = createMeter(deviceModelRecord, connection, null);
			}
		} catch (ExceedRetryTimesException e) {
			// Retry exhaustion and unsupported meters keep their kind, a wrong-command reply
			// becomes NotSupportMeterException, and any other unchecked exception passes through
			// unchanged.
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}

		// Null when the query yields no record or createMeter finds no class for the code.
		return mAbstractMeter;
	}

	/**
	 * Detects the meter on a Bluetooth connection, sending the wake-up command before the model
	 * query, and builds it without a storage callback.
	 */
	public static AbstractMeter detectConnectedMeter(
			AndroidBluetoothConnection connection) {
		AbstractMeter mAbstractMeter = null;

		try {
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			DeviceModelRecord deviceModelRecord;

			if ((connection.getConnectedDeviceName() != null)
					&& (connection.getConnectedDeviceName()
							.equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase(
									"diamond balance"))) {
				deviceModelRecord = createDefaultDeviceModelRecord();
			} else {
				deviceModelRecord = readDeviceModelRecord(connection, false);
			}

			if (deviceModelRecord != null) {
				mAbstractMeter = createMeter(deviceModelRecord, connection, null);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}

		return mAbstractMeter;
	}

	/**
	 * Same as the previous overload, but the storage callback is handed to createMeter, where only
	 * case 33 uses it.
	 */
	public static AbstractMeter detectConnectedMeter(
			AndroidBluetoothConnection connection, getStorageDataRecordInterface interface_) {
		AbstractMeter mAbstractMeter = null;

		try {
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			DeviceModelRecord deviceModelRecord;

			if ((connection.getConnectedDeviceName() != null)
					&& (connection.getConnectedDeviceName()
							.equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase(
									"diamond balance"))) {
				deviceModelRecord = createDefaultDeviceModelRecord();
			} else {
				deviceModelRecord = readDeviceModelRecord(connection, false);
			}

			if (deviceModelRecord != null) {
				mAbstractMeter = createMeter(deviceModelRecord, connection, interface_);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}

		return mAbstractMeter;
	}

	/**
	 * Detection for any connection type, with no device-name check and no wake-up command. Apart
	 * from the four exception types rethrown as they are, every other exception is mapped to
	 * NotSupportMeterException, so callers see a small fixed set of failures.
	 */
	public static AbstractMeter detectConnectedMeter(
			AbstractConnection connection) {
		AbstractMeter mAbstractMeter = null;

		try {
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			DeviceModelRecord deviceModelRecord = readDeviceModelRecord(
					connection, true);

			if (deviceModelRecord != null) {
				mAbstractMeter = createMeter(deviceModelRecord, connection, null);
			}
		} catch (NotConnectSerialPortException e) {
			throw new NotConnectSerialPortException();
		} catch (InterruptSerialPortThreadException e) {
			throw new InterruptSerialPortThreadException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (Exception e) {
			throw new NotSupportMeterException();
		}

		return mAbstractMeter;
	}

	/**
	 * Sends command 41 with its flag set to true, while setMeterInterval sends the same command
	 * with false. The parsed reply's verdict is returned, and any exception becomes
	 * ExceedRetryTimesException.
	 */
	public static boolean factoryReset(AndroidBluetoothConnection connection,
			int timeOut) {
		int[] rx41Cmd = null;

		try {
			rx41Cmd = connection.sendAndReceive(MeterCmdService
					.createTx41Cmd(timeOut, true));

			return MeterCmdService.parseRx41Cmds(rx41Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Returns the third element of the command 46 reply when parseRx46Cmds accepts it, and 0
	 * otherwise, so a result of 0 also covers a rejected reply.
	 */
	public static int getBatteryStatus(AndroidBluetoothConnection connection) {
		int status = 0;

		try {
			int[] rx46Cmd = connection.sendAndReceive(MeterCmdService
					.createTx46Cmd());

			if (MeterCmdService.parseRx46Cmds(rx46Cmd)) {
				status = rx46Cmd[2];
			}
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}

		return status;
	}

	/**
	 * Sends nothing: after resetting the connection timing, it waits through receiveUtilLength
	 * with 16 and returns what arrives.
	 */
	public static int[] getMeasurementCmd(AndroidBluetoothConnection connection) {
		try {
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			return connection.receiveUtilLength(16);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 61 and does not return the reply; the int[] overload of
	 * getMeasurementCmdForSpO2 parses a command 61 reply that a caller already holds.
	 */
	public static void getMeasurementCmd49ForSpO2(
			AndroidBluetoothConnection connection) {
		try {
			connection.sendAndReceive(MeterCmdService
					.createTx61Cmd());
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 49 and returns the reply parsed as an SpO2Record.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(
			AndroidBluetoothConnection connection) {
		try {
			int[] rx49Cmd;
			rx49Cmd = connection.sendAndReceive(MeterCmdService
					.createTx49Cmd());

			return MeterCmdService.parseRx49Cmd(rx49Cmd);

		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Does no I/O; it only parses a command 61 reply that has already been received.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(int[] rx61Cmd) {
		try {
			return MeterCmdService.parseRx61Cmd(rx61Cmd);

		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Asks with command 2B for the user's stored record count and returns the storage number from
	 * the parsed reply; any failure becomes ExceedRetryTimesException.
	 */
	public static int getMeterCount(AndroidBluetoothConnection connection,
			User user) {
		try {
			int[] rx2BCmd = connection.sendAndReceive(MeterCmdService
					.createTx2BCmd(user));

			return MeterCmdService.parseRx2BCmd(user, rx2BCmd)
					.getStorageNumber();
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * True when the reply's second element is 0x47, 0x48, 0x4B or 0x4C; for example, {0x51, 0x4B,
	 * ...} gives true and {0x51, 0x49, ...} gives false. Null gives false, but an array shorter
	 * than two throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isMeasuring(int[] rx49Cmd) {
		if (rx49Cmd == null) {
			return false;
		}

		if ((rx49Cmd[1] == 0x47) || (rx49Cmd[1] == 0x48)
				|| (rx49Cmd[1] == 0x4B) || (rx49Cmd[1] == 0x4C)) {
			return true;
		}

		return false;
	}

	/**
	 * Byte version of the same test. All four values are below 0x80, so signed bytes compare equal
	 * to them just as ints would.
	 */
	public static boolean isMeasuring(byte[] rx49Cmd) {
		if (rx49Cmd == null) {
			return false;
		}

		if ((rx49Cmd[1] == 0x47) || (rx49Cmd[1] == 0x48)
				|| (rx49Cmd[1] == 0x4B) || (rx49Cmd[1] == 0x4C)) {
			return true;
		}

		return false;
	}

	/**
	 * Sends command 3A with the serving position and returns parseRx3aCmd's verdict; any failure
	 * becomes ExceedRetryTimesException.
	 */
	public static boolean sendCmd3A(AndroidBluetoothConnection connection,
			int ServingPosition) {
		try {
			int[] rx3ACmd = connection.sendAndReceive(MeterCmdService
					.createTx3ACmd(ServingPosition));
			return MeterCmdService.parseRx3aCmd(rx3ACmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 47 with the serving position and a stabilization value derived from it, then
	 * returns the parsed verdict.
	 */
	public static boolean sendCmd47(AndroidBluetoothConnection connection,
			int ServingPosition) {
		int StabilizationTime;
		// Position 1 gives stabilization 0; every other position, including 0 and negative values,
		// gives 1.
		if (ServingPosition == 1)
		{
			StabilizationTime = 0;
		} else
		{
			StabilizationTime = 1;
		}
		try {
			int[] rx47Cmd = connection.sendAndReceive(MeterCmdService
					.createTx47Cmd(ServingPosition, StabilizationTime));
			return MeterCmdService.parseRx47Cmds(rx47Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 41 with the flag false, the same command factoryReset sends with true.
	 */
	public static boolean setMeterInterval(
			AndroidBluetoothConnection connection, int timeOut) {
		try {
			int[] rx41Cmd = connection.sendAndReceive(MeterCmdService
					.createTx41Cmd(timeOut, false));

			return MeterCmdService.parseRx41Cmds(rx41Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 74 with the unit and returns parseRx74Cmds's verdict; any failure becomes
	 * ExceedRetryTimesException.
	 */
	public static boolean setMeterUnit(AndroidBluetoothConnection connection,
			int unit) {
		try {
			int[] rx74Cmd = connection.sendAndReceive(MeterCmdService
					.createTx74Cmd(unit));

			return MeterCmdService.parseRx74Cmds(rx74Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Resets the connection timing, then sends command 43 with the year, month, day and hour; no
	 * reply is read here.
	 */
	public static void startMeasurement(AndroidBluetoothConnection connection,
			int Year, int Month, int Day, int Hour) {
		try {
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			connection.send(MeterCmdService.createTx43Cmd(Year, Month, Day,
					Hour));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends command 50 with 0x00 and reads no reply; unlike the other helpers, it neither catches
	 * nor converts exceptions.
	 */
	public static void turnOffMeter(AndroidBluetoothConnection connection) {
		connection.send(MeterCmdService.createTx50Cmd(0x00));
	}
}
