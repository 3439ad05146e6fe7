/*
 * Runs playlist jobs on the IntentService worker thread: a load reads a stored playlist through
 * Playlist.PlaylistLoader, an expand builds a new playlist from the current one plus four
 * string-array resources, and a save writes a playlist to a named file. The static currentPlaylist
 * carries state between these actions, so an expand or a plain save relies on an earlier load,
 * expand or setCurrentPlaylist call having set it. Each status change goes through setStatus,
 * which updates the field and commits it to private shared preferences so the static getStatus
 * helpers can read it from any context. A cancel intent is acted on in onStartCommand on the main
 * thread by flagging the running loader or expander.
 */
package com.garvevik.cougar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current {@link Playlist}.
 * Results are reported through local broadcasts, and the latest status is also kept
 * in the service's shared preferences.
 */
public class Audio71102_PlaylistManager extends IntentService {

    /**
     * Exposes the prefix that all four ACTION_ constants start with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.garvevik.cougar.Audio71102.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = "com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR_REPORT = BROADCAST_PREFIX + "ERROR";
    /**
     * Preferences file holding only the PREF_STATUS key, written by putStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.garvevik.cougar.Audio71102.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX and BROADCAST_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.garvevik.cougar.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms, the maximum playlist age used when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_MILLISECS = 24L * 3600L * 1000L;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    // The current playlist, shared across service instances
    private static Playlist currentPlaylist;
    /**
     * Its name is sent as EXTRA_STATUS in not-loaded and error broadcasts, so it must be set
     * before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so the main-thread cancel path and onDestroy can reach the objects the worker
     * thread is using.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;

    public Audio71102_PlaylistManager() {
        super("Audio71102_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio71102_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
     * running now instead of waiting behind it; the cancel intent is still passed on to super and
     * later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread, dispatching on the action string.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        final String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Example: an intent without this extra and a file saved 2 days ago gives an age of
            // 172,800,000 ms, above 86,400,000, so the load ends STALE.
            final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
            Playlist playlist = null;
            // A null or empty filename is rejected before any loader is created; with null, the
            // error broadcast carries no filename extra.
            if ((filename == null) ||("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // We may have just been told to cancel
            if (cancelled ||
                (loader != null && loader.isFinished()) ||
                (expander != null && expander.isCancelled())) {
                // When any of these checks hold, the loaded result is dropped and currentPlaylist
                // keeps its previous value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The status extra tells receivers which outcome loadPlaylist recorded, such as
                // NOT_FOUND, STALE or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            Resources resources;

            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a concurrent setCurrentPlaylist cannot change the source
            // partway through expansion.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts can name the source playlist after expander or playlist
            // change.
            String originalPlaylistId = source.playlistId;
            // Callers must supply all four ids; the default 0 is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename))
                    && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // We may have just been told to cancel
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.playlistId);
                return;
            } else if (source != null &&
                (resources = getResources()) != null) {
                // Stored in the field so onStartCommand and onDestroy can cancel this expansion
                // while it runs.
                expander = new Playlist.PlaylistExpander(source.playlistId, source.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The source playlist's source, descriptions, titles and track types are
                    // handed to the expander before expand is called with the resource arrays.
                    expander.source = source.source;
                    expander.descriptions = source.descriptions;
                    expander.titles = source.titles;
                    expander.trackTypes = source.trackTypes;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel that arrived during expand is only seen here, after build, and the built
            // playlist is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then currentPlaylist is replaced and the broadcast
                // sent.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Runs on the same worker thread right away, so status moves from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio71102_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Loads a {@link Playlist} from internal storage.
     *
     * @param filename the name of the playlist file
     * @param maxAgeMillis the maximum accepted age of the stored playlist; 0 or less accepts any age
     * @return the loaded playlist, or <code>null</code> if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;    // Assume failure
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load, so the age is measured up to the moment loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A playlist is built only when this holds; otherwise null is returned with status
            // left at LOADING.
            if ( !loader.isFinished() && (loader.state != Playlist.PlaylistLoader.LoadState.COMPLETE)) {
                // A negative age, from a timestamp later than now, also counts as stale whenever a
                // max age applies.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillis > 0L &&
                   (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch(FileNotFoundException e) {
            // A missing file is an expected outcome, so it is recorded as NOT_FOUND without a
            // stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);    // This IS OK.
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Keeps the field and the stored preference in step, so in-process code and other contexts
     * report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Sends the current status field, so callers call setStatus first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_REPORT);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            (filename == null) ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so onDestroy sees this loader
        // while SAVING and leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Static access to the playlist shared by every service instance and by other classes in the
     * package.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status, so a job that stopped without a later setStatus keeps being
     * reported as LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must exist before onHandleIntent runs, as every result path sends
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal (to other threads) that this service is stopping.
        if (status != PlaylistStatus.SAVING &&
            (loader != null) &&
            (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
            loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                // The loader is not cancelled while SAVING, so a write in progress is not marked
                // CANCELLED.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
             expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // An expander still pending or running is cancelled so its worker sees the stop
            // through isCancelled.
            expander.cancel();
        }
        super.onDestroy();
    }
}
