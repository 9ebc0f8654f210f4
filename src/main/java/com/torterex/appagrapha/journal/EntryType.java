package com.torterex.appagrapha.journal;

/**
 * EntryType is used as a type in a JournalEntry.  See that class.
 * @see JournalEntry
 */
public enum EntryType {
	/**
	 * These numbers must stay in step with the cases in fromShort.
	 */
	DOSE_SCHEDULED (1),
	DOSE_TAKEN (2),
	DOSE_SKIPPED (3),
	SNOOZED_ALARM (4),
	PRESSED_SNOOZE (5);
	
	private short value;
	private EntryType(int value) {
		this.setValue((short) value);
	}
	
	/**
	 * Maps a stored TYPE value back to a constant. Any value outside 1 to 5 yields null.
	 */
	public static EntryType fromShort(short val) {
		switch(val) {
		case 1: return DOSE_SCHEDULED;
		case 2: return DOSE_TAKEN;
		case 3: return DOSE_SKIPPED;
		case 4: return SNOOZED_ALARM;
		case 5: return PRESSED_SNOOZE;
		}
		return null;
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}
}
