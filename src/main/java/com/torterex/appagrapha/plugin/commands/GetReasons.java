/*
 * Tallies why doses of one medication were skipped between two epoch-millisecond bounds and
 * returns a JSON object mapping a readable reason to a count. Each DOSE_SKIPPED entry's raw reason
 * code is mapped to a display label and counted. An extra "Dose not recorded" count covers
 * scheduled doses with neither a taken nor a skipped entry. All parsing, queries and the reply run
 * on a Cordova worker thread.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetReasons extends CommandExecutor {
    @Override
	public boolean execute(CordovaInterface cordova, final AppagraphaService service, String action, JSONArray args, final CallbackContext callbackContext) {
		final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String medicationId = args.getString(0);
					long startMillis = args.getLong(1);
					long endMillis = args.getLong(2);
					DateTime startTime = DateTime.forInstant(startMillis, TimeZone.getTimeZone("UTC"));
					DateTime endTime = DateTime.forInstant(endMillis, TimeZone.getTimeZone("UTC"));

					Log.v("GetReasons", "Trying to match medicationId: " + medicationId + " between " + startTime + " and " + endTime);

					HashMap<String, Long> reasonCount = new HashMap<String, Long>();
					JournalEntry[] doseSkippedEntries = service.getJournal().getEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_SKIPPED, medicationId, startTime, endTime);

					Log.v("PluginCommand", "We have this many skipped dose entries: " + doseSkippedEntries.length);

					// Different unrecognised codes all map to "Unknown" and share one bucket; for
					// example, two entries with unrecognised codes give "Unknown": 2.
					for (JournalEntry entry: doseSkippedEntries) {
						String reason = niceReason(entry.getReason());

						// Seeding 0 before incrementing lets the first hit for a label become 1.
						if (!reasonCount.containsKey(reason)) {
							reasonCount.put(reason, 0L);
						}

						long count = reasonCount.get(reason);
						reasonCount.put(reason, count + 1);
					}

					// Added after the loop, and niceReason never returns this label, so it cannot
					// overwrite a skip count.
					reasonCount.put("Dose not recorded", getNumberMissed(medicationId, startTime, endTime, doseSkippedEntries.length));

					Log.v("GetReasons", "Success: reasonCount is: " + ReflectionToStringBuilder.toString(reasonCount));

					callbackContext.success(new JSONObject(reasonCount));
				} catch (Exception e) {
					Log.v("GetReasons", "Failure: " + e.getMessage());
					e.printStackTrace();
					callbackContext.error("ERROR: " + e.getMessage());
				}
			}

			// Derives unrecorded doses as scheduled minus taken minus skipped over the same window
			// and medication; for 10 scheduled, 6 taken and 2 skipped it returns 2.
			private Long getNumberMissed(String medicationId, DateTime startTime, DateTime endTime, int numberSkipped) {
				long numberTaken = service.getJournal().getAnalyticsCalculator().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_TAKEN, medicationId, startTime, endTime);
				long numberScheduled = service.getJournal().getAnalyticsCalculator().countEntriesWithTypeAndMedicationIdBetween(EntryType.DOSE_SCHEDULED, medicationId, startTime, endTime);

				long total = numberScheduled - numberTaken - numberSkipped;

				// Clamped at zero because more taken and skipped entries than scheduled ones would
				// otherwise give a negative count; for example, 5 scheduled, 4 taken and 2 skipped
				// gives -1, which is reported as 0.
				if (total < 0) {
					return 0L;
				} else {
					return total;
				}
			}

			// Maps raw reason codes to display labels by exact, case-sensitive match; any other
			// code becomes "Unknown" and is logged.
			private String niceReason(String reason) {
				String niceName = "Unknown";

				if (reason.equals("vacation")) {
					niceName = "Vacation";
				} else if (reason.equals("side_effects")) {
					niceName = "Side Effects";
				} else if (reason.equals("financial")) {
					niceName = "Financial";
				} else if (reason.equals("prescriber_recommendation")) {
					niceName = "Prescriber Recommendation";
				} else if (reason.equals("dose_already_taken")) {
					niceName = "Dose already taken";
				} else if (reason.equals("other")) {
					niceName = "Other";
				} else {
					Log.v("PluginCommand", "Unknown reason for missing medication: " + reason);
				}

				return niceName;
			}
		});

		return true;
	}
}
