/*
 * Handles one request at a time on the IntentService worker: onHandleIntent reads the item, folder
 * and type, copySound puts the sound into a local file, addToMediaStore registers that file and
 * returns its content uri, and the uri then becomes the default for the type. A failure in any
 * step turns the single outgoing broadcast into ERROR, carrying the exception message. Remote
 * tracks are first looked up in the cache map AudioCacheService keeps under audio_cache.dat.
 */
package com.garvevik.cougar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types): adds its sound to the MediaStore as that kind of sound, in the matching
 * public folder of external storage, and makes it the default. Broadcasts RINGTONE_SET, or ERROR
 * with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garvevik.cougar.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * The error text uses the app-wide extra prefix, not PREFIX, so receivers read it under that
     * name.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.garvevik.cougar.extra.ERROR_MESSAGE";
    /**
     * Names the cache map searched for downloaded copies of remote tracks.
     */
    private static final String CACHE_KEY = "audio_cache.dat";
    /**
     * 64 * 1024 = 65536 bytes, used both as the copy buffer and as the fetcher's buffer size.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    public SetRingtoneService() {
        // The name labels the worker thread, where intents queue and run one after another.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        final AudioItem audioItem = workIntent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = workIntent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type falls back to TYPE_RINGTONE (1).
        final int type = workIntent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The broadcast is built up front so both outcomes send exactly one intent, and only its
        // action changes on failure.
        final Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            final File file = copySound(audioItem, folder, type);
            final Uri uri = addToMediaStore(file, audioItem, type);
            // The default is written through system settings, and a refusal arrives as
            // SecurityException, which is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // It is sent through LocalBroadcastManager, so only receivers registered in this process
        // see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A bundled track comes from the assets, a remote one from its downloaded copy in the open
     * cache or else from the network.
     */
    private File copySound(AudioItem audioItem, String folder, int type) throws IOException {
        // From Android 10 the MediaStore places the file itself: the sound waits in the app's cache.
        final File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getCacheDir()
                : Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // Creates the folder when it is absent and leaves an existing folder as it is.
        dir.mkdirs();
        // The file takes the last segment of the item's uri, so ".../sounds/bell.mp3" gives
        // "bell.mp3", and a file of that name already there is overwritten.
        final File file = new File(dir, Uri.parse(audioItem.uri).getLastPathSegment());
        if (audioItem.isAsset()) {
            // A folder of "sounds" with uri "bell.mp3" opens "sounds/bell.mp3", while a null or
            // empty folder opens the uri itself.
            final String path = (folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri;
            copy(getAssets().open(path), new FileOutputStream(file));
            return file;
        }
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_KEY);
        // A null map, or an entry not marked downloaded, falls through to the network.
        if (cacheMap != null && cacheMap.isDownloaded(audioItem.uri)) {
            copy(new FileInputStream(cacheMap.getPath(audioItem.uri)), new FileOutputStream(file));
            return file;
        }
        // Otherwise the track is fetched straight into the target file, and the callback ignores
        // the progress and the total.
        FileFetcher.fetch(audioItem.uri, file, "audio/*", null, new FileFetcher.ProgressCallback() {
            @Override
            public int bufferSize() {
                return BUFFER_SIZE;
            }

            @Override
            public boolean onProgress(long bytes) {
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }
        });
        return file;
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // Both streams come from the caller and are closed here, even when a read or write throws.
        try (InputStream in = source; OutputStream out = target) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private Uri addToMediaStore(File file, AudioItem audioItem, int type) throws IOException {
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // From Android 10 the store picks the location, so a display name and a relative folder
        // such as "Ringtones" take the place of the absolute DATA path and the size.
        if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
        } else {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        // The type is guessed from the file's extension, and an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
        // Exactly one of the three flags is true for each of types 1, 2 and 4.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri contentUri = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.getContentUriForPath(path);
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // A refused insert ends as an ERROR broadcast whose message names the file path.
            throw new IOException(getString(R.string.error_unable_to_add_sound, path));
        }
        if (scoped) {
            // The new row gets its bytes from the cached copy through the content resolver, and
            // the cached copy is then deleted.
            copy(new FileInputStream(file), getContentResolver().openOutputStream(uri));
            file.delete();
        }
        return uri;
    }

    private static String getDirectoryType(int type) {
        // Any type other than notification or alarm, including the default, maps to the ringtones
        // folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
