/*
 * Declares the journal operations for adding, listing, scoring and deleting entries between two
 * times; addEntry may reject duplicates.
 */
package com.torterex.appagrapha.journal;

import hirondelle.date4j.DateTime;

public interface JournalInterface {
	JournalEntry addEntry(JournalEntry entry) throws DuplicateJournalEntryException;
	JournalEntry[] getEntriesBetween(DateTime start, DateTime end);
	float getScoreForMedicationBetween(String medicationId,
			DateTime start, DateTime end);
	long deleteEntriesBetween(DateTime start, DateTime end);
	void deleteEntry(JournalEntry entry);
}
