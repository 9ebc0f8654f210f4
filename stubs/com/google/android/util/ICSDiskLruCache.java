package com.google.android.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the disk LRU cache that AnalyticsCalculator uses, handing on to
 * com.jakewharton:disklrucache. That library takes only keys matching [a-z0-9_-]{1,64}, so each
 * key is mapped to the hex SHA-1 of its text.
 */
public final class ICSDiskLruCache {
    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private DiskLruCache cache;

    private ICSDiskLruCache(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.cache = DiskLruCache.open(directory, appVersion, valueCount, maxSize);
    }

    public static ICSDiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new ICSDiskLruCache(directory, appVersion, valueCount, maxSize);
    }

    private static String legalKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when nothing is stored under the key. */
    public synchronized Snapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(legalKey(key));
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /** Returns null when the key is already being edited. */
    public synchronized Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(legalKey(key));
        return editor == null ? null : new Editor(editor);
    }

    public synchronized void flush() throws IOException {
        cache.flush();
    }

    /** Removes every entry; the cache stays open for use. */
    public synchronized void purge() throws IOException {
        cache.delete();
        cache = DiskLruCache.open(directory, appVersion, valueCount, maxSize);
    }

    public static final class Snapshot {
        private final DiskLruCache.Snapshot snapshot;

        Snapshot(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }
    }

    public static final class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }
    }
}
