/*
 * Writes one registered cache map back to its file from a foreground IntentService and answers
 * with a SAVED, CANCELLED or ERROR broadcast that names the file. Nothing is written when the
 * service has been destroyed or when no map is registered under that name.
 */
package com.garvevik.cougar;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file
 * in internal storage.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    private static final String BROADCAST_PREFIX = "com.garvevik.cougar.AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.garvevik.cougar.extra.FILENAME";
    // Started with startForegroundService, so it goes to the foreground.
    private static final int NOTIFICATION_ID = 71103;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String action = BROADCAST_ERROR;
        // Checked before the write, so a destroyed service leaves the file as it was.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                map.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendResult(broadcast);
    }
}
