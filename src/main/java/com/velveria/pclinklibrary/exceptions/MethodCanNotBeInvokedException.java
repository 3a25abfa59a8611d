package com.velveria.pclinklibrary.exceptions;

/**
 * The connected meter does not support the requested operation.
 * Unchecked: the library throws it from methods that declare no throws clause.
 */
public class MethodCanNotBeInvokedException extends RuntimeException {

	public MethodCanNotBeInvokedException(String message) {
		super(message);
	}
}
