/*
 * Computes an adherence score for each medication ID in argument 0 by comparing DOSE_TAKEN with
 * DOSE_SCHEDULED journal entries, counted over all time up to now. IDs are parsed on the calling
 * thread. Counting and scoring run on Cordova's thread pool, and the array of rows goes back
 * through the kept-open callback. Each row holds the time range, both counts, a score from 0 to
 * 100 and the medication ID.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculateAnalytics extends CommandExecutor {
    public final String TAG = "CalculateAnalytics";

    @Override
    public synchronized boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, final JSONArray args, final CallbackContext callbackContext) {
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        try {
            // A missing or non-array argument 0 already fails here and lands in the outer catch.
            Log.v(TAG, "We will look up analytics for ID: " + args.getJSONArray(0));

            final JSONArray jsonMedicationIds = args.getJSONArray(0);
            // The IDs are copied into a final array so the Runnable can still use them after
            // execute returns.
            final String[] medicationIds = new String[jsonMedicationIds.length()];
            for (int i = 0; i < jsonMedicationIds.length(); i++) {
                String medicationId = jsonMedicationIds.getString(i);
                medicationIds[i] = medicationId;
            }

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    JSONArray scoresArray = new JSONArray();

                    // Count analytics in ALL TIME. Start at beginning of unix time (Jan 01 1970)
                    DateTime startTime = DateTime.forInstant(0, TimeZone.getTimeZone("UTC"));
                    // The end is the current instant in UTC, so the range covers every entry up to
                    // now.
                    DateTime endTime = DateTime.forInstant(System.currentTimeMillis(), TimeZone.getTimeZone("UTC"));


                    for (String medicationId : medicationIds) {
                        JSONObject scoreRow = new JSONObject();

                        try {
                            long dosesTaken = service.getJournal().getAnalyticsCalculator().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_TAKEN, medicationId, startTime, endTime);
                            long dosesScheduled = service.getJournal().getAnalyticsCalculator().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_SCHEDULED, medicationId, startTime, endTime);

                            scoreRow.put("start_time", startTime);
                            scoreRow.put("end_time", endTime);
                            scoreRow.put("doses_taken", dosesTaken);
                            scoreRow.put("doses_scheduled", dosesScheduled);
                            // A zero count on either side gives a score of 0 without dividing,
                            // including the case of doses taken with nothing scheduled.
                            if (dosesTaken == 0 || dosesScheduled == 0) {
                                scoreRow.put("score", 0);
                                Log.v(TAG, "Returning a 0 because either doses taken or scheduled was zero...");
                            } else {
                                BigDecimal taken = new BigDecimal(dosesTaken);
                                BigDecimal scheduled = new BigDecimal(dosesScheduled);
                                Log.v(TAG, "We want to divide " + dosesTaken + " by " + dosesScheduled);
                                // The ratio is divided to three decimals, rounded half up, clamped
                                // to 0..1 and scaled by 100. For example, 7 taken of 9 scheduled
                                // gives 0.778, about 77.8, and 12 of 10 gives 1.2, clamped to 100.
                                double result = taken.divide(scheduled, 3, RoundingMode.HALF_UP).doubleValue();
                                Log.v(TAG, "The result is: " + result);
                                if (result < 0.0) {
                                    result = 0.0;
                                } else if (result > 1.0) {
                                    result = 1.0;
                                }
                                scoreRow.put("score", 100 * result);
                            }
                            scoreRow.put("medication_id", medicationId);

                            scoresArray.put(scoreRow);
                        } catch (JSONException e) {
                            Log.v(TAG, "Error calculating analytics: " + e.getMessage());
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }

                    Log.v(TAG, "Analytics successfully calculated: " + ReflectionToStringBuilder.toString(scoresArray));

                    callbackContext.success(scoresArray);
                }
            });
        } catch (JSONException e) {
            Log.v(TAG, "Error calculating analytics: " + e.getMessage());
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

        return true;
    }
}
