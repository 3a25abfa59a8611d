/*
 * Converts between the box's byte formats and Java values: four-byte little-endian second counts
 * from BASE_DATE, chamber flag bytes, hex strings and image headers read from a file. parseKeyData
 * combines timeFromBytes with flag decoding, and timeToBytes is the inverse of timeFromBytes.
 */
package com.peldeza.bluetooth.le;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {
	public static final String TAG = Liif7BleApi.class.getSimpleName();
	public final static int BOX_TIME_BYTES = 4;
	public final static GregorianCalendar BASE_DATE = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
	public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.MEDIUM);
	public final static char IMAGE_TYPE_A = 'A', IMAGE_TYPE_B = 'B';

	/**
	 * Reads bytes 0 to 3 as an unsigned little-endian second count from BASE_DATE; {0x10,0,0,0}
	 * gives 16 seconds, so the result is BASE_DATE plus 16000 ms. Arrays shorter than four bytes
	 * throw.
	 */
	public static long timeFromBytes(byte[] srcBytes) {
		toHex(srcBytes);
		long second = 0;
		byte[] bytes = srcBytes;
		for (int i = 0; i < Utils.BOX_TIME_BYTES; i++) {
			second += (((long) bytes[i]) & 0xff) << (8 * i);
		}
		long value = BASE_DATE.getTimeInMillis() + second * 1000;
		return value;
	}

	public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking makes negative bytes unsigned, so -1 becomes FF rather than a sign-extended
			// value.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte toFlags(boolean[] chamberStatus, boolean yesMenu) {
		// Bit 7 is set for yesMenu and bit i for each true chamber i; chambers {true,false,true}
		// with yesMenu false give 5.
		byte flags = (byte) (yesMenu ? (1 << 7) : 0x00);

		if (chamberStatus == null)
			return flags;

		for (int i = 0; i < chamberStatus.length; i++)
			if (chamberStatus[i])
				flags |= (1 << i);
		return flags;
	}

	public static Liif7KeyData parseKeyData(byte[] bytes, int keyCount) {
		// Accepts exactly five bytes only: four time bytes followed by one flag byte whose bit j
		// is chamber j.
		if (bytes == null || bytes.length != BOX_TIME_BYTES + 1) {
			return null;
		}
		Liif7KeyData keyData = new Liif7KeyData(keyCount);
		byte[] timeBytes = new byte[BOX_TIME_BYTES];
		System.arraycopy(bytes, 0, timeBytes, 0, BOX_TIME_BYTES);
		keyData.timeMilliSec = Utils.timeFromBytes(timeBytes);
		byte chamberFlag = bytes[BOX_TIME_BYTES];
		for (int j = 0; j < keyCount; j++) {
			keyData.chamberStatus[j] = ((chamberFlag >> j) & 1) > 0;
		}
		StringBuilder debugString = new StringBuilder();
		for (boolean chamber : keyData.chamberStatus) {
			debugString.append(chamber ? "O" : "X");
		}
		Utils.DATE_FORMAT.format(new Date(keyData.timeMilliSec));
		debugString.toString();
		return keyData;
	}

	public static ImageInfo readImageInfo(File zippedBinary, byte temp[]) {
		if (zippedBinary == null || !zippedBinary.isFile() || !zippedBinary.exists())
			return null;
		boolean ok = true;
		InputStream zippedStream = null;
		// A buffer supplied by the caller is reused; it must hold at least 12 bytes because the
		// fields below read up to index 11.
		if (temp == null)
			temp = new byte[16];
		try {
			zippedStream = new FileInputStream(zippedBinary);
			zippedStream.read(temp, 0, temp.length);
		} catch (IOException e) {
			ok = false;
		} finally {
			try {
				if (zippedStream != null)
					zippedStream.close();
			} catch (IOException e) {
			}
		}

		if (!ok)
			return null;
		ImageInfo info = new ImageInfo();
		// Header fields are little-endian: bytes 4-5 give ver, 6-7 give len and 8-11 the uid, and
		// the low bit of ver selects type B over A.
		info.ver = Utils.toShort(temp[5], temp[4]);
		info.len = Utils.toShort(temp[7], temp[6]);

		info.imgType = ((info.ver & 0x1) == 0x1) ? Utils.IMAGE_TYPE_B : Utils.IMAGE_TYPE_A;

		System.arraycopy(temp, 8, info.uid, 0, 4);
		return info;
	}

	public static byte[] timeToBytes(long timeMillisecond) {
		// Sub-second parts are truncated: 16500 ms after BASE_DATE gives 16 seconds and the bytes
		// {0x10,0,0,0}.
		int second = (int) ((timeMillisecond - BASE_DATE.getTimeInMillis()) / 1000);
		byte[] result = new byte[] { (byte) (second & 0xff), (byte) ((second >> 8) & 0xff),
				(byte) ((second >> 16) & 0xff), (byte) ((second >> 24) & 0xff) };
		toHex(result);
		return result;
	}

	public static short toShort(byte hi, byte lo) {
		// lo is masked so its sign cannot borrow from hi: hi 0x01 with lo 0xFF gives 511.
		return (short) ((hi << 8) + (lo & 0xff));
	}

}
