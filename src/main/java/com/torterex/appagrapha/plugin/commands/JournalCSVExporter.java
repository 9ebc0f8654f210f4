/*
 * Exports every entry of the service's journal as a CSV document and hands the file to Android's
 * share chooser. execute writes a header row and then one row per entry from journalEntryToRow
 * into an in-memory StringWriter. saveCSVLocally then writes that text to a new file in the public
 * Downloads directory. The file's URI is attached to an ACTION_SEND intent launched through the
 * Cordova activity. The JavaScript callback receives success, or an error message when the file
 * could not be written.
 */
package com.torterex.appagrapha.plugin.commands;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.opencsv.CSVWriter;
import com.torterex.appagrapha.journal.Journal;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.AppagraphaService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

public class JournalCSVExporter extends CommandExecutor {

  /**
   * Builds one CSV row in the same column order as the header in execute: id, three timestamps,
   * type, medication, form, dosage, reason and feeling. Reordering either list alone would
   * misalign the columns. A missing related timestamp becomes an empty cell rather than a null.
   */
  private String[] journalEntryToRow(JournalEntry entry) {
    ArrayList<String> rowList = new ArrayList<String>();
    rowList.add(Long.toString(entry.getEntryID()));
    rowList.add(entry.getTimestamp().format("YYYY-MM-DD hh:mm:ss"));
    rowList.add(entry.getLocalTimestamp().format("YYYY-MM-DD hh:mm:ss"));
    rowList.add(entry.getRelatedTimestamp() == null ? "" : entry.getRelatedTimestamp().format("YYYY-MM-DD hh:mm:ss"));
    rowList.add(entry.getType().toString());
    rowList.add(entry.getMedicationName());
    rowList.add(entry.getForm());
    rowList.add(entry.getDosage());
    rowList.add(entry.getReason());
    rowList.add(entry.getFeeling());

    return rowList.toArray(new String[rowList.size()]);
  }

  /**
   * Writes the CSV text to a file in the public Downloads directory, creating that directory first
   * when it is absent. createTempFile inserts a generated part between the "appagrapha_journal"
   * prefix and the ".csv" suffix, so repeated exports never overwrite each other. An IOException
   * is only logged here, and the method returns null only when the file itself could not be
   * created; execute treats null as failure.
   */
  private File saveCSVLocally(String csvData) {
    File outputDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS);
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }
    File outputFile = null;
    try {
      Log.v("JournalCSVExporter", "We would like to create a tempfile in: " + outputDir.getAbsolutePath());
      outputFile = File.createTempFile("appagrapha_journal", ".csv",
                                       outputDir);

      FileOutputStream out = new FileOutputStream(outputFile);
      // getBytes encodes with the platform default charset, and the logged count re-encodes the
      // same string, so it equals the number of bytes written.
      out.write(csvData.getBytes());
      Log.v("JournalCSVExporter", "Wrote this many bytes to output: " + csvData.getBytes().length);

      out.flush();
      out.close();
    } catch (IOException e) {
      Log.v("JournalCSVExporter", "Error saving CSV locally...");
      e.printStackTrace();
    }

    return outputFile;
  }

  @Override
  public boolean execute(CordovaInterface cordova,
                         AppagraphaService service,
                         String action,
                         JSONArray args,
                         CallbackContext callbackContext) {

    Journal journal = service.getJournal();

    // All rows are collected in memory first, so the complete document exists before any file is
    // created.
    StringWriter stringWriter = new StringWriter();
    CSVWriter journalWriter = new CSVWriter(stringWriter);

    // Header row; its order must match the cells built by journalEntryToRow.
    journalWriter.writeNext(
        new String[] {
          "id",
          "timestamp",
          "local timestamp",
          "related timestamp",
          "type",
          "medication",
          "form",
          "dosage",
          "reason",
          "feeling"
        }
    );

    for (JournalEntry entry : journal) {
      journalWriter.writeNext(journalEntryToRow(entry));
    }

    try {
      // Flushing and closing the CSVWriter pushes any buffered rows into the StringWriter before
      // its text is read on the next step.
      journalWriter.flush();
      journalWriter.close();

      File outputFile = saveCSVLocally(stringWriter.toString());
      // saveCSVLocally swallows its own IOException, so a null file is turned back into one here
      // to reach the shared error path below.
      if (outputFile == null) {
        throw new IOException("Could not save the CSV file");
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      Log.v("JournalCSVExporter", "Saving to file:" + outputFile.getAbsolutePath());
      Uri csvUri = Uri.fromFile(outputFile);
      shareIntent.setType("*/*");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Appagrapha Journal Entries");
      shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
      // The chooser is started with request code 1, but this method does not wait for a result and
      // reports success right after launching it.
      cordova.getActivity().startActivityForResult(Intent.createChooser(shareIntent, "Send Via"), 1);

      // deleteOnExit only marks the file for removal when the VM exits, so the receiving app can
      // still read it after this method returns.
      outputFile.deleteOnExit();
      callbackContext.success();
    } catch (IOException e) {
      Log.v("JournalCSVExporter", "Error exporting CSV...");
      e.printStackTrace();
      callbackContext.error("Error exporting CSV: " + e.getMessage());
    }

    // Returns true whether or not the export worked; the outcome reaches JavaScript only through
    // callbackContext.
    return true;
  }

}
