package com.velveria.pclinklibrary.util;

/**
 * Hex helpers for NFC block addresses and payloads. Two-byte forms are high byte first
 * (index 0), as NFCUtil reads them.
 */
public class Helper {

	/** 300 gives {0x01, 0x2C}. Only the low 16 bits are kept. */
	public static byte[] ConvertIntTo2bytesHexaFormat(int value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((value >> 8) & 0xFF);
		bytes[1] = (byte) (value & 0xFF);
		return bytes;
	}

	/** Reverse of ConvertIntTo2bytesHexaFormat: {0x01, 0x2C} gives 300. */
	public static int Convert2bytesHexaFormatToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}

	/** The first length bytes as upper-case hex, two digits each: {0x07, 0xFF} gives "07FF". */
	public static String ConvertHexBytesToString(byte[] bytes, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return builder.toString();
	}

	/** Reads hex digit pairs: "07FF" gives {0x07, 0xFF}. An odd trailing digit is ignored. */
	public static byte[] ConvertStringToHexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Makes the string exactly digits characters long: shorter strings are padded with leading
	 * '0', longer ones keep their first digits characters. ("7FF", 4) gives "07FF".
	 */
	public static String StringForceDigit(String value, int digits) {
		StringBuilder builder = new StringBuilder(value);
		while (builder.length() < digits) {
			builder.insert(0, '0');
		}
		return builder.substring(0, digits);
	}
}
