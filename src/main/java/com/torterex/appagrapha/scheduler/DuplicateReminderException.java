/*
 * Checked exception that can be built only with a detail message.
 */
package com.torterex.appagrapha.scheduler;

public class DuplicateReminderException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DuplicateReminderException(String message) {
		super(message);
	}
	
}
