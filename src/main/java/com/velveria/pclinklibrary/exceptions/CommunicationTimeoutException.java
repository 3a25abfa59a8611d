package com.velveria.pclinklibrary.exceptions;

/**
 * No reply arrived from the meter within the receive timeout.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class CommunicationTimeoutException extends RuntimeException {

	public CommunicationTimeoutException() {
		super();
	}
}
