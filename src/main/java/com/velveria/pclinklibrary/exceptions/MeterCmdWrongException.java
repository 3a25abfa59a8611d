package com.velveria.pclinklibrary.exceptions;

/**
 * A meter reply had the wrong command code or length.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class MeterCmdWrongException extends RuntimeException {

	public MeterCmdWrongException(String message) {
		super(message);
	}
}
