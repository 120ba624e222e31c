package com.zalvitro.androidreader.billing.exceptions;

/**
 * Thrown when the response contains a bad message.
 */
public class MessageException extends Exception {
	/**
	 * @param message A useful error message.
	 */
	public MessageException(String message) {
		// The message becomes the exception's detail message.
		super(message);
	}
}
