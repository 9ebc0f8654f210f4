package com.torterex.appagrapha.journal;

/**
 * This exception is thrown when a duplicate entry is created
 *
 * @see Journal
 */

public class DuplicateJournalEntryException extends Exception {
	/**
	 * Fixed at 1 so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public DuplicateJournalEntryException(String string) {
		super(string);
	}
}
