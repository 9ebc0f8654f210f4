/*
 * Caches one pair of journal and scheduler database helpers per mode string for the whole process.
 * getConnection is synchronized, so concurrent callers asking for the same mode get one shared
 * instance. The first caller's context builds it, and later contexts are ignored.
 */
package com.torterex.appagrapha;

import android.content.Context;

import com.torterex.appagrapha.journal.JournalDatabaseHelper;
import com.torterex.appagrapha.scheduler.SchedulerDatabaseHelper;

import java.util.HashMap;

/**
 * One connection per mode, so the journal and the scheduler of one mode share their database
 * helpers.
 */
public class DatabaseConnection {
    /**
     * Keyed by mode and never cleared here, so each pair of helpers lives as long as the process.
     */
    private static final HashMap<String, DatabaseConnection> connections = new HashMap<String, DatabaseConnection>();

    private final JournalDatabaseHelper journalDatabaseHelper;
    private final SchedulerDatabaseHelper schedulerDatabaseHelper;

    private DatabaseConnection(Context context, String mode) {
        journalDatabaseHelper = new JournalDatabaseHelper(context, mode);
        schedulerDatabaseHelper = new SchedulerDatabaseHelper(context, mode);
    }

    public static synchronized DatabaseConnection getConnection(Context context, String mode) {
        DatabaseConnection connection = connections.get(mode);
        if (connection == null) {
            // The application context keeps the cached helpers from holding on to whichever
            // activity or service asked first.
            connection = new DatabaseConnection(context.getApplicationContext(), mode);
            connections.put(mode, connection);
        }
        return connection;
    }

    public JournalDatabaseHelper getJournalDatabaseHelper() {
        return journalDatabaseHelper;
    }

    public SchedulerDatabaseHelper getSchedulerDatabaseHelper() {
        return schedulerDatabaseHelper;
    }
}
