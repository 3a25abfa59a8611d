package com.velveria.pclinklibrary.exceptions;

/**
 * The serial port (USB driver) is not connected.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class NotConnectSerialPortException extends RuntimeException {

	public NotConnectSerialPortException() {
		super();
	}
}
