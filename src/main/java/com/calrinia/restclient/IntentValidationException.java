/*
 * Checked exception that the request Bundle builder throws when it rejects a value.
 */
package com.calrinia.restclient;

public class IntentValidationException extends Exception {

	private static final long serialVersionUID = 7556804816604240020L;

	public IntentValidationException(String detailMessage) {
		super(detailMessage);
	}
}
