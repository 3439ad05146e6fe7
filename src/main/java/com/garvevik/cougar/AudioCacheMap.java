/*
 * Keeps per-track cache state (file name, downloaded flag, status, priority) in an access-ordered
 * map, so iteration runs from least to most recently used. Every setter goes through getOrAdd,
 * which creates the entry and evicts until the count fits. Eviction and remove both delete the
 * entry's file under the external cache directory and call the eviction listener. The map's own
 * monitor guards all entries, and status changes reach the status listener after that lock is
 * released. read and write turn the map into a JSON array of objects and back.
 */
package com.garvevik.cougar;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's uri to its {@link CacheItem}, holding at most {@code size} entries. When an entry
 * must make room, the one with the lowest priority that was used least recently goes: its file is
 * deleted and the eviction listener is told. The map is read from and written to a JSON file in
 * internal storage.
 */
public class AudioCacheMap {

    interface EvictionListener {
        void onEvicted(String key, String path, boolean wasFileDeleted);
    }

    /**
     * Size 0: an entry a setter adds is evicted at once, so this map never holds anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set from another thread is seen by the thread that next evicts or
     * changes a status.
     */
    volatile EvictionListener evictionListener;
    volatile CacheController.CacheStatusListener statusListener;

    private final int size;
    // In access order, least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, EvictionListener evictionListener) {
        this.size = size;
        this.evictionListener = evictionListener;
    }

    /**
     * An uri that is not in the map gives an empty item.
     */
    synchronized CacheItem get(String uri) {
        // items.get counts as a use in access order, so a lookup moves the entry to the most
        // recently used end.
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String uri) {
        // containsKey does not count as a use, so this check leaves the eviction order as it was.
        return items.containsKey(uri);
    }

    synchronized boolean isDownloaded(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        getOrAdd(uri).downloaded = downloaded;
    }

    /**
     * The absolute path of the item's file in the cache directory; empty when it has no file name.
     */
    synchronized String getPath(String uri) {
        return getPath(items.get(uri));
    }

    synchronized String getName(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    synchronized void setFileName(String uri, String fileName) {
        getOrAdd(uri).fileName = fileName;
    }

    /**
     * A name made from the uri's hash that keeps the uri's file extension.
     */
    String generateFileName(String uri) {
        final String name = Integer.toHexString(uri.hashCode());
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Where downloads go, on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Cougar/AudioCache").getAbsolutePath();
    }

    void setStatus(String uri, CacheItem.Status status) {
        final CacheItem.Status old;
        // The old status is read under the lock, and the listener is called only after the lock is
        // released, so the listener never runs while holding this map's monitor.
        synchronized (this) {
            final CacheItem item = getOrAdd(uri);
            old = item.status;
            item.status = status;
        }
        // Only a real change is reported; setting the same status again sends nothing.
        notifyStatus(uri, old, status);
    }

    synchronized CacheItem.Status getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setPriority(String uri, int priority) {
        getOrAdd(uri).priority = priority;
    }

    void update(String uri, int priority, CacheItem.Status status) {
        final CacheItem.Status old;
        synchronized (this) {
            // Priority and status change in one locked step, so no reader sees the new priority
            // with the old status, and one notification follows.
            final CacheItem item = getOrAdd(uri);
            item.priority = priority;
            old = item.status;
            item.status = status;
        }
        notifyStatus(uri, old, status);
    }

    /**
     * The entry leaves the map and its file is deleted, as in an eviction.
     */
    synchronized void remove(String uri) {
        final CacheItem item = items.remove(uri);
        // Only an entry that was present has a file to delete and a listener to call.
        if (item != null) {
            deleteFile(uri, item);
        }
    }

    /**
     * Copies the other map's entries into this one; where both hold an uri, the other's entry wins.
     */
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken. The two monitors are never held together, so two maps merging into
            // each other cannot deadlock.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem from = entry.getValue();
                // Entries are applied in the other map's recency order, so its most recent entry
                // ends up most recent here too; new uris may evict entries of this map.
                final CacheItem item = getOrAdd(entry.getKey());
                item.downloaded = from.downloaded;
                item.fileName = from.fileName;
                item.status = from.status;
                item.priority = from.priority;
            }
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // No eviction listener. Entries go straight into items, bypassing getOrAdd, so a file with
        // more entries than the size loads whole, and nothing is evicted or deleted while reading.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.downloaded = json.getBoolean("downloaded");
            item.fileName = json.getString("fileName");
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.priority = json.getInt("priority");
            // Entries go in file order, which write produced least recently used first, so the
            // eviction order survives a save and reload.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    /**
     * Holding the lock while serializing makes the file one consistent snapshot; MODE_PRIVATE
     * replaces the file's earlier contents.
     */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("downloaded", item.downloaded);
            json.put("fileName", item.fileName);
            json.put("status", item.status.name());
            json.put("priority", item.priority);
            array.put(json);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem getOrAdd(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
            // A loop rather than a single eviction, so a map already over its size, as after read,
            // is brought back down to it.
            while (items.size() > size) {
                evictOne(uri);
            }
        }
        return item;
    }

    /**
     * Picks the entry with the lowest priority, skipping the one just added. Iteration runs least
     * recently used first and the test is strict, so among equal priorities the least recently
     * used entry goes. Example: A has priority 1, B has priority 0, adding C removes B. If no
     * other entry is left, the new entry itself goes.
     */
    private void evictOne(String keep) {
        String victim = null;
        int lowest = Integer.MAX_VALUE;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(keep) && entry.getValue().priority < lowest) {
                victim = entry.getKey();
                lowest = entry.getValue().priority;
            }
        }
        if (victim == null) {
            victim = keep;
        }
        deleteFile(victim, items.remove(victim));
    }

    private void deleteFile(String uri, CacheItem item) {
        final String path = getPath(item);
        final File file = new File(path);
        // True when no file exists at the path or it was deleted; the listener is told either way.
        final boolean deleted = !file.exists() || file.delete();
        final EvictionListener listener = evictionListener;
        if (listener != null) {
            listener.onEvicted(uri, path, deleted);
        }
    }

    private String getPath(CacheItem item) {
        // An entry with no file name gives an empty path rather than the directory itself.
        return item != null && item.fileName != null && item.fileName.length() > 0
                ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private void notifyStatus(String uri, CacheItem.Status old, CacheItem.Status status) {
        final CacheController.CacheStatusListener listener = statusListener;
        if (listener != null && old != status) {
            listener.onStatusChanged(uri, status);
        }
    }
}
