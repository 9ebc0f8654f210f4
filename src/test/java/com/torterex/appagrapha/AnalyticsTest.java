/*
 * Checks the analytics actions through the plugin. The journal is fed either directly with
 * timestamped entries or through add_dose. Scores compare doses taken with doses scheduled inside
 * a window, and the tests cover the no-schedule, none-taken and over-taken cases, rounding to a
 * percentage, averaging of feelings, windows outside UTC, and the mapping of skip reasons to
 * labels.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;

import com.torterex.appagrapha.journal.EntryType;
import com.torterex.appagrapha.journal.JournalEntry;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends AppTestCase {
    static final long HOUR = 60L * 60 * 1000;

    /**
     * Writes count entries one minute apart from the given start; for example, count 4 from t
     * covers t to t plus three minutes.
     */
    void add(EntryType type, String medicationId, int count, long from) throws Exception {
        for (int i = 0; i < count; i++) {
            host.addEntry(type, medicationId, from + i * 60000);
        }
    }

    String score(String medicationId, long start, long end) throws Exception {
        // The args are the JSON array [medicationId, start, end], and the result comes back as
        // "OK: value".
        return host.result("get_score", "[\"" + medicationId + "\"," + start + "," + end + "]");
    }

    @Test
    public void scoreIsTakenOverScheduledWithinTheWindow() throws Exception {
        add(EntryType.DOSE_SCHEDULED, "m1", 4, now - 10 * HOUR);
        add(EntryType.DOSE_TAKEN, "m1", 3, now - 9 * HOUR);
        add(EntryType.DOSE_TAKEN, "m1", 1, now - 20 * HOUR);
        add(EntryType.DOSE_SCHEDULED, "m1", 5, now + HOUR);
        assertEquals("OK: 0.75", score("m1", now - 24 * HOUR, now + 24 * HOUR));
    }

    @Test
    public void scoreRules() throws Exception {
        // No dose ever scheduled: fixed at 1.0.
        add(EntryType.DOSE_TAKEN, "none", 1, now - HOUR);
        // Only a taken dose exists for this id, so nothing is scheduled, and the result is the
        // fixed 1.0 instead of a division by zero.
        assertEquals("OK: 1.0", score("none", now - 2 * HOUR, now));
        // Scheduled but none taken: 0.
        add(EntryType.DOSE_SCHEDULED, "missed", 2, now - 3 * HOUR);
        assertEquals("OK: 0.0", score("missed", now - 4 * HOUR, now));
        // More taken than scheduled: clamped to 1.
        add(EntryType.DOSE_SCHEDULED, "extra", 1, now - 3 * HOUR);
        add(EntryType.DOSE_TAKEN, "extra", 3, now - 2 * HOUR);
        // One scheduled dose with three taken would give 3.0, so the expected 1.0 shows the ratio
        // is clamped.
        assertEquals("OK: 1.0", score("extra", now - 4 * HOUR, now));
    }

    @Test
    public void calculateAnalyticsRoundsAndClampsEachScore() throws Exception {
        add(EntryType.DOSE_SCHEDULED, "thirds", 3, now - 5 * HOUR);
        add(EntryType.DOSE_TAKEN, "thirds", 2, now - 4 * HOUR);
        add(EntryType.DOSE_SCHEDULED, "extra", 2, now - 5 * HOUR);
        add(EntryType.DOSE_TAKEN, "extra", 3, now - 4 * HOUR);
        add(EntryType.DOSE_SCHEDULED, "missed", 2, now - 5 * HOUR);
        add(EntryType.DOSE_SCHEDULED, "thirds", 1, now + HOUR);
        // calculate_analytics takes one argument, the list of ids, and answers with a JSON array
        // string holding one row per id in the order given; the call waits up to 5 seconds.
        JSONArray rows = new JSONArray(host.call("calculate_analytics", "[[\"thirds\",\"extra\",\"missed\"]]", 5).get(0).getMessage());
        assertEquals(3, rows.length());
        JSONObject thirds = rows.getJSONObject(0);
        assertEquals("thirds", thirds.getString("medication_id"));
        assertEquals(2, thirds.getLong("doses_taken"));
        // The dose scheduled an hour ahead is not counted, which leaves 3.
        assertEquals(3, thirds.getLong("doses_scheduled"));
        // 2 / 3 as a percentage is 66.666..., which rounds to 66.7 at one decimal.
        assertEquals(66.7, thirds.getDouble("score"), 1e-9);
        // extra has 3 taken over 2 scheduled, which is clamped to 100.
        assertEquals(100.0, rows.getJSONObject(1).getDouble("score"), 1e-9);
        // missed has scheduled doses and none taken, which gives 0.
        assertEquals(0.0, rows.getJSONObject(2).getDouble("score"), 1e-9);
    }

    @Test
    public void feelingIsTheAverageOfTheEntriesThatHaveOne() throws Exception {
        // The empty string gives an entry with no feeling.
        String[] feelings = { "2", "5", "", "5" };
        for (int i = 0; i < feelings.length; i++) {
            host.result("add_dose", "[\"0\",\"Aspirin\",\"m" + i + "\",0,\"" + feelings[i] + "\",true,\"ndc\",\"tablet\",\"1\"," + now + ",\"\"]");
        }
        // The expected 4.0 is (2 + 5 + 5) / 3; dividing by all four entries would give 3.
        assertEquals("OK: 4.0", host.result("get_feeling_between", "[" + (now - HOUR) + "," + (now + HOUR) + "]"));
        // A window with no entries gives 0.0 rather than an error.
        assertEquals("OK: 0.0", host.result("get_feeling_between", "[" + (now - 3 * HOUR) + "," + (now - 2 * HOUR) + "]"));
    }

    @Test
    public void windowsMeanTheSameInstantsOutsideUtcAndIncludeTheirBounds() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC, offset by five and a half hours, so any mix-up between local and
        // UTC times would shift the window.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            host.result("add_dose", "[\"0\",\"Aspirin\",\"m1\",0,\"2\",false,\"ndc\",\"tablet\",\"1\"," + now + ",\"vacation\"]");
            host.result("add_dose", "[\"0\",\"Aspirin\",\"m2\",0,\"4\",true,\"ndc\",\"tablet\",\"1\"," + now + ",\"\"]");
            JournalEntry[] entries = host.service.getJournal().getAllEntries();
            // Both doses are stamped now, so first and last mark that instant, and the window
            // counts them only if its bounds are inclusive.
            long first = entries[0].getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));
            long last = entries[1].getTimestamp().getMilliseconds(TimeZone.getTimeZone("UTC"));
            // (2 + 4) / 2 = 3.0.
            assertEquals("OK: 3.0", host.result("get_feeling_between", "[" + first + "," + last + "]"));
            // substring(4) drops the "OK: " prefix and leaves the JSON object; the lowercase
            // reason vacation is counted under the label Vacation.
            assertEquals(1, new JSONObject(host.result("get_reasons", "[\"m1\"," + first + "," + last + "]").substring(4)).getLong("Vacation"));

            host.addEntry(EntryType.DOSE_SCHEDULED, "m1", now - HOUR);
            // The earliest scheduled dose comes back as the same epoch milliseconds it was written
            // with, so no zone offset is applied.
            assertEquals("OK: " + (now - HOUR), host.result("get_earliest_scheduled_dose", "[\"m1\"]"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void reasonsAreCountedUnderTheirLabels() throws Exception {
        String[] reasons = { "vacation", "side_effects", "financial", "prescriber_recommendation", "dose_already_taken", "other", "other", "moon", "Vacation" };
        for (int i = 0; i < reasons.length; i++) {
            host.result("add_dose", "[\"0\",\"Aspirin\",\"m1\",0,\"3\",false,\"ndc\",\"tablet\",\"1\"," + now + ",\"" + reasons[i] + "\"]");
            Thread.sleep(2);
        }
        add(EntryType.DOSE_SCHEDULED, "m1", 12, now - HOUR);
        add(EntryType.DOSE_TAKEN, "m1", 1, now - HOUR);
        String window = "[\"m1\"," + (now - 2 * HOUR) + "," + (now + HOUR) + "]";
        JSONObject counts = new JSONObject(host.result("get_reasons", window).substring(4));
        // Eight labels: the six known reasons, Unknown, and Dose not recorded.
        assertEquals(8, counts.length());
        assertEquals(1, counts.getLong("Vacation"));
        assertEquals(1, counts.getLong("Side Effects"));
        assertEquals(1, counts.getLong("Financial"));
        assertEquals(1, counts.getLong("Prescriber Recommendation"));
        assertEquals(1, counts.getLong("Dose already taken"));
        assertEquals(2, counts.getLong("Other"));
        // moon and the capitalised Vacation both land under Unknown, so only the exact lowercase
        // keys match a label.
        assertEquals(2, counts.getLong("Unknown"));
        // Dose not recorded is scheduled minus taken minus skipped: 12 - 1 - 9 = 2.
        assertEquals(2, counts.getLong("Dose not recorded"));

        add(EntryType.DOSE_TAKEN, "m1", 5, now - 30 * 60000);
        counts = new JSONObject(host.result("get_reasons", window).substring(4));
        // With five more taken doses, 12 - 6 - 9 would be -3; the count stops at 0 instead of
        // going negative.
        assertEquals(0, counts.getLong("Dose not recorded"));
    }
}
