/*
 * Checked exception with only the implicit no-argument constructor, so no message.
 */
package com.torterex.appagrapha.plugin.exceptions;

public class InvalidAlarmIntentException extends Exception {

	private static final long serialVersionUID = 1L;

}
