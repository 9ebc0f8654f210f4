/*
 * Checked exception that can be built only with a detail message.
 */
package com.torterex.appagrapha.plugin.exceptions;

public class ServerCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}

}
