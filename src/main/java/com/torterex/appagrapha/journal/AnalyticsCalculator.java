/*
 * Answers journal statistics (entry counts, average feeling and medication score) and serves
 * results for windows that ended more than four days ago from an on-disk LRU cache. Each query
 * method first checks the window's end against the threshold, and recent windows, or a cache that
 * failed to open, go straight to the journal. On a cache miss the journal result is serialized
 * into the cache unless a sync is in progress. Any cache read or write error falls back to the
 * journal.
 */
package com.torterex.appagrapha.journal;

import android.util.Log;

import com.google.android.util.ICSDiskLruCache;
import com.google.android.util.ICSDiskLruCache.Editor;
import com.google.android.util.ICSDiskLruCache.Snapshot;
import com.torterex.appagrapha.plugin.AppagraphaService;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.TimeZone;

public class AnalyticsCalculator {
	private Journal journal;
	AppagraphaService service;
	ICSDiskLruCache cache;
	
	/**
	 * Computed in int arithmetic: 1000*60*60*24*4 = 345,600,000 ms, which fits in an int before
	 * being widened to long.
	 */
	final long THRESHOLD = (1000 * 60 * 60 * 24 * 4); // four days previous is past the threshold.
	final String TAG = "AnalyticsCalculator";

	/**
	 * Construction never throws. The probe write and a failed cache open are only logged, and a
	 * failed open leaves cache null, so every query then reads the journal directly.
	 */
	public AnalyticsCalculator(File cacheDirectory, Journal journal, AppagraphaService service) {
		testWriteFile(cacheDirectory);
		this.journal = journal;
		this.service = service;
		try {
			// Arguments are app version 1, one value per key (read and written at index 0 below)
			// and a maximum size of 10,000,000 bytes.
			cache = ICSDiskLruCache.open(cacheDirectory, 1, 1, 10000000);// version 1, 1 entry per key, 10mb
			Log.v(TAG, "Cache opened to file: " + cacheDirectory.getAbsolutePath());
		} catch (IOException e) {
			Log.v(TAG, "ERROR: Cannot open cache: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes and deletes a probe file in the cache directory only to log whether the directory is
	 * writable; any exception is caught and logged.
	 */
	private void testWriteFile(File cacheDirectory) {
		File testWriteFile = new File(cacheDirectory, "test.out");
		try {
			OutputStream os = new FileOutputStream(testWriteFile);
			os.write("Hello world!".getBytes());
			os.flush();
			os.close();
			testWriteFile.delete();
			Log.v(TAG, "Test file written and deleted OK!");
		} catch (Exception e) {
			Log.v(TAG, "Can't write that file!");
			e.printStackTrace();
		}
	}

	public Journal getJournal() {
		return journal;
	}

	public void setJournal(Journal journal) {
		this.journal = journal;
	}
	
	/**
	 * The DateTime is read as UTC wall-clock time and compared with the current epoch. For
	 * example, an end time five days ago gives 432,000,000 ms, which exceeds 345,600,000, so it is
	 * past the threshold. An end time exactly four days ago is not, since the comparison is
	 * strict.
	 */
	public boolean isPastThreshold(DateTime time) {
		long timeEpoch = time.getMilliseconds(TimeZone.getTimeZone("UTC"));
		long currentEpoch = System.currentTimeMillis();
		return (currentEpoch - timeEpoch) > THRESHOLD;
	}
	
	public long countEntriesWithTypeAndMedicationIdBetween(EntryType type,
			String medicationId, DateTime startTime, DateTime endTime) {
		long count;
		// Only windows ending over four days ago are cached; newer windows and a missing cache
		// always query the journal.
		if(cache == null || !isPastThreshold(endTime)) {
			count = journal.countEntriesWithTypeAndMedicationIdBetween(type, 
					medicationId, startTime, endTime);
			return count;
		}
		// The key joins the prefix, type name, medication id, and start and end milliseconds in
		// the default time zone, with no separators. For example, DOSE_TAKEN, m1, start 1000 and
		// end 2000 give COUNT-TYPE-MED-DOSE_TAKENm110002000.
		String key = "COUNT-TYPE-MED-" + type.name() + medicationId + String.valueOf(
				startTime.getMilliseconds(TimeZone.getDefault()) + 
				String.valueOf(endTime.getMilliseconds(TimeZone.getDefault())));
		ObjectInputStream ois;
		try {
			Snapshot cachedSnapshot = cache.get(key);
			if(cachedSnapshot != null) {
				// A hit deserializes the single value at index 0, which is expected to be the Long
				// written below.
				ois = new ObjectInputStream(cachedSnapshot.getInputStream(0));
				count = (Long) ois.readObject();
				ois.close();
			} else {
				Log.v(TAG, "Cache miss for count entries");
				count = journal.countEntriesWithTypeAndMedicationIdBetween(type, 
						medicationId, startTime, endTime);
				Log.v(TAG, "The count was: " + count);
				// Writes only when the DOING_SYNC setting is exactly FALSE; any other value leaves
				// the key empty, so a later call recomputes it.
				if(service.getSetting("DOING_SYNC").equals("FALSE")) { // we don't want to put sync'ed entries in the cache
					// A null editor means the cache refused the edit; the computed value is still
					// returned.
					Editor keyEditor = cache.edit(key);
					if(keyEditor != null) {
						ObjectOutputStream oos = new ObjectOutputStream(keyEditor.newOutputStream(0));
						oos.writeObject(count);
						oos.flush();
						oos.close();
						// The stream is closed before commit so all bytes are in the entry, and
						// flush then persists the cache's record of the commit.
						keyEditor.commit();
						cache.flush();
					} else {
						Log.v(TAG, "Can't write value to cache...");
					}
				} else {
					Log.v(TAG, "Doing a sync... not caching values!");
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "Error getting feeling from cache: " + e.getMessage());
			e.printStackTrace();
			// Any IO or deserialization failure, on read or write, falls back to the journal's own
			// count, so callers still get a value.
			count = journal.countEntriesWithTypeAndMedicationIdBetween(type, 
					medicationId, startTime, endTime);
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "Error getting feeling from cache: " + e.getMessage());
			e.printStackTrace();
			count = journal.countEntriesWithTypeAndMedicationIdBetween(type, 
					medicationId, startTime, endTime);
		}
		return count;
	}

	/**
	 * Uses the same read-through pattern with a FEELING- key and a serialized Float; start 1000
	 * and end 2000 give FEELING-10002000.
	 */
	public float getAverageFeelingBetween(DateTime startTime, DateTime endTime) {
		float average;
		if(cache == null || !isPastThreshold(endTime)) {
			average = journal.getAverageFeelingBetween(startTime, endTime);
			return average;
		}
		// try to get cached version
		String key = "FEELING-"+String.valueOf(startTime.getMilliseconds(TimeZone.getDefault()) + 
				String.valueOf(endTime.getMilliseconds(TimeZone.getDefault())));

		ObjectInputStream ois;
		try {
			Snapshot cachedSnapshot = cache.get(key);
			if(cachedSnapshot != null) {
				ois = new ObjectInputStream(cachedSnapshot.getInputStream(0));
				average = (Float) ois.readObject();
				ois.close();
			} else {
				average = journal.getAverageFeelingBetween(startTime, endTime);
				if(service.getSetting("DOING_SYNC").equals("FALSE")) { // we don't want to put sync'ed entries in the cache
					Editor keyEditor = cache.edit(key);
					if(keyEditor != null) {
						ObjectOutputStream oos = new ObjectOutputStream(keyEditor.newOutputStream(0));
						oos.writeObject(average);
						oos.flush();
						oos.close();
						keyEditor.commit();
						cache.flush();
					} else {
						Log.v(TAG, "Can't write value to cache...");
					}
				} else {
					Log.v(TAG, "Doing a sync... not caching values!");
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "Error getting feeling from cache: " + e.getMessage());
			e.printStackTrace();
			average = journal.getAverageFeelingBetween(startTime, endTime);
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "Error getting feeling from cache: " + e.getMessage());
			e.printStackTrace();
			average = journal.getAverageFeelingBetween(startTime, endTime);
		}
		return average;
	}

	public float getScoreForMedicationBetween(String medicationId,
			DateTime startTime, DateTime endTime) {
		float score;
		if(cache == null || !isPastThreshold(endTime)) {
			score = journal.getScoreForMedicationBetween(medicationId, startTime, endTime);
			return score;
		}
		// Built like the count key; for example, m1 with 1000 and 2000 gives SCORE-m110002000.
		String key = "SCORE-" + medicationId + String.valueOf(
				startTime.getMilliseconds(TimeZone.getDefault()) + 
				String.valueOf(endTime.getMilliseconds(TimeZone.getDefault())));
		ObjectInputStream ois;
		try {
			Snapshot cachedSnapshot = cache.get(key);
			if(cachedSnapshot != null) {
				Log.v(TAG, "Cache hit for get score!");
				ois = new ObjectInputStream(cachedSnapshot.getInputStream(0));
				score = (Float) ois.readObject();
				ois.close();
			} else {
				Log.v(TAG, "Cache miss for get score.");
				score = journal.getScoreForMedicationBetween(medicationId, startTime, endTime);
				Log.v(TAG, "The score was: " + score);
				if(service.getSetting("DOING_SYNC").equals("FALSE")) { // we don't want to put sync'ed entries in the cache
					Editor keyEditor = cache.edit(key);
					if(keyEditor != null) {
						ObjectOutputStream oos = new ObjectOutputStream(keyEditor.newOutputStream(0));
						oos.writeObject(score);
						oos.flush();
						oos.close();
						Log.v(TAG, "Wrote " + score + " to cache key " + key);
						keyEditor.commit();
						cache.flush();
						Log.v(TAG, "Cache was flushed!");
					} else {
						Log.v(TAG, "Can't write value to cache...");
					}
				} else {
					Log.v(TAG, "Doing a sync... not caching values!");
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "Error getting score from cache: " + e.getMessage());
			e.printStackTrace();
			score = journal.getScoreForMedicationBetween(medicationId, startTime, endTime);
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "Error getting score from cache: " + e.getMessage());
			e.printStackTrace();
			score = journal.getScoreForMedicationBetween(medicationId, startTime, endTime);
		}
		return score;
	}
	
	/**
	 * Cached values are only ever read back once written. Changes to older journal entries show
	 * only after this runs, or after LRU eviction. Without an open cache there is nothing to purge.
	 */
	public void invalidateCache() {
		if(cache == null) {
			return;
		}
		try {
			Log.v(TAG, "Invalidating cache!");
			cache.purge();
		} catch (IOException e) {
			Log.v(TAG, "Can't invalidate cache!");
			e.printStackTrace();
		}
	}
}
