package com.torterex.appagrapha.plugin.database;

// Sort-of struct for dosage events from the SQL database (mostly just taken dosage events, right now).
public class DosageEvent {
  public long dosageAt;
  public String medication;
  public String medication_id;
  public String ndcs;
  public boolean doseTaken;
  public long utcTimestamp;
  public String feeling;
  public String dosage;
  public String form;
}
