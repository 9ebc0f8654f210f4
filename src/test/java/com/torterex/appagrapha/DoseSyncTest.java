/*
 * Starts a SyncServer and points the app's "server" and "uuid" settings at it. It then checks that
 * dose_sync uploads journal entries and does not duplicate the entries it downloads back. It also
 * checks that a purged journal is refilled once, and that nothing is stored under an empty uuid.
 * countOnServer reads a device's entry count from the server directly over HTTP.
 */
package com.torterex.appagrapha;

import static org.junit.Assert.assertEquals;

import com.torterex.appagrapha.journal.EntryType;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class DoseSyncTest {
    SyncServer server;

    @After
    public void stopServer() {
        // Each test starts its own server, so it is stopped after every test.
        server.stop();
    }

    String countOnServer(String uuid) throws Exception {
        // Timestamp 0 asks for the count of every entry held for that uuid. The body comes back
        // unchanged, e.g. {"count": 2}.
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/v1/api/number_of_entries_after_timestamp.json?uuid=" + uuid + "&timestamp=0");
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aDoseGoesUpToTheServerAndComesBackDownOnce() throws Exception {
        server = new SyncServer(0);
        server.start();
        AppHost host = new AppHost();
        // The dose is dated a minute in the past. It is reused later with m1 swapped for m2 to add
        // a distinct dose.
        String addDose = "[\"0\",\"Aspirin\",\"m1\",0,\"4\",true,\"ndc\",\"tablet\",\"1\"," + (System.currentTimeMillis() - 60000) + ",\"\"]";
        host.result("set_setting", "[\"server\",\"http://127.0.0.1:" + server.getPort() + "\"]");
        host.result("set_setting", "[\"uuid\",\"device-1\"]");
        host.result("add_dose", addDose);
        host.addEntry(EntryType.DOSE_SCHEDULED, "m1", System.currentTimeMillis() - 120000);
        assertEquals("OK: OK", host.result("dose_sync", "[]"));
        // Two entries reach the server: the taken dose and the scheduled one.
        assertEquals("{\"count\": 2}", countOnServer("device-1"));

        // Downloaded again, the dose the journal already has is not added twice.
        host.result("dose_sync", "[]");
        assertEquals(1, host.service.getJournal().getEntriesOfType(EntryType.DOSE_TAKEN).length);

        // The same device, its journal emptied, gets its dose back, once.
        host.result("purge_database", "[]");
        // LAST_SYNC is cleared along with the journal, so the next sync brings the dose back, as
        // the asserts after it check.
        host.result("set_setting", "[\"LAST_SYNC\",\"\"]");
        host.result("dose_sync", "[]");
        assertEquals("OK: [{\"form\":\"tablet\",\"dosage\":\"1\",\"name\":\"Aspirin\"",
                host.result("get_recent_doses_taken", "[5]").replaceAll(",\"timestamp.*", ""));
        assertEquals(1, host.service.getJournal().getEntriesOfType(EntryType.DOSE_TAKEN).length);

        String before = countOnServer("device-1");
        // With the uuid emptied, the m2 dose must not raise device-1's count, and nothing must be
        // stored under the empty uuid.
        host.result("set_setting", "[\"uuid\",\"\"]");
        host.result("add_dose", addDose.replace("m1", "m2"));
        host.result("dose_sync", "[]");
        assertEquals(before, countOnServer("device-1"));
        assertEquals("{\"count\": 0}", countOnServer(""));
    }
}
