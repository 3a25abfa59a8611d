package com.velveria.pclinklibrary.exceptions;

/**
 * Every retry of a command went without a usable reply.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class ExceedRetryTimesException extends RuntimeException {

	public ExceedRetryTimesException() {
		super();
	}
}
