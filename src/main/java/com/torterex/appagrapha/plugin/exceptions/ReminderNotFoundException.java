/*
 * Checked exception whose only constructor passes the caller's detail message up to Exception.
 */
package com.torterex.appagrapha.plugin.exceptions;

public class ReminderNotFoundException extends Exception {
	
	public ReminderNotFoundException(String message) {
		super(message);
	}

}
