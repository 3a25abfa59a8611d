package com.velveria.pclinklibrary.exceptions;

/**
 * The device has no Bluetooth adapter.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class NotSupportBluetoothException extends RuntimeException {

	public NotSupportBluetoothException(String message) {
		super(message);
	}
}
