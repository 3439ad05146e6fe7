package com.garvevik.cougar;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in a cache that is not open (AUDIO_CACHE_FILENAME) and saves that
 * cache's file. The result broadcast carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    private static final String ACTION_SET_DOWNLOADED = "com.garvevik.cougar.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.garvevik.cougar.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvevik.cougar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garvevik.cougar.extra.KEY";
    private static final String EXTRA_PATH = "com.garvevik.cougar.extra.PATH";
    // Started with startForegroundService, so it goes to the foreground.
    private static final int NOTIFICATION_ID = 71104;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (!ACTION_SET_DOWNLOADED.equals(workIntent.getAction())) {
            return;
        }
        final String filename = workIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = workIntent.getStringExtra(EXTRA_KEY);
        final String path = workIntent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        try {
            // A registered map is the newest state of that cache; otherwise its file is, and a
            // missing file is an empty cache.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                action = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(action);
        broadcast.putExtras(workIntent);
        sendResult(broadcast);
    }
}
