/*
 * Keeps one audio cache map open for the current cache key, and runs downloads, saves and loads by
 * starting separate services and listening for their local broadcasts. Requests arrive through
 * onStartCommand or from bound clients calling methods directly. download() hands work to
 * FileDownloader, whose broadcasts update the open map, and results for a cache that is not open
 * are passed on to AudioCacheUpdater. A static registry shares maps by key: a map is registered
 * before a save starts, and a loaded key is looked up there. A counter of active downloads keeps
 * the service in the foreground, and when it drops to zero the open map is saved if lastChangeTime
 * is newer than lastSaveTime.
 */
package com.garvevik.cougar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Shared by every instance in the process and created on the first registerCache call with a
     * non-empty key. Until then it stays null and getCacheMap returns null for every key. Being a
     * ConcurrentHashMap, puts and removes made on one thread are seen by lookups on another.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Value passed as the first constructor argument of each AudioCacheMap this service creates:
     * the field default, a fresh map in openCache, and the replacement in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private CacheController.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service is tracking. An entry is added when download() starts a
     * request or a DOWNLOADING broadcast arrives, and removed on a terminal result. The set is
     * dropped to null whenever its last entry is removed, so every reader goes through isPending
     * or checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Key of the cache whose map is in cacheMap, empty until openCache sets it. download() sends
     * it to the downloader as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares that extra
     * with it to tell whether a result belongs to the open cache.
     */
    String currentKey = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Key of the save in flight. startSaver will not start a second save of the same key, and
     * saver results are ignored unless their key matches. Each SAVED, CANCELLED or ERROR result
     * for it clears it back to empty.
     */
    private String savingFilename;
    /**
     * A load waiting for the current save to finish. When any saver result for savingFilename
     * arrives, a non-empty value here is passed to loadFile and then cleared.
     */
    private String pendingFilename = "";
    /**
     * Key of the load in flight. loadFile ignores a second request for it, and loader results
     * outside merge mode are matched against it.
     */
    private String loadingFilename;

    /**
     * Number of download requests still holding the foreground. startForegroundNotification adds
     * one per download() request and each tracked terminal result subtracts one. It is clamped at
     * zero, and reaching zero saves the open map if it changed and leaves the foreground with the
     * notification removed.
     */
    private int activeDownloads;
    /**
     * Wall-clock time at which a SAVED result for the current save was received; hasPendingChanges
     * compares it against lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest status change, removal, load or merge in the open map. It
     * starts at 0, so with no change hasPendingChanges is false.
     */
    private long lastChangeTime;

    /**
     * Attached to each map this service opens. When an entry is evicted it broadcasts DELETED with
     * the key and path if the file went away. Otherwise it broadcasts an ERROR carrying the key
     * and a message naming the path.
     */
    private AudioCacheMap.EvictionListener evictionListener =
            new AudioCacheMap.EvictionListener() {
                @Override
                public void onEvicted(String key, String path, boolean wasFileDeleted) {
                    if (wasFileDeleted)
                    {
                        broadcastDeleted(key, path);
                    }
                    else
                    {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Created at construction, before onCreate, so cacheMap stays non-null until onDestroy clears
     * it. This initializer only passes the eviction listener; onCreate attaches cacheListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);

    /**
     * Attached as the status listener of each map opened here. Stamping lastChangeTime first makes
     * the next save check see the change. Then STATUS_CHANGE is broadcast, and the change is
     * passed to statusListener when one is set.
     */
    private CacheController.CacheStatusListener cacheListener =
            new CacheController.CacheStatusListener() {
                @Override
                public void onStatusChanged(String fileName, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(fileName, status);

                    if (statusListener != null)
                    {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };

    /**
     * Each call counts one more active download. startForeground reuses the
     * audio_download_notification id, so a second call replaces the shown notification rather than
     * adding one, and PROGRESS updates posted with the same id change this notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A non-null map is stored under the key, replacing any
     * earlier one; a null map removes the entry, which is how a key is unregistered.
     */
    public static void registerCache(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(key, map);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Reads the "notfound_" flag for the key from the AudioCacheService preferences; markNotFound
     * sets it when a merged cache file was consumed or not found. The key must not be null because
     * its length is read directly. An empty key returns false without touching preferences.
     */
    static boolean wasNotFound(Context context, String key)
    {
        boolean notFound = false;

        if (key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }

        return notFound;
    }

    /**
     * Sets the flag read by wasNotFound; a null or empty key is ignored. apply() writes to disk in
     * the background, while the in-memory preferences already return the new value to the next
     * read.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putBoolean("notfound_" + key, true);

                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the key before the saver service starts, and passes only the key as
     * the FILENAME extra. A request for the key already in savingFilename is dropped. A different
     * key starts another saver and takes over savingFilename, so from then on only results for the
     * newest key are accepted.
     */
    private void startSaver(String key, AudioCacheMap cacheMap)
    {
        if (key != null && key.length() > 0 && cacheMap != null) {
            if (!key.equals(savingFilename)) {
                Intent savingIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(key, cacheMap);

                savingIntent.putExtra(
                        "com.garvevik.cougar.extra.FILENAME",
                        key);

                savingFilename = key;

                ContextCompat.startForegroundService(this, savingIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        return (key != null && key.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(key) : null;
    }

    /**
     * Handles saver results. Only a result whose key equals savingFilename is acted on; others are
     * dropped. Each of the three outcomes clears savingFilename and then starts any load kept in
     * pendingFilename, so a queued load runs once that save ends, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.cougar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(savingFilename)) {
                    // Stamped when the result arrives, so hasPendingChanges from now on compares
                    // later changes against this moment.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(key);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile already clears pendingFilename when it starts this key.
                        // Clearing it here also covers the case where loadFile skipped the key
                        // because the same key was already loading.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garvevik.cougar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime untouched, so the changes still count
                    // as unsaved at the next check.
                    broadcastCancelled(key);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garvevik.cougar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(savingFilename)) {

                    // The error broadcast carries an empty EXTRA_FILE, not the key of the failed
                    // save.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a save of currentKey only when a change is newer than the last save. With an empty
     * currentKey startSaver does nothing, so a map never opened under a key is not saved.
     */
    private void saveCurrentIfChanged()
    {
        if (hasPendingChanges()) {
            // startSaver always saves with whatever cacheMap currently is
            startSaver(currentKey, cacheMap);
        }

    }

    /**
     * Tells listeners that a requested download was skipped because its file already exists, with
     * the URI and local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent successIntent = new Intent();
        successIntent.setAction(ALREADY_IN_CACHE);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(FROM_URI, fromUri);
        successIntent.putExtra(TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(successIntent);
    }

    /**
     * Handles loader results in two modes, picked by the MERGE_AND_DELETE extra. In merge mode, a
     * loaded map registered under another key is merged with the open map and becomes the open map
     * under currentKey. Its source file is then deleted, and its key is unregistered and flagged
     * as not found. In normal mode only a load for currentKey is adopted, through openCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.cougar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.length() > 0) {
                    boolean merging = intent.getBooleanExtra("com.garvevik.cougar.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        boolean success = false;
                        // A merge whose key is the open cache itself is skipped, with no LOADED
                        // broadcast.
                        if (!key.equals(currentKey)) {
                            // The loaded map is looked up in the registry under the loaded key.
                            // With no entry there nothing happens and success stays false.
                            AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                success = true;

                                // The adopted map must report evictions and status changes to this
                                // service, just as the map it replaces did.
                                map.evictionListener = evictionListener;

                                map.statusListener = cacheListener;

                                // Entries of the currently open map are merged into the loaded one
                                // before it replaces cacheMap. The loaded map is the receiver of
                                // the merge.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                // The merged map now stands under the current key, and the loaded
                                // key is removed from the registry below, so only currentKey still
                                // points at it.
                                registerCache(currentKey, cacheMap);
                                // The loaded key names a file in the app's private files
                                // directory. It is deleted in the background, and the result of
                                // the delete is not used.
                                File deleteFile = getFileStreamPath(key);
                                String path = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flagging the key lets wasNotFound report from now on that this
                                // cache file is gone.
                                markNotFound(AudioCacheService.this, key);

                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(key);
                                }
                            }
                        }

                        // Stamping lastChangeTime makes the merged result count as unsaved, so the
                        // next save check writes it.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);
                        }
                    } else {
                        // Adopts the loaded map through openCache with copyFrom true, so entries
                        // of the previously open map are merged in when the registry holds a
                        // different map for the key. If the registry has no map for the key,
                        // openCache opens an empty one and calls loadFile. That call does nothing
                        // while loadingFilename still holds this key, since the marker is only
                        // cleared below.
                        if (key != null && key.equals(currentKey)) {

                            // openCache also sets currentKey
                            openCache(key, true);

                            if (key.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Stamped so the freshly loaded map counts as changed at the next save
                            // check.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);

                            loadingFilename = "";
                        } else if (key.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.garvevik.cougar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is announced as cancelled, and its marker is cleared so
                // the same key can be loaded again.
                if (key != null && key.equals(loadingFilename)) {

                    broadcastCancelled(key);

                    loadingFilename = "";
                }
            }
            else if ("com.garvevik.cougar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);

                boolean merging = intent.getBooleanExtra("com.garvevik.cougar.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only sets the not-found flag, with no broadcast and
                // no change to loadingFilename. markNotFound ignores a null key.
                if (merging)
                {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.garvevik.cougar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean merging = intent.getBooleanExtra("com.garvevik.cougar.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are dropped. Only the load in flight reports a generic
                // error and releases its marker.
                if (!merging)
                {
                    if (key != null && key.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache is not open. SAVED fires the autoplay intent if one was sent and reports
     * DOWNLOADED; CANCELLED and ERROR only settle tracking. A URI this service is tracking is
     * removed from pendingDownloads and ends one active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.cougar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.cougar.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean autoplay = false;
                    PendingIntent autoplayIntent = null;

                    String path = intent.getStringExtra("com.garvevik.cougar.extra.PATH");
                    autoplay = intent.getBooleanExtra("com.garvevik.cougar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay intent is sent before tracking is settled. A cancelled
                        // PendingIntent is ignored and the rest of the handling goes on.
                        autoplayIntent = intent.getParcelableExtra("com.garvevik.cougar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        // Ending the last tracked download saves the open map if it changed and
                        // leaves the foreground, removing the notification. The clamp keeps a
                        // result that arrives after the count reached zero from driving it below
                        // zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked URI is still reported as downloaded but does not touch the
                        // counter.
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.garvevik.cougar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.cougar.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.cougar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.cougar.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    if (isPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares wall-clock stamps. With lastChangeTime 5000 and lastSaveTime 4000 there are unsaved
     * changes; a SAVED result at 6000 moves lastSaveTime past it, and the answer is false until
     * the next change. Both start at 0, which gives false.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification template once and reuses it; it posts to the "audio_cache" channel
     * that onCreate creates on Android O and later. Because the same builder is kept, text and
     * progress set by one caller stay on it for later builds unless a caller overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. isOpen is true when the AUDIO_CACHE_FILENAME extra equals
     * currentKey, meaning the download was requested for the open cache. Each action is applied
     * only when the result belongs to the open cache or its URI is already in the map. The five
     * action checks are separate ifs, but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();

             String cacheFilename = intent.getStringExtra("com.garvevik.cougar.extra.AUDIO_CACHE_FILENAME");
             boolean isOpen = (cacheFilename != null && cacheFilename.equals(currentKey));

             if ("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                 final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                 // Marking the URI pending here lets the later terminal broadcast for it be
                 // counted even if this service did not start the request. The counter itself is
                 // raised only by download().
                 if (uri != null && uri.length() > 0 && (isOpen || cacheMap.contains(uri))) {

                     String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                     cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

                     addPendingDownload(uri);

                     broadcastDownloading(uri, filePath);
                 }
             }

             if ("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0)
                {
                    if (isOpen || cacheMap.contains(uri)) {

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The file flag is set before the status changes, so a status listener
                        // that reads the flag already sees it set.
                        cacheMap.setDownloaded(uri, true);

                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent travels with the download request and is fired here
                        // once the file is in place; a cancelled one is ignored.
                        if (intent.getBooleanExtra("com.garvevik.cougar.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.cougar.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // checked before the uri is removed from the pending set
                        boolean tracked = (isOpen || isPending(uri));

                        // Removal does not depend on tracked; the URI is removed if present either
                        // way.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                         broadcastDownloaded(uri, filePath);

                         // Only a download started for the open cache, or tracked as pending, ends
                         // one active download. A result for another cache whose URI merely
                         // appears in the open map, and is not pending, is reported but not
                         // counted.
                         if (tracked) {
                             activeDownloads--;
                             if (activeDownloads <= 0) {
                                 activeDownloads = 0;
                                 saveCurrentIfChanged();
                                 stopForeground(true);
                             }
                         }
                    }


                    // A download requested for a cache that is not open is handed to
                    // AudioCacheUpdater with all original extras plus the cache key, URI and path,
                    // but only when all three are non-empty. This also runs when the URI appears
                    // in the open map, so such a download updates the open map and is passed to
                    // the updater as well.
                    if (!isOpen) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.garvevik.cougar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(
                                    "com.garvevik.cougar.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);

                            updaterIntent.putExtra(
                                    "com.garvevik.cougar.extra.KEY",
                                    uri);

                            updaterIntent.putExtra(
                                    "com.garvevik.cougar.extra.PATH",
                                    path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

             // The shown name is the part of the path after its last slash, or after its last
             // backslash if there is no slash. So "/music/cache/track1.mp3" gives "track1.mp3",
             // while "track1.mp3", with no separator, is shown whole. A null path leaves the text
             // empty.
             if ("com.garvevik.cougar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {

                    if (isOpen || cacheMap.contains(uri)) {

                        long progress = intent.getLongExtra("com.garvevik.cougar.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.garvevik.cougar.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";

                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }

                            filename = (index >= 0) ? path.substring(index + 1) : path;
                        }

                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) length, (int) progress, false)
                                .build();

                        // Posting under the id used by startForeground updates the foreground
                        // notification in place instead of adding a second one. Missing byte-count
                        // extras default to 0.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }

             // Sets the item's status and, as with DOWNLOADED, counts down only for the open cache
             // or a tracked URI. This branch sends no broadcast of its own.
             if ("com.garvevik.cougar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                 if (uri != null && uri.length() > 0) {
                     if (isOpen || cacheMap.contains(uri)) {
                         cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                         if (isOpen || isPending(uri)) {

                             if (pendingDownloads != null) {
                                 pendingDownloads.remove(uri);
                                 if (pendingDownloads.isEmpty()) {
                                     pendingDownloads = null;
                                 }
                             }

                             activeDownloads--;
                             if (activeDownloads <= 0) {
                                 activeDownloads = 0;
                                 saveCurrentIfChanged();
                                 stopForeground(true);
                             }
                         }
                     }
                 }
            }

            // A downloader message is sent in EXTRA_FILE of an ERROR broadcast.
            // broadcastErrorMessage, by contrast, puts its message in EXTRA_ERROR_MESSAGE and the
            // key in EXTRA_FILE. Without a message, a generic error with an empty EXTRA_FILE goes
            // out.
            if ("com.garvevik.cougar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isOpen || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (isOpen || isPending(uri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the open map under the given key, which need not be currentKey; startSaver drops a
     * null or empty key.
     */
    final void saveFile(String key)
    {
        startSaver(key, cacheMap);
    }

    /**
     * Makes the map registered under key the open one, or starts from an empty map when none is
     * registered. In the empty case the new map is registered, a load of the key is started, and
     * copyFrom has no effect, so the previously open entries are left out. With a registered map,
     * copyFrom merges the old open map into it unless it already is that map. In both cases
     * currentKey is set after the map is swapped.
     */
    final void openCache(String key, boolean copyFrom)
    {
        AudioCacheMap newCache = getCacheMap(key);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
            cacheMap.statusListener = cacheListener;

            registerCache(key, cacheMap);

            loadFile(key);
        } else {
            newCache.evictionListener = evictionListener;
            newCache.statusListener = cacheListener;

            if (copyFrom) {
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }

            cacheMap = newCache;
        }

        currentKey = key;
    }

    /**
     * Starts AudioCacheLoader with the key unless that key is already loading; a null or empty key
     * is ignored. The loader is started as a plain service, while saves use
     * startForegroundService. A pending load for the same key is cleared, since it has now
     * started.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent loadingIntent = new Intent(this, AudioCacheLoader.class);

            loadingIntent.putExtra(
                    "com.garvevik.cougar.extra.FILENAME",
                    key);

            loadingFilename = key;

            startService(loadingIntent);

            if (key.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The accessors below read the open map. Once onDestroy has cleared cacheMap, they fall back
     * to an empty item, false, or "".
     */
    public final CacheItem getCacheItem(String uri)
    {
        return (cacheMap != null) ? cacheMap.get(uri) : CacheItem.empty();
    }

    public final boolean isItemCached(String uri)
    {
        return (cacheMap != null) ? cacheMap.contains(uri) : false;
    }

    public final boolean hasItemFile(String uri)
    {
        return (cacheMap != null) ? cacheMap.isDownloaded(uri) : false;
    }

    public final String getItemPath(String uri)
    {
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

    public final String getItemName(String uri)
    {
        return (cacheMap != null) ? cacheMap.getName(uri) : "";
    }

    /**
     * Returns true whenever the item is marked as downloaded, meaning the request was accepted,
     * not that the file is gone. An existing file is deleted in the background; the callback then
     * either resets the item to READY and broadcasts DELETED, or broadcasts an ERROR naming the
     * path. A file already absent is reset at once with no broadcast, and an empty path changes
     * nothing yet still returns true.
     */
    public final boolean deleteCachedFile(final String key)
    {
        boolean queued = false;

        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isDownloaded(key)) {
            final String filePath = cacheMap.getPath(key);

            if (filePath != null && filePath.length() > 0) {
                File deleteFile = new File(filePath);
                if (deleteFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);

                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });

                    deleteTask.execute(filePath);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            queued = true;
        }

        return queued;
    }

    // The entry leaves the open cache and its file is deleted; the eviction listener reports it.
    // No flags are defined; callers pass 0.
    public final void removeFromCache(String uri, int flags)
    {
        // The change is stamped only when a map is open, so the next save check sees unsaved
        // changes.
        if (cacheMap != null) {
            cacheMap.remove(uri);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns false while the set is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String uri)
    {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * The set is created on demand. ArraySet ignores a second add of the same URI, so a
     * DOWNLOADING broadcast for a URI that download() already added leaves one entry.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent, and returns
     * download()'s result.
     */
    public final boolean enqueueDownload(final String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * request was started. Returns false when no map is open, the URI is empty, or the network is
     * unavailable; in those cases the status is not touched. For example, a URI marked downloaded
     * whose file was removed from disk skips the shortcut and is downloaded again.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A second request for a pending URI is accepted without a new download and without
        // another count on activeDownloads.
        if (isPending(uri))
        {
            return true;
        }

        boolean queued = false;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // overwrite only decides whether this shortcut is tried; the downloader is always sent
            // OVERWRITE false.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                final String filePath = cacheMap.getPath(uri);
                File downloadFile = new File(filePath);
                if (downloadFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(uri, filePath);

                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // The cache directory is made if it does not exist yet. The item then gets a
                // generated file name, and its full path goes out as TO_PATH.
                new File(cacheMap.getDirectory()).mkdirs();

                String file = cacheMap.generateFileName(uri);

                cacheMap.setFileName(uri, file);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(
                        EXTRA_FROM_URI,
                        uri);
                downloadIntent.putExtra(
                        EXTRA_TO_PATH,
                        cacheMap.getPath(uri));
                downloadIntent.putExtra(
                        "com.garvevik.cougar.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra(
                        "com.garvevik.cougar.extra.AUTOPLAY",
                        autoplay);
                // Tagging the request with currentKey lets FileDownloaderReceiver tell whether the
                // result belongs to the cache that is still open when it arrives.
                downloadIntent.putExtra(
                        "com.garvevik.cougar.extra.AUDIO_CACHE_FILENAME",
                        currentKey);
                downloadIntent.putExtra(
                        "com.garvevik.cougar.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(
                            "com.garvevik.cougar.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                downloadIntent.putExtra(
                        "com.garvevik.cougar.extra.OVERWRITE",
                        false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                downloadIntent.putStringArrayListExtra(
                        "com.garvevik.cougar.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                startService(downloadIntent);

                // Entering the foreground also counts this request in activeDownloads. The
                // notification starts with empty text until PROGRESS updates it.
                startForegroundNotification(
                        getNotificationBuilder()
                            .setContentText("")
                            .build());

                // Marking the URI pending lets its terminal broadcast end one active download and
                // makes a repeat request return early.
                addPendingDownload(uri);

                queued = true;
            }
        }

        return queued;
    }
    
    /**
     * Empty when no map is open.
     */
    public final String getCacheDirectory()
    {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * The name is resolved against the open map's directory.
     */
    public final String getFilePath(String fileName)
    {
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * This setter and the three after it only forward to the open map, and do nothing once
     * cacheMap is null.
     */
    public final void setItemDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setItemPriority(String key, int priority)
    {
        if (cacheMap != null) {
            cacheMap.setPriority(key, priority);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void updateItem(String key, int priority, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.update(key, priority, status);
        }
    }

    //region LOCAL_BROADCASTS

    private static final String ERROR = "com.garvevik.cougar.AudioCache.broadcast.ERROR";

    /**
     * Actions of the broadcasts this service sends to local listeners; each is sent with
     * CATEGORY_DEFAULT added.
     */
    private static final String LOADED = "com.garvevik.cougar.AudioCache.broadcast.LOADED";
    private static final String SAVED = "com.garvevik.cougar.AudioCache.broadcast.SAVED";
    private static final String CANCELLED = "com.garvevik.cougar.AudioCache.broadcast.CANCELLED";

    private static final String DOWNLOADED = "com.garvevik.cougar.AudioCache.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "com.garvevik.cougar.AudioCache.broadcast.DOWNLOADING";
    private static final String DELETED = "com.garvevik.cougar.AudioCache.broadcast.DELETED";
    private static final String STATUS_CHANGE = "com.garvevik.cougar.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ALREADY_IN_CACHE = "com.garvevik.cougar.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String EXTRA_FILE = "com.garvevik.cougar.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvevik.cougar.extra.ERROR_MESSAGE";

    /**
     * EXTRA_FROM_URI and FROM_URI hold the same string, as do EXTRA_TO_PATH and TO_PATH, so
     * broadcasts built with either pair are read with the same extra keys.
     */
    private static final String EXTRA_FROM_URI = "com.garvevik.cougar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garvevik.cougar.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.garvevik.cougar.extra.STATUS";

    private static final String FROM_URI = "com.garvevik.cougar.extra.FROM_URI";
    private static final String TO_PATH = "com.garvevik.cougar.extra.TO_PATH";

    private static final String EXTRA_FILENAME = "com.garvevik.cougar.extra.FILENAME";

    /**
     * A generic error: EXTRA_FILE is empty and no message is attached.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike broadcastError, names the item in EXTRA_FILE and carries a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(DELETED);
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra(FROM_URI, fromUri);
        deleteIntent.putExtra(TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastSaved(String filename)
    {
        Intent savingIntent = new Intent();
        savingIntent.setAction(SAVED);
        savingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savingIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent successIntent = new Intent();
        successIntent.setAction(DOWNLOADED);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(FROM_URI, fromUri);
        successIntent.putExtra(TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(successIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Sends the status as its enum name, so status must not be null; receivers can map it back
     * with CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent changedIntent = new Intent();
        changedIntent.setAction(STATUS_CHANGE);
        changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changedIntent.putExtra(EXTRA_STATUS, status.name());
        changedIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(changedIntent);
    }

    //endregion LOCAL_BROADCASTS

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Setup order matters here. The broadcast manager is needed by every receiver registration
     * below, NetworkUtils is initialised before any download() can check the network, and on
     * Android O and later the "audio_cache" channel exists before startForeground posts on it.
     * Each receiver is registered once, guarded by its null check, and the saving and loading
     * markers start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NetworkUtils.init(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance and hidden on the lock screen, with no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a fresh one, so the status
        // listener below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
        }

        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garvevik.cougar.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garvevik.cougar.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garvevik.cougar.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garvevik.cougar.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.garvevik.cougar.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garvevik.cougar.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garvevik.cougar.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.garvevik.cougar.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.garvevik.cougar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.garvevik.cougar.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.garvevik.cougar.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.garvevik.cougar.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garvevik.cougar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garvevik.cougar.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can change state while the service shuts
     * down. The last save check then runs and may start a saver for currentKey. Listeners are
     * detached so the map no longer calls back into this service, and any registry entry for it
     * stays in place.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start needs an action, since the action is compared directly. SAVE_CACHE and
     * LOAD_CACHE fall back to currentKey when no FILENAME extra is given, and with ONLY_IF_CHANGED
     * a save with no unsaved changes is skipped. START and SET_ITEM only start the service.
     * START_NOT_STICKY tells the system not to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {

        String action = workIntent.getAction();

        if (action.equals("com.garvevik.cougar.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.garvevik.cougar.AudioCache.action.SAVE_CACHE")) {
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0)
            {
                if (currentKey != null && currentKey.length() > 0)
                    filename = currentKey;
            }

            final boolean onlyIfChanged = workIntent.getBooleanExtra("com.garvevik.cougar.extra.ONLY_IF_CHANGED", false);

            if (onlyIfChanged && !hasPendingChanges())
                return START_NOT_STICKY;

            saveFile(filename);
        }
        else if (action.equals("com.garvevik.cougar.AudioCache.action.LOAD_CACHE")) {
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0)
            {
                if (currentKey != null && currentKey.length() > 0)
                    filename = currentKey;
            }

            loadFile(filename);
        }
        else if (action.equals("com.garvevik.cougar.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.garvevik.cougar.AudioCache.action.DOWNLOAD")) {
            String uri = workIntent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = workIntent.getBooleanExtra("com.garvevik.cougar.extra.OVERWRITE", false);
            boolean autoplay = workIntent.getBooleanExtra("com.garvevik.cougar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = workIntent.getParcelableExtra("com.garvevik.cougar.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garvevik.cougar.AudioCache.action.DELETE")) {
            // Deletes only the cached file of one URI; the item itself stays in the open map,
            // reset to READY.
            String uri = workIntent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
