/*
 * Keeps a local journal held by the service in step with a remote JSON API over HTTP. doSync
 * drives a run: it sets the DOING_SYNC flag, pulls server entries newer than the stored LAST_SYNC
 * one at a time through the count and offset endpoints, and then posts each local entry from a
 * recent window to the add endpoint. Each request builds its own client, reads the whole body into
 * a string and passes it to a small parser, and turns transport or status failures into
 * ServerCommunicationException. The synchronized methods share the instance's monitor, so doSync,
 * recentSync, the download and the single queries don't overlap on one uploader.
 */
package com.torterex.appagrapha.plugin;

import com.loopj.android.airbrake.AirbrakeNotifier;
import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;
import com.torterex.appagrapha.plugin.exceptions.ServerCommunicationException;

import hirondelle.date4j.DateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DataUploader {

    final String TAG = "DataUploader";

    /**
     * Gates only the extra logging in the upload paths; the other debugLog calls run regardless of
     * it.
     */
    final boolean DEBUG = true;

    /**
     * Seconds; each client multiplies it by 1000 to get the 10000 ms that HttpClient expects for
     * both the connect and the socket-read timeout.
     */
    static final int HTTP_TIMEOUT = 10;

    /**
     * json-simple parser used only to turn the studyMemberships setting into an array; being a
     * field, it is reused across uploads.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * Source of settings, logging and the local journal; every method reads through it, so it must
     * be set before any call.
     */
    AppagraphaService service;

    public DataUploader(AppagraphaService service) {
        this.service = service;
    }

    /**
     * Reads the "server" setting on each call, so a changed setting applies to the next request;
     * null or empty stops before any URL is built.
     */
    public String getServer() throws ServerCommunicationException {
        String serverHostname = service.getSetting("server");
        service.debugLog("Our server hostname is: " + serverHostname);
        if (serverHostname == null || serverHostname.equals("")) {
            throw new ServerCommunicationException("Can't resolve server!");
        }

        return serverHostname;
    }

    /**
     * Plain concatenation: the setting must hold everything before the path (scheme and host), and
     * since every path starts with "/", no slash is inserted here.
     */
    public String buildServerUrl(String path) throws ServerCommunicationException {
        return this.getServer() + path;
    }

    /**
     * Expects a JSON object with a numeric "at" field; a missing field or a non-object body raises
     * JSONException.
     */
    public long parseLastUploadResponse(String lastUploadResponse) throws JSONException, ParseException {
        JSONObject response = null;
        response = new JSONObject(lastUploadResponse);

        return response.getLong("at");
    }

    /**
     * Returns the parsed entry, or null when the body has no "id" or isn't valid JSON, because the
     * parser absorbs JSON errors. The timestamp goes out as decimal epoch milliseconds; a non-200
     * status or transport error becomes ServerCommunicationException.
     */
    public synchronized JournalEntry getRecentJournalEntryAfter(String uuid, long timestamp) throws ServerCommunicationException
    {
        HttpClient httpclient = new DefaultHttpClient();
        // set a timeout
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT*1000);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT*1000);

        StringBuilder strResponse = new StringBuilder();

        String url = this.buildServerUrl("/v1/api/most_recent_journal_entry_after.json?uuid=" +  uuid + "&timestamp=" + String.valueOf(timestamp));
        service.debugLog("GetRecentJournalEntry URL: " + url);
        HttpGet httpget = new HttpGet(url);

        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;

                // Lines are joined without separators, which keeps JSON valid but drops newlines
                // inside string values.
                while ((line = reader.readLine()) != null)
                    strResponse.append(line);
                return parseJournalEntryResponse(strResponse.toString());

            } else {
                // we didn't get a 200 OK!
                throw new ServerCommunicationException("Did not receive a 200 response from server...");
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this clause has to come before the
            // IOException one; both end in the same exception.
            e.printStackTrace();
            throw new ServerCommunicationException("Did not receive a 200 response from server...");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerCommunicationException("Did not receive a 200 response from server...");
        }
    }

    /**
     * Absence of "id" means no entry. "timestamp" and "related_timestamp" are epoch-millisecond
     * strings turned into UTC DateTimes, and the optional text fields are set only when present,
     * leaving the rest at the entry's defaults.
     */
    private JournalEntry parseJournalEntryResponse(String journalResponse) {

        JSONObject json = null;
        JournalEntry result = null;

        try {
            json = new JSONObject(journalResponse);
            if(!json.has("id")) {
                return null;
            } else {

                result = new JournalEntry();

                // Long.parseLong failures are not caught here, so a non-numeric timestamp
                // propagates to the caller as NumberFormatException rather than giving null.
                DateTime timestamp = DateTime.forInstant(Long.parseLong(json.getString("timestamp")), TimeZone.getTimeZone("UTC"));
                result.setTimestamp(timestamp);
                if(json.has("related_timestamp")) {
                    DateTime relatedTimestamp = DateTime.forInstant(Long.parseLong(json.getString("related_timestamp")), TimeZone.getTimeZone("UTC"));
                    result.setRelatedTimestamp(relatedTimestamp);
                }
                if(json.has("feeling"))
                    result.setFeeling(json.getString("feeling"));
                if(json.has("form"))
                    result.setForm(json.getString("form"));
                if(json.has("dosage"))
                    result.setDosage(json.getString("dosage"));
                if(json.has("reason"))
                    result.setReason(json.getString("reason"));
                if(json.has("medication_id"))
                    result.setMedicationId(json.getString("medication_id"));
                if(json.has("medication_name"))
                    result.setMedicationName(json.getString("medication_name"));
                if(json.has("ndc"))
                    result.setNdc(json.getString("ndc"));

                // "type" must exactly name an EntryType constant; otherwise valueOf throws
                // IllegalArgumentException, which this method does not catch.
                result.setType(EntryType.valueOf(json.getString("type")));

                return result;
            }

        } catch (JSONException e) {
            // JSON failures return null, the same value as "no entry", so callers can't tell the
            // two apart.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns the "at" value of the server's last journal entry for this uuid. Each failure kind
     * gets its own message, and parse failures carry the raw body for diagnosis.
     */
    public synchronized long getLastJournalEntryRecordedAt(String uuid) throws ServerCommunicationException {
        // Create a new HTTP client
        HttpClient httpclient = new DefaultHttpClient();
        // set a timeout
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT*1000);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT*1000);
        // Verbose response string
        StringBuilder strResponse = new StringBuilder();

        String url = this.buildServerUrl("/v1/api/last_journal_entry.json?uuid=" +  uuid);
        service.debugLog("LastDose URL: " + url);
        HttpGet httpget = new HttpGet(url);

        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = reader.readLine()) != null)
                    strResponse.append(line);
                // A body without a numeric "at" raises JSONException, reported below together with
                // the text received.
                return parseLastUploadResponse(strResponse.toString());

            } else {
                // we didn't get a 200 OK!
                throw new ServerCommunicationException("Did not receive a 200 response from server...");
            }
        } catch (ClientProtocolException e) {
            throw new ServerCommunicationException("There was a client protocol exception...");

        } catch (IllegalStateException e) {
            throw new ServerCommunicationException("There was an illegal state exception...");

        } catch (IOException e) {
            throw new ServerCommunicationException("There was an IO exception...");

        } catch (JSONException e) {
            throw new ServerCommunicationException("Could not parse JSON response: " + strResponse.toString());
        } catch (ParseException e) {
            throw new ServerCommunicationException("Could not parse JSON response: " + strResponse.toString());
        }
    }

    /**
     * Formats the DateTime's own fields with date4j's pattern and no zone conversion, so the text
     * is in whatever zone the DateTime was built in; downloaded entries are built in UTC.
     */
    private String apiDateString(DateTime dt) {

        return dt.format("YYYY-MM-DD hh:mm:ss");

    }

    /**
     * Failures on single entries are logged when DEBUG is set and reported to Airbrake, and the
     * loop moves on, so one bad entry doesn't stop the rest.
     */
    private void uploadJournalEntries(String uuid, JournalEntry[] entries) throws ServerCommunicationException
    {
        // process each entry
        for (JournalEntry entry : entries) {
            try {
                this.uploadSingleJournalEntry(uuid, entry);
            } catch (ServerCommunicationException e) {
                if (this.DEBUG) {
                    service.debugLog("Problem uploading a single dose: " + e.getMessage());
                }
                AirbrakeNotifier.notify(e);
                e.printStackTrace();

            } catch (Exception e) {
                if (this.DEBUG) {
                    service.debugLog("Problem uploading a single dose: " + e.getMessage());
                }
                AirbrakeNotifier.notify(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats the default zone's offset at the current instant, daylight saving included, as sign
     * plus HH:MM. Example: -19800000 ms gives -5 hours, printed as 05, and -330 minutes % 60 =
     * -30, printed as 30, so the result is "-05:30".
     */
    public static String getCurrentTimezoneOffset() {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // Math.abs is needed because Java's / and % keep the sign of a negative offset; the sign
        // is added back on the next line.
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        // A zero offset counts as positive and yields "+00:00".
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }

    /**
     * Builds a JSON metadata object from the entry and settings, posts it form-encoded with the
     * uuid, and requires the response JSON to carry "status" equal to "OK". Only the body is
     * judged; the HTTP status code is not read. Every failure becomes
     * ServerCommunicationException.
     */
    private void uploadSingleJournalEntry(String uuid, JournalEntry entry) throws ServerCommunicationException
    {
        if(this.DEBUG) {
            service.debugLog("DataUploader uploading the following: " + ReflectionToStringBuilder.toString(entry));
        }

        // POST dose metadata & confirmation as JSON object
        org.json.simple.JSONObject metadata = new org.json.simple.JSONObject();

        try {
            // The text "null", in any case, is treated as a stored placeholder and sent as
            // UNSPECIFIED; the same rule applies to dosage below.
            if(entry.getForm().equalsIgnoreCase("null")) {
                metadata.put("form", "UNSPECIFIED");
            } else {
                metadata.put("form", entry.getForm());
            }
            if(entry.getDosage().equalsIgnoreCase("null")) {
                metadata.put("dosage", "UNSPECIFIED");
            } else {

                metadata.put("dosage", entry.getDosage());
            }
            // A placeholder ndc of "null" is sent as the two-character string "[]", not as an
            // array; a real null is put as is.
            if(entry.getNdc() != null && entry.getNdc().equalsIgnoreCase("null")) {
                metadata.put("ndc", "[]");
            } else {
                metadata.put("ndc", entry.getNdc());
            }
            metadata.put("uuid", uuid);
            // Settings are put as read, so missing ones appear as null values in the JSON.
            metadata.put("user_state", service.getSetting("userState"));
            metadata.put("user_year_of_birth",
                    service.getSetting("userYearOfBirth"));
            metadata.put("user_gender", service.getSetting("userGender"));
            metadata.put("timezone", TimeZone.getDefault().getID());
            // An entry without a related timestamp sends it as null.
            metadata.put("related_timestamp", entry.getRelatedTimestamp() == null ? null : apiDateString(entry.getRelatedTimestamp()));
            // These two fields are read directly rather than through getters.
            metadata.put("feeling", entry.feeling);
            metadata.put("medication_name", entry.medicationName);
            metadata.put("type", entry.getType().name());
            // The timestamp is required; a null one makes apiDateString throw, and the callers
            // catch that as a generic Exception.
            metadata.put("timestamp", apiDateString(entry.getTimestamp()));
            metadata.put("medication_id", entry.getMedicationId());
            metadata.put("reason", entry.getReason());

            String studyMembershipJSON = service.getSetting("studyMemberships");

            // Parsing into a JSONArray makes memberships nest as a real array in
            // metadata.toString(); a null or empty setting leaves the key out.
            if (studyMembershipJSON != null && !studyMembershipJSON.equals("")) {
                JSONArray studyMembershipArray = (JSONArray) jsonParser
                        .parse(studyMembershipJSON);
                metadata.put("study_memberships", studyMembershipArray);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            AirbrakeNotifier.notify(e);
            // A malformed memberships setting aborts the upload before any network call is made.
            throw new ServerCommunicationException("JSON Exception creating dose metadata object: " + e.getMessage());
        }

        // Create a new HTTP client
        HttpClient httpclient = new DefaultHttpClient();

        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT*1000);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT*1000);


        StringBuilder strResponse = new StringBuilder();

        String uploadURL = this.buildServerUrl("/v1/api/add_journal_entry.json");
        service.debugLog("Our add journal entry URL is: " + uploadURL);
        HttpPost httppost = new HttpPost(uploadURL);

        // Asks the server to close the connection after replying; the header is set again before
        // execution.
        httppost.setHeader("Connection", "Close");

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("uuid", uuid));

        // The whole metadata object travels as one JSON string inside a single form field.
        postParameters.add(new BasicNameValuePair("metadata", metadata.toString()));

        service.debugLog("Our metadata is: " + metadata.toString());

        try {
            httppost.setEntity(new UrlEncodedFormEntity(postParameters));
            httppost.setHeader("Connection", "Close");
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));

            String line;
            while ((line = reader.readLine()) != null)
                strResponse.append(line);
            service.debugLog("Got back this from server: " + strResponse.toString());
            String status = parseUploadSingleEntryResponse(strResponse.toString());
            // Any status other than exactly "OK" counts as a rejected upload; a body without
            // "status" fails earlier, in JSON parsing.
            if (!status.equals("OK")) {
                throw new ServerCommunicationException("Got back a bad message from server...");
            }


        } catch (ClientProtocolException e) {
            throw new ServerCommunicationException("There was a client protocol exception: " + e.getMessage());
        } catch (IllegalStateException e) {
            throw new ServerCommunicationException("There was an illegal state exception...");
        } catch (IOException e) {
            throw new ServerCommunicationException("There was an IO exception...");
        } catch (JSONException e) {
            throw new ServerCommunicationException("Could not parse JSON: " + e.getMessage());
        }

    }

    /**
     * Expects a JSON object with a string "status" field.
     */
    private String parseUploadSingleEntryResponse(String uploadResponse) throws JSONException {

        service.debugLog("Trying to parse JSON: " + uploadResponse);

        JSONObject resp = new JSONObject(uploadResponse);

        return resp.getString("status");
    }

    /**
     * Posts each local entry newer than the window start, without asking the server what it
     * already holds. Entries stamped after the current UTC time are skipped with a log line, and
     * per-entry failures are reported and skipped.
     */
    public synchronized void recentSync(String uuid) {

        // upload the entries of the last three days
        long syncStartMillis = System.currentTimeMillis() - 259200000;

        DateTime syncStart = DateTime.forInstant(syncStartMillis,
                TimeZone.getTimeZone("utc"));

        JournalEntry[] toUpload = service.getJournal().getEntriesAfter(
                syncStart);

        DateTime now = DateTime.now(TimeZone.getTimeZone("UTC"));

        for (JournalEntry entry : toUpload) {

            // Compared against now built in UTC, the same zone as the window start.
            if(entry.getTimestamp().gt(now)) {
                // skip this entry... it's in the future
                service.debugLog("ERROR! Entry is in the future!");
            } else {
                try {
                    this.uploadSingleJournalEntry(uuid, entry);
                } catch (ServerCommunicationException e) {
                    AirbrakeNotifier.notify(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    AirbrakeNotifier.notify(e);
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Download runs before upload, and a missing uuid aborts both. The finally block resets
     * DOING_SYNC to FALSE even when a step throws, so the flag only reads TRUE while a run is in
     * progress.
     */
    public synchronized void doSync() {

        try {

            service.setSetting("DOING_SYNC", "TRUE");

            String uuid = service.getSetting("uuid");
            if (uuid == null || uuid.compareTo("") == 0) {
                throw new ServerCommunicationException(
                        "We don't know our own UUID!");
            }

            // The download reads uuid from settings again itself; the check above guards it too.
            downloadJournalEntries();
            recentSync(uuid);



        } catch (ServerCommunicationException e) {
            AirbrakeNotifier.notify(e);
            e.printStackTrace();
        } catch (Exception e) {
            AirbrakeNotifier.notify(e);
            e.printStackTrace();
        }  finally {
            service.setSetting("DOING_SYNC", "FALSE");
        }

    }

    /**
     * Asks how many entries the server holds after lastSyncMillis; the count bounds the download
     * loop.
     */
    private long getNumberOfEntriesAfter(String uuid, long lastSyncMillis) throws ServerCommunicationException {
        HttpClient httpclient = new DefaultHttpClient();
        // set a timeout
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT*1000);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT*1000);


        StringBuilder strResponse = new StringBuilder();

        String url = this.buildServerUrl("/v1/api/number_of_entries_after_timestamp.json?uuid=" +  uuid + "&timestamp=" + String.valueOf(lastSyncMillis));
        service.debugLog("getNumberOfEntriesAfter URL: " + url);
        HttpGet httpget = new HttpGet(url);

        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = reader.readLine()) != null)
                    strResponse.append(line);
                return parseGetNumberOfEntriesAfterResponse(strResponse.toString());

            } else {
                // we didn't get a 200 OK!
                throw new ServerCommunicationException("Did not receive a 200 response from server...");
            }
        } catch (ClientProtocolException e) {
            throw new ServerCommunicationException("There was a client protocol exception...");

        } catch (IllegalStateException e) {
            throw new ServerCommunicationException("There was an illegal state exception...");

        } catch (IOException e) {
            throw new ServerCommunicationException("There was an IO exception...");

        } catch (JSONException e) {
            throw new ServerCommunicationException("Could not parse JSON response: " + strResponse.toString());
        }

    }

    private long parseGetNumberOfEntriesAfterResponse(String lastUploadResponse) throws JSONException {

        service.debugLog("Trying to parse JSON: " + lastUploadResponse);

        JSONObject resp = new JSONObject(lastUploadResponse);

        // Expects a numeric "count" field; anything else raises JSONException.
        return resp.getLong("count");
    }

    /**
     * One frame per line, without the exception's message or causes.
     */
    public String stackTraceToString(Throwable t) {
        StringBuilder sb = new StringBuilder();

        for(StackTraceElement element : t.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Exceptions inside the loop never leave it, since they are caught per attempt; only the count
     * request's failure reaches the outer catch and ends the run early.
     */
    private synchronized void downloadJournalEntries() {
        service.debugLog("DataUploader: Downloading journal entries...");
        // 1) Start with LAST_SYNC time-stamp
        // 2) Ask the server how many entries were recorded after it
        // 3) Fetch them one by one by offset and store the ones we don't have yet
        // 4) Advance LAST_SYNC to the newest entry seen

        boolean madeCacheDirty = false;

        // Stays fixed for the whole run, so every offset is counted from the same starting instant
        // even while LAST_SYNC advances.
        long lastSyncTime = 0;
        String lastSyncTimeString = service.getSetting("LAST_SYNC");

        String uuid = service.getSetting("uuid");

        long maxTimestamp = 0;

        // A null or empty setting means start from instant 0.
        if (lastSyncTimeString != null && !lastSyncTimeString.equals("")) {
            // Parsing sits outside the try, so a malformed LAST_SYNC throws out of this method to
            // doSync's generic catch.
            lastSyncTime = Long.parseLong(lastSyncTimeString);
        }

        service.debugLog("DataUploader: Last sync time was: " + DateTime.forInstant(lastSyncTime, TimeZone.getTimeZone("UTC")));

        try {
            long numberOfEntriesToDownload = getNumberOfEntriesAfter(uuid, lastSyncTime);

            long offset = 0;
            long totalCount = 0;

            // Allows at most 2N requests for N entries. Offset advances only on a non-null entry,
            // so null replies and failures use up budget and retry the same offset. Example: N = 3
            // allows 6 attempts; 3 failures plus 3 successes end the loop.
            while (offset < numberOfEntriesToDownload && totalCount < 2*numberOfEntriesToDownload) {
                try {

                    JournalEntry result = this.getEntryAfterTimestampWithOffset(uuid, lastSyncTime, offset);

                    if (result != null) {

                        // The hasEntry check keeps entries already stored locally from being added
                        // twice.
                        if(!service.getJournal().hasEntry(result)) {
                            service.debugLog("DataUploader: We didn't have an entry, let's add this one!");
                            service.getJournal().addEntry(result);
                            // Analytics caching is only invalidated once, after the loop, if any
                            // added entry falls past the calculator's threshold.
                            if(service.getJournal().getAnalyticsCalculator().isPastThreshold(result.getTimestamp())) {
                                madeCacheDirty = true;
                            }
                        } else {
                            service.debugLog("DataUploader: Entry already existed! Skipping!");
                        }

                        long currentTimeStamp = result.getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));

                        // LAST_SYNC is saved whenever a newer timestamp appears, so an interrupted
                        // run leaves the newest stored time for the next run to start from.
                        if (currentTimeStamp > maxTimestamp) {
                            maxTimestamp = currentTimeStamp;
                            service.debugLog("DataUploader: Advancing last synced time to: " + maxTimestamp);
                            service.setSetting("LAST_SYNC", String.valueOf(maxTimestamp));
                        }

                        offset++;
                    }

                } catch (Exception e) {
                    service.debugLog("DataUploader: Exception during sync: " + e.getMessage() + " let's sleep and try again...");
                    service.debugLog("The exception body was: " + stackTraceToString(e));
                    try {
                        // Waits 60 s before retrying the same offset; this holds the monitor, so
                        // other synchronized calls wait too.
                        Thread.sleep(1000*60);
                    } catch (Exception e2) {
                        // pass
                    }
                    e.printStackTrace();

                } finally {
                    // Counts every attempt, successful, null or failed, against the 2N budget.
                    totalCount++;
                }
            }

            if (totalCount >= 2*numberOfEntriesToDownload) {
                service.debugLog("DataUploader: Exceeded total number of requests...");
            }

        } catch (Exception e) {
            // The early return still runs the finally block below.
            service.debugLog("DataUploader: Download: could not determine how many entries to sync... we will try again next time...");
            return;
        } finally {
            if(madeCacheDirty) {
                // Runs even on the early return, so entries added before a failure still
                // invalidate the cache.
                service.getJournal().getAnalyticsCalculator().invalidateCache();
            }
        }


        service.debugLog("DataUploader: Done downloading entries...");
    }

    /**
     * Fetches the entry at the given offset among those after the timestamp; it returns null when
     * the body has no "id" or isn't valid JSON.
     */
    private JournalEntry getEntryAfterTimestampWithOffset(String uuid, long timestamp, long offset) throws ServerCommunicationException {
        HttpClient httpclient = new DefaultHttpClient();
        // set a timeout
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT*1000);
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT*1000);

        // Verbose response string
        StringBuilder strResponse = new StringBuilder();

        String url = this.buildServerUrl("/v1/api/entry_after_timestamp_with_offset.json?uuid=" +  uuid + "&timestamp=" + String.valueOf(timestamp) +  "&offset=" + String.valueOf(offset));
        service.debugLog("DataUploader: getEntryAfterTimestampWithOffset URL: " + url);
        HttpGet httpget = new HttpGet(url);

        httpget.setHeader("Connection", "Close");

        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = reader.readLine()) != null)
                    strResponse.append(line);
                service.debugLog("Response was: " + strResponse.toString());
                return parseJournalEntryResponse(strResponse.toString());

            } else {
                // Logs the status line and response before failing, since the caller only sees the
                // generic message.
                service.debugLog("DataUploader: Our response from server was: " + statusLine);
                service.debugLog("Response is: " + response.toString());
                // we didn't get a 200 OK!
                throw new ServerCommunicationException("Did not receive a 200 response from server...");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            service.debugLog("ClientProtocolException: " + e.getMessage());
            throw new ServerCommunicationException("Did not receive a 200 response from server...");
        } catch (IOException e) {
            e.printStackTrace();
            service.debugLog("IOException: " + e.getMessage());
            throw new ServerCommunicationException("Did not receive a 200 response from server...");
        }

    }
}
