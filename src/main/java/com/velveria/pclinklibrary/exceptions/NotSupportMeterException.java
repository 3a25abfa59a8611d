package com.velveria.pclinklibrary.exceptions;

/**
 * The connected meter could not be identified as a supported model.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class NotSupportMeterException extends RuntimeException {

	public NotSupportMeterException() {
		super();
	}
}
