/*
 * Checked exception raised when a request cannot be signed; it carries a message and, where there
 * is one, the underlying cause.
 */
package com.soltatra.android.sso.auth;

/**
 * Thrown when a request can't be signed.
 */
public class AuthorizerException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthorizerException(String message) {
		super(message);
	}

	public AuthorizerException(String message, Throwable cause) {
		super(message, cause);
	}
}
