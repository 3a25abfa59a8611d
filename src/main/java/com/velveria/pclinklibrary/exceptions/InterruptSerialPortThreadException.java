package com.velveria.pclinklibrary.exceptions;

/**
 * The serial link was interrupted while sending or receiving.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class InterruptSerialPortThreadException extends RuntimeException {

	public InterruptSerialPortThreadException() {
		super();
	}
}
