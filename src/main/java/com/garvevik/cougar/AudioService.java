/*
 * Runs playback as a bound and started service. Start intents carry PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT, and the binder gives direct access to the getters and setters. A PLAY for a playlist
 * the service does not hold fires the intent's load PendingIntent and parks the service in the
 * static waitingService. The playlist manager hands the result back through onPlaylistLoaded or
 * onPlaylistExpanded, which move to the main thread before the track starts. Each track gets a
 * fresh MediaPlayer prepared asynchronously, and setState broadcasts every state change and drives
 * a one-second position ticker while playing.
 */
package com.garvevik.cougar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. Bundled assets play from
 * assets/, remote files from their downloaded copy when the open cache has one, anything else is
 * streamed. State, position, track and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PREFIX = "com.garvevik.cougar.audio.action.";
    private static final String EXTRA_TRACK_INDEX = "com.garvevik.cougar.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvevik.cougar.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.garvevik.cougar.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvevik.cougar.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.garvevik.cougar.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.garvevik.cougar.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvevik.cougar.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.garvevik.cougar.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The name under which AudioCacheService registers the cache map used to look up downloaded
     * copies.
     */
    private static final String CACHE_KEY = "audio_cache.dat";
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The service that sent a playlist load intent and waits for that playlist to play a track.
     */
    private static AudioService waitingService;

    /**
     * Taken from each PLAY intent that carries it, and echoed in every state broadcast.
     */
    public int playerType;
    private final IBinder binder = new LocalBinder<AudioService>(this);
    /**
     * Created with the service, on its thread's looper, so the position ticker runs there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private State state = State.STOPPED;
    private boolean streaming;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY has to wait for a playlist.
     */
    private int pendingTrackIndex = -1;

    /**
     * Sends the position and reposts itself every POSITION_INTERVAL_MILLIS while PLAYING; in any
     * other state it returns without reposting, which ends the loop.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Called by the playlist manager's worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by the playlist manager's worker thread once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = waitingService;
        // A null playlist is dropped, as is any delivery when no service is waiting.
        if (service != null && playlist != null) {
            // The callers run on a worker thread; posting to the main looper keeps every change to
            // the service's fields on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(playlist);
                }
            });
        }
    }

    /**
     * Takes the awaited playlist and, unless autoplay was turned off meanwhile, plays the track the
     * PLAY intent asked for. Other playlists are ignored.
     */
    private void onPlaylistArrived(Playlist arrived) {
        // The wait may have been cleared by onDestroy or taken over by another service, and a
        // playlist other than the one asked for may arrive; these are ignored. Example: a service
        // waiting for "b" that receives "a" keeps waiting.
        if (waitingService != this || !StringUtils.areEqual(arrived.playlistId, pendingPlaylistId)) {
            return;
        }
        waitingService = null;
        pendingPlaylistId = null;
        setPlaylist(arrived);
        if (autoPlay) {
            autoPlay = false;
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                onPlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                releasePlayer();
                stopSelf();
            } else if (getPreviousAction().equals(action)) {
                // Plays only when the playlist actually moved; when moveToPrevious returns false,
                // nothing changes.
                if (playlist != null && playlist.moveToPrevious()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                // MANUAL marks a user skip, as against the AUTO move in onCompletion; the playlist
                // decides what each trigger allows.
                if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not restart the service after killing it; every action needs a fresh
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold sends the intent's load intent and plays
     * once the playlist arrives. Otherwise a paused track resumes when it is the one asked for, and
     * any other track starts from the top.
     */
    private void onPlay(Intent intent) {
        // -1 when the intent names no track.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Keeps the previous player type when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The held playlist is matched by id; a PLAY without an id always uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            // The static slot holds one service, so a later request replaces an earlier one. It is
            // set before send, so a playlist delivered at once finds this service waiting.
            waitingService = this;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent leaves nothing to wait for, so the wait is dropped and
                // an error broadcast reports it.
                waitingService = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // A resume needs the item asked for to match the current one; then the paused player
        // continues from its position instead of being rebuilt.
        if (state == State.PAUSED && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            mediaPlayer.start();
            setState(State.PLAYING);
            return;
        }
        play(index);
    }

    private void play(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is released before the new one is created, so the service holds at
        // most one MediaPlayer.
        releaseMediaPlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The track and now-playing broadcasts go out before preparation, so listeners update even
        // if the track then fails to load.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Assets are looked up under the playlist's folder when it has one. Example:
                // folder "music" with uri "a.mp3" opens "music/a.mp3".
                final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The MediaPlayer has taken the descriptor by the time setDataSource returns, so
                // the asset descriptor can be closed here.
                fd.close();
                streaming = false;
            } else {
                final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_KEY);
                // A remote track plays from its downloaded copy only when the registered cache
                // marks it downloaded; otherwise the uri itself is streamed.
                if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
                    mediaPlayer.setDataSource(cacheMap.getPath(item.uri));
                    streaming = false;
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Preparation runs in the background; onPrepared then starts playback and moves
            // PREPARING to PLAYING.
            mediaPlayer.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException e) {
            // A source that cannot be opened ends in STOPPED and an error broadcast that names the
            // track.
            failPlaying();
        }
    }

    private void pause() {
        // Pausing in any state other than PLAYING does nothing.
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(State.PLAYING);
    }

    /**
     * Moves on under the playlist's repeat and shuffle modes; stops when there is nothing next.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.moveToNext(Playlist.Trigger.AUTO)) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        failPlaying();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void failPlaying() {
        releasePlayer();
        sendError(getString(R.string.audio_unable_to_play, currentItem.title));
    }

    private void sendError(String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Any pending tick is removed before the task runs once, so only one ticker loop exists;
        // while PLAYING, the first position goes out immediately.
        handler.removeCallbacks(positionTask);
        positionTask.run();
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        // Receivers match on the default category as well as on the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player, for example before the cached file it plays is removed, and reports
     * STOPPED.
     */
    public void releasePlayer() {
        releaseMediaPlayer();
        setState(State.STOPPED);
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        // Stops the ticker so it does not run on a destroyed service.
        handler.removeCallbacks(positionTask);
        // Only this service's own wait is cleared, so a playlist that arrives later is not handed
        // to it.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False stops a track that waits for its playlist from starting when the playlist arrives.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the current track in milliseconds, -1 with no track prepared.
     */
    public int getCurrentPosition() {
        // The player has a position only once it is prepared; during PREPARING and STOPPED this
        // returns -1.
        return state == State.PLAYING || state == State.PAUSED ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * How far into the current track playback has got, 0 with no track prepared.
     */
    public int getTrackPosition() {
        // Example: the -1 of a track that is still preparing becomes 0.
        return Math.max(getCurrentPosition(), 0);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True while the current track comes from the network rather than assets or the cache.
     */
    public boolean isStreaming() {
        // The streaming flag keeps its value from the last play, so the state check stops a
        // stopped player from reporting streaming.
        return streaming && state != State.STOPPED;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean isActive() {
        return state != State.STOPPED;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF and SEQUENTIAL, and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The current track's title, or no_track.
     */
    public String getNowPlayingText() {
        // A null or empty title falls back to the no_track string.
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.no_track);
    }
}
