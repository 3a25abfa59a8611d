package com.velveria.pclinklibrary.exceptions;

/**
 * A Bluetooth adapter operation of BluetoothUtil failed.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class AndroidDeviceBluetoothUtilException extends RuntimeException {

	public AndroidDeviceBluetoothUtilException(String message) {
		super(message);
	}
}
