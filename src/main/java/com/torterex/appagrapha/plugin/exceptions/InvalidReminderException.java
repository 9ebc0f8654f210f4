/*
 * Checked exception that can be built with a detail message, or without one, leaving getMessage
 * null.
 */
package com.torterex.appagrapha.plugin.exceptions;

public class InvalidReminderException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidReminderException(String message) {
		super(message);
	}

	public InvalidReminderException() { }

}
