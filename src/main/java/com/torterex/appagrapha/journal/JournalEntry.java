/*
 * Holds one journal record: its type, medication details, a timestamp stored as UTC, the feeling,
 * and a link to a related entry and its time. It also renders a subset of these fields as JSON.
 */
package com.torterex.appagrapha.journal;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalEntry {
	long entryID = -1; // This entry isn't in database yet
	EntryType type;
	String medicationId;
	public String medicationName;
	DateTime timestamp;
	public String feeling;
	long relatedEntry;
	DateTime relatedTimestamp;
	String ndc;
	String reason;
	String form;
	String dosage;
	
	public long getEntryID() {
		return entryID;
	}
	public void setEntryID(long entryID) {
		this.entryID = entryID;
	}
	public EntryType getType() {
		return type;
	}
	public void setType(EntryType type) {
		this.type = type;
	}
	public DateTime getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(DateTime timestamp) {
		this.timestamp = timestamp;
	}
	public String getMedicationName() {
		return medicationName;
	}
	public void setMedicationName(String medicationName) {
		this.medicationName = medicationName;
	}
	public long getRelatedEntry() {
		return relatedEntry;
	}
	public void setRelatedEntry(long relatedEntry) {
		this.relatedEntry = relatedEntry;
	}
	public String getFeeling() {
		return feeling;
	}
	public void setFeeling(String feeling) {
		this.feeling = feeling;
	}
	public DateTime getRelatedTimestamp() {
		return relatedTimestamp;
	}
	/**
	 * Unlike the other setters, this one returns the value it was given.
	 */
	public DateTime setRelatedTimestamp(DateTime relatedTimestamp) {
		this.relatedTimestamp = relatedTimestamp;
		return relatedTimestamp;
	}
	public String getNdc() {
		return ndc;
	}
	public void setNdc(String ndc) {
		this.ndc = ndc;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getForm() {
		return form;
	}
	public void setForm(String form) {
		this.form = form;
	}
	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public String getMedicationId() {
		return medicationId;
	}
	public void setMedicationId(String medicationId) {
		this.medicationId = medicationId;
	}
	/**
	 * 
	 * @return the local timestamp.  We store timestamps as UTC
	 */
	public DateTime getLocalTimestamp() {
		// Shifts the stored UTC wall-clock time into the device's default zone; for example, 12:00
		// UTC becomes 07:00 in a zone five hours behind.
		return timestamp.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}
	/**
	 * Serializes only form, dosage, name, both timestamps and the type name. The id, feeling,
	 * medication id, NDC, reason and related fields are left out. A JSONException is caught and
	 * ignored, so the object holds whatever was added before it.
	 */
	public JSONObject toJSONObject() {
		JSONObject entryJSON = new JSONObject();
		try {
			entryJSON.put("form", form);
			entryJSON.put("dosage", dosage);
			entryJSON.put("name", medicationName);
			entryJSON.put("timestamp", timestamp); // UTC timestamp
			entryJSON.put("local_timestamp", getLocalTimestamp());
			entryJSON.put("type", type.name());
		} catch (JSONException e) { }
		return entryJSON;
	}
	/**
	 * Returns the same fields as toJSONObject, as a JSON string.
	 */
	public String toJSON() {
		return toJSONObject().toString();
	}
}
