package com.velveria.pclinklibrary.exceptions;

/**
 * A meter reply failed its checksum test.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class CheckSumErrException extends RuntimeException {

	public CheckSumErrException() {
		super();
	}
}
