/*
 * Records a dose the user took or skipped as a journal entry, working on the calling thread. It
 * parses eleven positional arguments and stamps the entry with the current UTC time and a related
 * time shifted from local time to UTC. It then stores the entry through the service. The outcome
 * reaches JavaScript through the kept-open callback, and true is returned whatever happens.
 */
package com.torterex.appagrapha.plugin.commands;

import android.util.Log;

import com.torterex.appagrapha.journal.DuplicateJournalEntryException;
import com.torterex.appagrapha.journal.EntryType;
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

public class AddDose extends CommandExecutor {
    @Override
    public boolean execute(CordovaInterface cordova, AppagraphaService service, String action, JSONArray args, CallbackContext callbackContext) {
        try {
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            // NO_RESULT with keepCallback holds the JavaScript callback open, so the later success
            // or error still reaches it.
            callbackContext.sendPluginResult(r);

            // Arguments 0 and 3 are read but discarded; reading them still makes a missing value
            // fail with JSONException.
            args.getString(0); // not used
            String medicationName = args.getString(1);
            String medicationId = args.getString(2);
            args.getLong(3); // not used
            String feeling = args.getString(4);
            boolean doseTaken = args.getBoolean(5);
            String ndc = args.getString(6);
            String form = args.getString(7);
            String dosage = args.getString(8);
            long relatedTime = args.getLong(9);
            String reason = args.getString(10);

            JournalEntry entry = new JournalEntry();
            entry.setMedicationName(medicationName);
            entry.setMedicationId(medicationId);
            entry.setFeeling(feeling);
            entry.setForm(form);
            entry.setDosage(dosage);
            entry.setNdc(ndc);

            // relatedTime is epoch milliseconds taken as local wall time and shifted to UTC, so
            // 08:00 on a device at UTC-5 becomes 13:00.
            DateTime relatedDateTime = DateTime.forInstant(relatedTime, TimeZone.getDefault()).changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
            entry.setRelatedTimestamp(relatedDateTime);
            entry.setTimestamp(DateTime.now(TimeZone.getTimeZone("UTC")));
            entry.setReason(reason);

            // False maps to DOSE_SKIPPED, so the entry is always one of these two types.
            if (doseTaken) {
                entry.setType(EntryType.DOSE_TAKEN);
            } else {
                entry.setType(EntryType.DOSE_SKIPPED);
            }
            Log.v("AddDosagePlugin", "Recorded the following dose: " + ReflectionToStringBuilder.toString(entry));

            service.addJournalEntry(entry);
            callbackContext.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("Error adding dose: " + e.getMessage());
        } catch (DuplicateJournalEntryException e) {
            e.printStackTrace();
            callbackContext.error("Error adding dose: " + e.getMessage());
        }

        return true;
    }
}
