/*
 * Loads one named cache file on the IntentService's worker thread and reports the result as a
 * local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. A map that was read is registered
 * with AudioCacheService only if the service was not destroyed meanwhile; otherwise it is dropped.
 * Each broadcast echoes the file name and the MERGE_AND_DELETE flag, so the receiver can match it
 * to its request.
 */
package com.garvevik.cougar;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from internal storage into a new map and registers it under that
 * name ({@link AudioCacheService#registerCache}). MERGE_AND_DELETE is passed back with the result.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    private static final String BROADCAST_PREFIX = "com.garvevik.cougar.AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.garvevik.cougar.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.cougar.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // Id 0: this loader runs as a plain started service, with no foreground notification.
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, since onDestroy can raise the flag while the file is being
            // parsed.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own result, apart from read and parse errors.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent broadcast = new Intent(action);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // False when the request carried no flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, workIntent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        sendResult(broadcast);
    }
}
