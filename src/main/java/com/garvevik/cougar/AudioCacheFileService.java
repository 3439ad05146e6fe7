package com.garvevik.cougar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The frame of the services that read and write cache files: a cancel flag that onDestroy raises,
 * and the result broadcast. A service started with startForegroundService passes a notification id
 * and goes to the foreground in onCreate; 0 means it is started plainly.
 */
abstract class AudioCacheFileService extends IntentService {

    private final int notificationId;
    private LocalBroadcastManager broadcastManager;
    volatile boolean cancelled;

    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the result in the default category, where AudioCacheService listens.
     */
    void sendResult(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }
}
