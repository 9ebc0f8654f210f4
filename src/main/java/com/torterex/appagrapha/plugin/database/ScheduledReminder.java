/*
 * Carries one medication reminder. It holds the medication's identity, form, dosage and NDC, plus
 * a start time, end time and repeat interval, with the times as date4j DateTime values.
 * buildReminder fills these schedule fields. The constructor sets defaults for the fields
 * buildReminder leaves out.
 */
package com.torterex.appagrapha.plugin.database;

import hirondelle.date4j.DateTime;

// Sort-of struct for a scheduled medication reminder.
public class ScheduledReminder {
  /**
   * Neither the constructor nor buildReminder sets this boxed id, so it stays null until assigned
   * elsewhere.
   */
  public Integer id;
  public String medicationID;
  public String medicationName;
  public String form;
  public String ndc;
  public String dosage;
  public DateTime startTime;
  public DateTime endTime;
  public long interval;
  public boolean oneTime;
  /**
   * A value of -1 together with androidTimerSet false marks a reminder that has no Android timer
   * registered yet.
   */
  public Integer androidTimerId;
  public boolean androidTimerSet;

  public ScheduledReminder() {
    oneTime = false;
    androidTimerId = -1;
    androidTimerSet = false;
  }

  /**
   * The parameters take dosage before ndc. The id, oneTime and timer fields keep the constructor
   * defaults: null, false, -1 and false.
   */
  public static ScheduledReminder buildReminder(String medicationID,
                                                String medicationName,
                                                String form,
                                                String dosage,
                                                String ndc,
                                                DateTime startTime,
                                                long interval,
                                                DateTime endTime) {
    ScheduledReminder reminder = new ScheduledReminder();

    reminder.medicationID = medicationID;
    reminder.medicationName = medicationName;
    reminder.form = form;
    reminder.ndc = ndc;
    reminder.dosage = dosage;
    reminder.startTime = startTime;
    reminder.interval = interval;
    reminder.endTime = endTime;

    return reminder;
  }

  /**
   * A compact summary for logging. It omits id, form, dosage, ndc, oneTime and androidTimerSet.
   */
  @Override
  public String toString() {
    StringBuffer objStr = new StringBuffer("ScheduledReminder[");
    objStr.append("medicationId=" + medicationID + ",");
    objStr.append("medicationName=" + medicationName + ",");
    objStr.append("startTime=" + startTime + ",");
    objStr.append("endTime=" + endTime + ",");
    objStr.append("interval=" + interval + ",");
    objStr.append("androidTimerId=" + androidTimerId + "]");
    return objStr.toString();
  }
}
