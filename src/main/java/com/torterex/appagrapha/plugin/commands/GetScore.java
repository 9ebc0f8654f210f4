/*
 * Computes a score between 0 and 1 for one medication over a requested window and returns it as a
 * string. Arguments are medication id, start millis and end millis. The window is trimmed so it
 * neither extends past now nor starts before the medication's earliest scheduled dose, and the
 * journal's analytics calculator then scores it. Everything runs on a Cordova worker thread.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetScore extends CommandExecutor {
    @Override
    public boolean execute(final CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String medicationID = args.getString(0);

                    Log.v("GetScorePlugin", "Get Score was invoked for " + medicationID);

                    // Device-zone wall-clock time is shifted to UTC, matching the conversion the
                    // dose-count commands use for their bounds.
                    DateTime startTime = DateTime.forInstant(args.getLong(1), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

                    DateTime endTime = DateTime.forInstant(args.getLong(2), TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));

                    DateTime now = DateTime.now(TimeZone.getTimeZone("UTC"));

                    // An end time in the future is pulled back to the present, so the scored
                    // window never runs past now.
                    if (endTime.gt(now)) {
                        endTime = now;
                    }

                    // Don't score the time before the medication's earliest scheduled dose.
                    JournalEntry earliestDoseScheduled = service.getJournal().getEarliestDoseScheduledForMedication(medicationID);

                    Log.v("GetScorePlugin", "Earliest dose is: " + ReflectionToStringBuilder.toString(earliestDoseScheduled));

                    // With no scheduled dose at all, the start stays unchanged; otherwise a start
                    // earlier than the first scheduled dose moves forward to that dose's time.
                    if (earliestDoseScheduled != null && startTime.lt(earliestDoseScheduled.getTimestamp())) {
                        Log.v("GetScorePlugin", "The earliest dose was scheduled for: " + earliestDoseScheduled.getTimestamp());
                        Log.v("GetScorePlugin", "We are asking for score BEFORE we started taking the meds...");
                        startTime = earliestDoseScheduled.getTimestamp();
                    }

                    float score = service.getJournal().getAnalyticsCalculator().getScoreForMedicationBetween(medicationID, startTime, endTime);
                    Log.v("GetScorePlugin", "Survived past getScore plugin... result was: " + score);

                    // NaN is the only float not equal to itself, so this test catches a NaN score
                    // and reports 0 instead.
                    if (score != score) {
                        Log.v("PluginCommand",  "We got NaN! Returning 0!");
                        score = 0;
                    } else if (score > 1) {
                        Log.v("PluginCommand",  "Score greater than 1, returning 1!");
                        score = 1;
                    } else if (score < 0) {
                        Log.v("PluginCommand",  "Score less than 0, returning 0...");
                        score = 0;
                    }

                    Log.v("GetScorePlugin", "result is: " + score);

                    callbackContext.success(String.valueOf(score));
                } catch (JSONException e) {
                    // Only argument parsing throws here, and the error carries the JSON parser's
                    // message.
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }
}
