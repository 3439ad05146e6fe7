/*
 * Shows a list of bundled or loaded audio tracks and controls playback through a bound player
 * service, while a second bound cache service tracks downloaded copies of each track. The playlist
 * comes either straight from four string-array resources or, when it is expandable, from a
 * playlist-manager service that loads or expands it and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves the list, cancels background work, unbinds and unregisters, so service fields and
 * receivers are refreshed on each start. Track context menus set a track as ringtone, notification
 * or alarm sound after write-settings and storage-permission steps, share it, download, cancel or
 * delete cached copies, and open a track-info dialog filled by a background fetch task.
 * CacheSyncTask runs again after most playlist or cache changes to bring each item's cache status
 * in line and redraw the list.
 */
package com.garvevik.cougar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio71102 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity, read only by isParentReachable to
     * decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper navHelper = new AndromoActivity.ParentHelper();
    /**
     * Last text passed to setStatusText. It is saved under StatusText and put back into the title
     * view in onCreate, so an error message from the player survives recreation.
     */
    private String statusText;
    /**
     * Set from the LocalBinder in playerConnection when the player service connects and cleared
     * only in onDestroy, so it can outlive a disconnect; almost every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds or the service disconnects;
     * onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each of these receiver fields is non-null exactly while its receiver is registered with
     * broadcastManager: onStart creates and registers one only when the field is null, and onStop
     * unregisters it and nulls the field, which keeps any receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheSyncTask is kept. updateCacheStatus cancels the previous one before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view. onSaveInstanceState captures it while the
     * dialog shows, showTrackInfo resets it to 0 for new info, and onPrepareDialog scrolls back to
     * it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. fillTrackInfo sets them, the bundle carries
     * them across recreation, and onPrepareDialog hides any section whose string is null or empty;
     * fillTrackInfo always clears artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 shows, cleared by showTrackInfo,
     * by cancelling the progress dialog, by an asset open failure and by onDestroy, and saved as a
     * Parcelable so a recreation restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, if any; cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back as TrackMetadata.empty(). isNewHtml
     * compares against it, and it is kept in the bundle so the skip survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says so. Then the list comes from the playlist manager,
     * onStop saves it, onRestart reloads or re-expands it, and the refresh action is shown.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration-change
     * teardown after onPause has reset it to false. onDestroy and onUserLeaveHint skip their stop
     * command while it is true, so a configuration change leaves playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the inflated menu, kept only when needRefreshAction is true. Null means
     * the menu is not built yet or has no refresh item, which is why startRefreshAnimation may
     * have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while refreshMenuItem was null;
     * onCreateOptionsMenu starts the animation once the item exists. It is saved across recreation
     * so an expansion in progress keeps its spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set true only for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog shows; the OK button and cancelling clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It may be replaced by the service's own instance when that is the
     * same list, or by the playlist manager's current playlist after a load or expansion.
     */
    private Playlist playlist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lookup of the track-title view. onStop and playTrack null it so the next
     * setStatusText finds the view again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a colour of -1 leaves the earlier
     * value in place.
     */
    private int toolbarColor;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when it
     * is not listed. Share text falls back to the activity title looked up by this index.
     */
    int activityIndex = -1;
    /**
     * Request code and track position kept across permission dialogs and the system settings
     * screen. Codes 1, 2 and 3 stand for ringtone, notification and alarm sound; -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showMessage, so a new message replaces the text of the shown toast
     * instead of queuing another.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int alternateColor = -536870913;
    /**
     * serviceBound is true once playerConnection has connected. serviceStarted is true from the
     * moment a bind is requested, so a pending bind is not requested again before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Gate both the context-menu entries built in onCreateTrackContextMenu and their handling in
     * onContextItemSelected; sharing starts off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * fetch-task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. onPause compares it with the current rotation to tell a
     * plain pause from a rotation.
     */
    private int displayRotation = -1;
    /**
     * Track position from the AutoPlayTrack intent extra, or -1. It is played once, either when
     * the player connects or when the list view is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects the activity to the player service and reconciles the playlists held on both sides
     * before any auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a LocalBinder, else the cast throws ClassCastException; the
            // service comes from its serviceRef.
            Audio71102.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            Audio71102.this.serviceBound = true;
            Audio71102.updatePlayerControls();
            if (Audio71102.this.playlist != null && Audio71102.this.audioService != null) {
                Playlist serviceList = Audio71102.this.audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSame as ours, so the
                // activity adopts the service's instance and both share one object; the service
                // holds a non-empty different list, which it keeps playing untouched; or the
                // service holds nothing, so ours is handed over.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio71102.this.playlist.isSame(serviceList)) {
                        Audio71102.this.playlist = serviceList;
                        // Every hand-over of a list to the service in this activity also sets
                        // playerType to 1, so the two assignments should stay together.
                        Audio71102.this.audioService.playerType = 1;
                        Audio71102.this.audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio71102.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it takes the activity's list.
                    Audio71102.this.audioService.setPlaylist(Audio71102.this.playlist);
                    Audio71102.this.audioService.playerType = 1;
                    Audio71102.this.audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // A requested track wins over autoPlayFirst, and both are cleared after playTrack
                // so the start happens once per connection; playTrack hands our list over, which
                // replaces a different list the service was holding.
                if (Audio71102.this.autoPlayTrack >= 0) {
                    Audio71102.this.playTrack(Audio71102.this.autoPlayTrack);
                    Audio71102.this.autoPlayTrack = -1;
                    Audio71102.this.autoPlayFirst = false;
                    return;
                }
                if (Audio71102.this.autoPlayFirst) {
                    Audio71102.this.playTrack(0);
                    Audio71102.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // callers still guard with null checks rather than with this flag.
            Audio71102.this.serviceBound = false;
        }
    };
    /**
     * Opens the shared cache file in the cache service and asks for a per-activity cache file to
     * be merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio71102.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Audio71102.this.cacheBound = true;
            AudioCacheService cacheService = Audio71102.this.audioCacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // With no map open the shared file is opened with the false flag. With a map under
                // another key, that map is registered and saved under its key before switching
                // files; with a map but no key, it is opened with the true flag. Nothing is
                // reopened when the key already matches.
                if (cacheService.cacheMap != null) {
                    if (!cacheFile.equals(cacheService.currentKey)) {
                        if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                            cacheService.openCache(cacheFile, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentKey, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentKey);
                            cacheService.openCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.openCache(cacheFile, false);
                }
            }
            String ownCacheFile = "Audio71102_cache.dat";
            // Unless the service reports the activity's own file as not found or it is already the
            // current key, an AudioCacheLoader is started with the FILENAME and MERGE_AND_DELETE
            // extras.
            if (ownCacheFile.length() > 0 && !AudioCacheService.wasNotFound(cacheService, ownCacheFile)
                    && !ownCacheFile.equals(cacheService.currentKey)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.cougar.extra.FILENAME", ownCacheFile);
                intent.putExtra("com.garvevik.cougar.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Starts a CacheSyncTask so item states reflect the newly opened cache.
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache service is gone, so the sync that follows skips all work: CacheSyncTask
            // needs audioCacheService, which is still checked by reference.
            Audio71102.this.cacheBound = false;
            Audio71102.this.cacheController = null;
            updateCacheStatus();
        }
    };
    /**
     * BlinkTimer decides when the runnable runs; each run only toggles the current-time view, and
     * does nothing before that view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio71102.this.currentTimeView != null) {
                // Alternates VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the
                // view's space, so the layout does not jump.
                Audio71102.this.currentTimeView.setVisibility(Audio71102.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio71102.this.blinkVisible = !Audio71102.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the player position on the seek bar and time text, then posts itself on the seek bar
     * one second later while the service is playing, so the chain ends by itself when playback
     * stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio71102.this.audioService != null) {
                if (Audio71102.this.seekBar != null) {
                    int position = Audio71102.this.audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar but the text shows 0:00 instead
                    // of a formatted -1.
                    if (position != -1) {
                        Audio71102.this.seekBar.setProgress(position);
                        Audio71102.this.setCurrentTimeText(Audio71102.formatTime(position));
                    } else {
                        Audio71102.this.seekBar.setProgress(position);
                        Audio71102.this.setCurrentTimeText("0:00");
                    }
                    if (Audio71102.this.audioService.isPlaying()) {
                        Audio71102.this.seekBar.postDelayed(Audio71102.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the runnable does not reschedule, so the chain ends here.
                Audio71102.updatePlayerControls();
            }
        }
    };

    /**
     * Builds the share line for one item. A title gets a bracket of the non-empty artist, album
     * and year joined by comma and space, a web URL adds a space and the URI, and an item with no
     * title falls back to its URI or to "". Example: title Rain, artist Ann, year 1999, no album
     * gives Rain (Ann, 1999); album Sea and year 2001 only give Rain (Sea, 2001). The text is then
     * placed in the listening_to string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            withDetails = withDetails + year;
                        }
                    } else {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    title = withDetails + ")";
                }
                // A web URL is appended after a space even when the title has details, as in Rain
                // (Ann) followed by the address.
                text = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending pair first, because the rationale dialog callbacks and
     * onRequestPermissionsResult read the fields rather than the arguments. Without storage
     * permission it asks, with a rationale dialog when the system says one is due; with permission
     * it sets the sound at once and clears the pending pair.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission with pendingRequestCode as the
                // request code, so onRequestPermissionsResult can map the code back to ringtone,
                // notification or alarm.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Anything other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio71102.this.pendingRequestCode = -1;
                                Audio71102.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio71102.this.pendingRequestCode);
                                return;
                            default:
                                Audio71102.this.pendingRequestCode = -1;
                                Audio71102.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71102.this.pendingRequestCode = -1;
                        Audio71102.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which sets the sound if granted
            // and clears the pending pair either way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request code 3 becomes TYPE_ALARM, the value getSoundTypeName accepts for the alarm
        // sound. Passing 3 through unchanged would make it throw.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate path, so a later settings result does not replay the
        // request.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; onCreate passes one day, or 0 when track info was pending, and
     * onRestart passes one day. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvevik.cougar.Audio71102.PlaylistManager.action.LOAD", null, this, Audio71102_PlaylistManager.class);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.FILENAME", "Audio71102_playlist.json");
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. With metadata that has a
     * song title, the title becomes item title, a blank line and the song title: Radio X and Tune
     * give Radio X, an empty line, then Tune. The Shoutcast block has five lines: online or
     * offline status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that instance counts as no
        // metadata; null is treated the same way.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    trackMetadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    trackMetadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate))
                    .toString();
        } else {
            // With no metadata the Shoutcast text is empty, which hides that section in
            // onPrepareDialog.
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from a fetch task's completion callback. The task fields are cleared at once so a
     * cancel no longer reaches a finished task, and the dialog work is posted to the main-thread
     * handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled and the
                    // scroll reset before showDialog(2), because onPrepareDialog reads those
                    // fields while showing.
                    Audio71102.this.removeDialog(3);
                    Audio71102.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio71102.this.trackInfoScrollY = 0;
                    Audio71102.this.showingTrackInfo = true;
                    Audio71102.this.showDialog(2);
                    // A stream whose status page gave nothing is not fetched again.
                    if (trackMetadata == TrackMetadata.empty() && audioItem.type.isLiveStream()
                            && Audio71102.this.isNewHtml(audioItem.uri)) {
                        Audio71102.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the activity's list, stores its name under REPEAT_MODE
     * in the shared preferences file that getSavedRepeatMode reads, then shows the message. A null
     * or empty message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvevik.cougar.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        showMessage(message);
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then
     * updated, so quick repeated taps show the latest message only.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the in-memory playlist, which the service shares while it plays this
     * list, saves it under SHUFFLE_MODE for getShuffleMode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        getSharedPreferences("com.garvevik.cougar.SoundBoardActivity", MODE_PRIVATE).edit().putString("SHUFFLE_MODE", shuffleMode.name()).commit();
        showMessage(message);
    }

    /**
     * The same click listener serves both buttons, so each caller switches on which to tell OK
     * from Cancel; dismissing with the back key goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists at the path the cache service gives. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, so a live
     * stream without a URI is shown with empty metadata and never fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Explains the need first, then on OK opens the system write-settings screen for this package
     * with request code 50; onActivityResult picks up from there. Cancel or dismiss clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio71102.this.pendingRequestCode = -1;
                        Audio71102.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.cougar"));
                        Audio71102.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio71102.this.pendingRequestCode = -1;
                        Audio71102.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71102.this.pendingRequestCode = -1;
                Audio71102.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected.
    private void applyLoadedPlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // The comparison below is a field-by-field check of the activity's list against
                // the service's list; the same instance counts as equal at once.
                Playlist.checkInitialized();
                Playlist current = this.playlist;
                boolean same;
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        same = StringUtils.areEqual(serviceList.type, current.type) && StringUtils.areEqual(serviceList.playlistId, current.playlistId)
                                && StringUtils.areEqual(serviceList.name, current.name) && StringUtils.areEqual(serviceList.folder, current.folder)
                                && StringUtils.areEqual(serviceList.shuffleMode, current.shuffleMode) && StringUtils.areEqual(serviceList.sortMode, current.sortMode)
                                && StringUtils.areEqual(serviceList.repeatMode, current.repeatMode) && StringUtils.areEqual(serviceList.source, current.source)
                                && StringUtils.areEqual(serviceList.items, current.items) && StringUtils.areEqual(serviceList.ownerClassName, current.ownerClassName);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                // When the service holds a different list, the loaded list is handed over only if
                // it isSame as the service's list; otherwise the method returns and the service
                // keeps its list.
                if (!same) {
                    if (!serviceList.isSame(loaded)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the playing
                    // item. Otherwise the playing item is searched in the loaded list, first by
                    // equals and then by case-insensitive URI; for example, if the playing URI is
                    // at position 2 of the loaded list, index becomes 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                int size = loaded.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(loaded.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loaded.items != null && uri != null) {
                                    int size = loaded.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback position moves over so handing the new list to the service does not
                // lose where the track was.
                loaded.trackPosition = this.audioService.getTrackPosition();
            }
            // Reached also when the service had no list at all, in which case the loaded list is
            // handed over without any index matching.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text even when the view is missing, so onSaveInstanceState can still store it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Selects the track in the activity's list, then, only when the adapter has an item at that
     * position and the service is known, hands the list over with auto-play off and sends the play
     * action with TRACK_INDEX. With no adapter item or no service, only the local index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvevik.cougar.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // Binding with the play intent while no connection exists; serviceStarted makes
            // onStart skip its own bind until onStop resets the flags.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. Checks run in
     * this order: storage is mounted, a playlist exists, the index gives an item, the item is not
     * a live stream, and, for ringtones only, the device has a phone radio. Each failure shows a
     * long toast and stops.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work; it answers with RINGTONE_SET or ERROR
                    // broadcasts, which SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvevik.cougar.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garvevik.cougar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garvevik.cougar.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces any running sync with a new CacheSyncTask, since an AsyncTask can execute only
     * once. cancel(true) makes the old task stop at its next isCancelled check and skip
     * onPostExecute. The return value is always false.
     */
    private boolean updateCacheStatus() {
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        this.syncTask = new CacheSyncTask();
        this.syncTask.activity = this;
        this.syncTask.execute();
        return false;
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value, including the request code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean updatePlaylistControls() {
        return false;
    }

    /**
     * Gives soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the fixed key, MANUAL type, current shuffle and repeat modes and this
     * class as owner, publishes it through setCurrentPlaylist, then starts the EXPAND action with
     * the four track resource arrays and SAVE_AFTER_EXPANDING set. The refresh spinner starts here
     * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.cougar.Audio71102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71102_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio71102/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio71102_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71102_track_files);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71102_track_titles);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71102_track_descriptions);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71102_track_types);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.FILENAME", "Audio71102_playlist.json");
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its list, then scrolls to the saved position.
     * Auto-play runs only when the service is stopped, or paused on a different list, so a list
     * that is already playing or paused on this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when it was not played because the service
                // was busy with this list.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode gives null only when the preferences object is
     * null; then the list, the service and finally OFF are used in that order. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the name stored by setShuffleMode, defaulting to SEQUENTIAL when none is stored;
     * valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.garvevik.cougar.SoundBoardActivity", MODE_PRIVATE)
                .getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvevik.cougar.SoundBoardActivity", MODE_PRIVATE);
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Looks the view up once and keeps it, so repeated ticks from the progress runnable and
     * position broadcasts avoid a view search.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * there; nothing happens before the layout manager exists.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView reports -1 when no row is fully visible,
     * which is stored as 0 so the restore scrolls to the top.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the activity's list exist and the service is working on
     * this same list; controls and broadcasts use it to choose between driving the service and
     * moving the local selection.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as a phone, so the
     * ringtone option stays offered.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount passes. A read-only mount fails here, unlike the check in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view becomes the progress layout; without it the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        this.progressWhenReady = waitForMenu;
    }

    /**
     * Clears the deferred request too, so a later menu build does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The list must be published through setCurrentPlaylist before the SAVE action starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.cougar.Audio71102.PlaylistManager.action.SAVE", null, this, Audio71102_PlaylistManager.class);
        intent.putExtra("com.garvevik.cougar.PlaylistManager.extra.FILENAME", "Audio71102_playlist.json");
        Audio71102_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names listed in activity_000_classes, the same array onCreate searches for
        // activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
        // allowed and a request is pending, saveWithPermission continues it, which may still ask
        // for storage permission; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    saveWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts at its current index, or 0 without a list.
     * Previous and next drive the service when it plays this list, and otherwise only move the
     * local selection and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.garvevik.cougar.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevik.cougar.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id picks the action. Group 6 opens track
     * info, groups 1 to 3 set a sound, 4 shares, and 11 to 19 download, cancel, play, pause, stop,
     * remove or delete. Unknown groups and an item id of -1 go to the base class; every other case
     * returns true, even when its action is disabled or does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Writing system settings is checked first; storage permission is handled
                        // inside saveWithPermission, so both must be granted before the sound is
                        // set.
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        int messageId;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : description;
                                // The share sheet gets plain text; when the description is empty
                                // the activity title found by activityIndex is used instead.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Two separate codes from NotificationIds.next keep the play
                                    // and load PendingIntents from replacing each other, since
                                    // PendingIntents for the same component differ only by request
                                    // code here.
                                    int requestCode = NotificationIds.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    // The play intent is wrapped in a PendingIntent that the
                                    // download runs when it finishes. It carries the track
                                    // position, player type, playlist id, the manager's action
                                    // prefix, the title when non-empty and a PendingIntent that
                                    // reloads the saved playlist.
                                    Intent playIntent = new Intent("com.garvevik.cougar.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.garvevik.cougar.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.garvevik.cougar.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.garvevik.cougar.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                    }
                                    playIntent.putExtra("com.garvevik.cougar.extra.PLAYLIST_MANAGER_PREFIX", Audio71102_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.garvevik.cougar.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio71102_PlaylistManager.createLoadIntent(this, "Audio71102_playlist.json");
                                    playIntent.putExtra("com.garvevik.cougar.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        // A bound cache service gets the download call directly;
                                        // otherwise a DOWNLOAD action with AUTOPLAY and the
                                        // PendingIntent starts the service.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false, true, service);
                                        } else {
                                            Intent downloadIntent = new Intent("com.garvevik.cougar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.garvevik.cougar.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.garvevik.cougar.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.garvevik.cougar.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Queues a download without playing; live streams and items that are
                            // not downloadable are ignored.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        Intent downloadIntent = new Intent("com.garvevik.cougar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garvevik.cougar.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.garvevik.cougar.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    } else {
                                        this.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Only a QUEUED or DOWNLOADING item can be cancelled. The cancel
                            // intent goes to FileDownloader with the URI, the current time and the
                            // cache file name, and needs the cache service to be bound.
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    AudioCacheService cacheService = this.audioCacheService;
                                    String uri = audioItem.uri;
                                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                        CacheItem.Status state = cacheService.cacheMap.getStatus(uri);
                                        if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                            Intent cancelIntent = new Intent("com.garvevik.cougar.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                            cancelIntent.putExtra("com.garvevik.cougar.extra.FROM_URI", uri);
                                            cancelIntent.putExtra("com.garvevik.cougar.extra.TIMESTAMP", System.currentTimeMillis());
                                            cancelIntent.putExtra("com.garvevik.cougar.extra.AUDIO_CACHE_FILENAME", cacheService.currentKey);
                                            cacheService.startService(cancelIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pauses only when the chosen row is the current track of the list the
                            // service plays; any other row does nothing.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                // For the current track the player is released before the cached
                                // file is removed, so the removal does not happen under a running
                                // player. The list is redrawn only when something was removed.
                                if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.releasePlayer();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.removeFromCache(this.playlist.getTrackUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.removeFromCache(this.playlist.getTrackUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Deletes the cached file directly when the cache service is bound, or
                            // through a DELETE action that starts it otherwise.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.audioCacheService == null) {
                                        Intent deleteIntent = new Intent("com.garvevik.cougar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.garvevik.cougar.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                    } else {
                                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            // Group 6: the item is stored before showDialog(3), because onPrepareDialog reads
            // gettingTrackInfo to start the fetch.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                this.gettingTrackInfo = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71102_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes by full name. For example the entry Audio71102
        // matches because the package name plus a dot plus the entry equals
        // com.garvevik.cougar.Audio71102; with no match it stays -1.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = classNames.length;
            int index = -1;
            for (int n = 0; n < length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean trackInfoPending;
        // trackInfoPending records that, before recreation, the track-info dialog was showing or a
        // fetch was in flight.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A restored item means a fetch was in flight, so the playlist load below passes 0 as
            // well.
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Also puts the restored text into the title view, since the layout is new after
                // recreation.
                setStatusText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is idle, the list is either loaded from the saved JSON if expandable,
        // or built straight from the bundled arrays. When it is busy, only a fresh start
        // recomputes the flags, the spinner resumes during an expansion, and the list arrives
        // later by broadcast.
        if (!Audio71102_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A recreation with track info pending passes 0 instead of one day.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Bundled list: built from the four track arrays with the fixed key and saved
                // modes, then shown at once without any service round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio71102/playlist_0";
                builder.origin = Playlist.Builder.Origin.BUNDLED;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio71102_track_files),
                        resources.getStringArray(R.array.Audio71102_track_titles),
                        resources.getStringArray(R.array.Audio71102_track_descriptions),
                        resources.getStringArray(R.array.Audio71102_track_types));
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio71102_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation read here is the baseline onPause compares against.
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 an indeterminate progress dialog. Cancelling
     * dialog 3 cancels the running fetch, clears the fields and removes the dialog; with no task
     * it does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio71102.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71102.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio71102.this.trackInfoTask != null) {
                            Audio71102.this.trackInfoTask.cancel(true);
                            Audio71102.this.trackInfoTask = null;
                            Audio71102.this.gettingTrackInfo = null;
                            Audio71102.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is shown as an always-visible action only when showShareAction is set;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a deferred spinner request
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is really going away; during a configuration change
        // retainingInstance is true and the player keeps running.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView restores it
                // on the new list.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // While the service is active the share text is the listening_to line around the
                // now-playing text, unless that text is empty or equals no_track, followed by the
                // URI for web items. Without an active service the current item of the local list
                // is described. An empty result falls back to the activity title.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled above, and the repeat items when there is no list, go to the base
        // class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback on a pause whose rotation still matches the one read in onCreate, so
        // leaving the screen ends playback. When the display has turned, the activity is being
        // recreated and playback continues.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // Saves the scroll position on every pause, so restoreListIndex can return to it.
        saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast, description) shows its heading, divider
        // and text when the text is non-empty. Otherwise all three are GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would clamp to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71102.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a fetch by item type. A live stream with a URI not marked bad starts
            // MetadataFetchTask, and one already marked bad shows empty metadata at once. An asset
            // opens its file descriptor for TrackInfoFetchTask, and any other item starts
            // CacheFetchTask with its URI. All of them call showTrackInfo when done.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfoTaskComplete(TrackMetadata metadata) {
                                Audio71102.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                    @Override
                    public void onTrackInfoTaskComplete(TrackMetadata metadata) {
                        Audio71102.this.showTrackInfo(audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(callback);
                    this.trackInfoTask = trackInfoFetchTask;
                    try {
                        String uri = audioItem.uri;
                        // After a recreation the playlist may not be loaded yet.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is prefixed: folder sounds and URI a.mp3 give
                        // sounds/a.mp3; otherwise the URI is used as the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        trackInfoFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio71102.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheFetchTask cacheFetchTask = new CacheFetchTask(callback);
                this.trackInfoTask = cacheFetchTask;
                cacheFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, as after a cancel; the progress dialog is removed by a post once
            // it has finished showing.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio71102.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; any mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from saveWithPermission. A grant sets the pending track as the
        // matching sound type; a denial or empty result does nothing. The pending pair is cleared
        // afterwards for every request code, including ones passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, an expanded but unsaved list is expanded again, while a saved one
        // is reloaded with a one-day maximum age; other statuses leave the list alone.
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71102_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destruction as a configuration change so onDestroy keeps the player
        // running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is stored only while a fetch is in flight; onCreate then restarts the fetch
        // path.
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while one is pending, and onStop resets both flags
        // so the next start binds again. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // Binds the player service with the START action and PLAYER_TYPE 1; onServiceConnected
            // then reconciles playlists and handles auto-play.
            Intent intent = new Intent("com.garvevik.cougar.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.cougar.extra.PLAYER_TYPE", 1);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where no connection is held.
        if (!this.cacheBound) {
            bindService(new Intent("com.garvevik.cougar.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Listens for five player broadcasts: state, now-playing text, position, track change
            // and error.
            IntentFilter playerFilter = new IntentFilter("com.garvevik.cougar.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.garvevik.cougar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.garvevik.cougar.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.garvevik.cougar.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.garvevik.cougar.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garvevik.cougar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvevik.cougar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.garvevik.cougar.AudioCache.broadcast.LOADED");
            // Each short name becomes a full action, for example
            // com.garvevik.cougar.AudioCache.broadcast.SAVED, giving nine cache actions with
            // LOADED; every one of them triggers a cache sync.
            for (String name : new String[]{"ERROR", "SAVED", "CANCELLED", "DOWNLOADED", "DOWNLOADING", "DELETED", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
                cacheFilter.addAction("com.garvevik.cougar.AudioCache.broadcast." + name);
            }
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved unless the manager is already saving or expanding, in which
        // case the manager's own save covers it.
        if (this.playlistIsExpandable && !Audio71102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // A bind still pending or disconnected is undone too. Unbinding resets serviceStarted as
        // well, so the next onStart binds again.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Drops cached views so the next use looks them up again, and stops the spinner so a later
        // menu build does not show a stale one.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int i) {
        // A colour of -1 is ignored, keeping the previous value.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves the activity, except during a configuration change.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvevik.cougar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.cougar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current list with
     * the saved modes and hand it to the service; NOT_LOADED starts an expansion; an ERROR whose
     * status is ERROR_EXPANDING stops the spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only if it had no list or was on the same list as the old
                // local one; this is decided before the local list is replaced, since the
                // comparison uses the old list.
                if (Audio71102.this.audioService != null
                        && (Audio71102.this.audioService.getPlaylist() == null || Audio71102.this.audioService.getPlaylist().isSame(Audio71102.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio71102.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71102.this.getShuffleMode();
                Playlist playlist = Audio71102_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71102.this.playlist = playlist;
                    Audio71102.this.playlist.repeatMode = repeatMode;
                    Audio71102.this.playlist.shuffleMode = shuffleMode;
                    Audio71102.this.applyLoadedPlaylist(Audio71102.this.playlist);
                    Audio71102.this.refreshPlaylistView();
                    // A freshly loaded list is saved back so the saved copy keeps the current
                    // modes.
                    Audio71102.this.savePlaylist();
                    if (updateService) {
                        Audio71102.this.audioService.setPlaylist(Audio71102.this.playlist);
                        Audio71102.this.audioService.playerType = 1;
                    }
                    Audio71102.updatePlaylistControls();
                    Audio71102.updatePlayerControls();
                    updateCacheStatus();
                }
                return;
            }
            if ("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio71102.this.expandPlaylist();
                return;
            }
            if ("com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio71102.this.audioService != null
                        && (Audio71102.this.audioService.getPlaylist() == null || Audio71102.this.audioService.getPlaylist().isSame(Audio71102.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio71102.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71102.this.getShuffleMode();
                Playlist playlist = Audio71102_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71102.this.playlist = playlist;
                    Audio71102.this.playlist.repeatMode = repeatMode;
                    Audio71102.this.playlist.shuffleMode = shuffleMode;
                    Audio71102.this.applyLoadedPlaylist(Audio71102.this.playlist);
                    // No save here, since the expand request asked the manager to save after
                    // expanding.
                    Audio71102.this.refreshPlaylistView();
                    if (updateService) {
                        Audio71102.this.audioService.setPlaylist(Audio71102.this.playlist);
                        Audio71102.this.audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }
                Audio71102.this.stopRefreshAnimation();
                return;
            }
            if (!"com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.cougar.Audio71102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.cougar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other value.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio71102.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast, whatever its action, triggers a fresh sync of the item
            // states.
            updateCacheStatus();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so this screen reflects only playback of
            // its own list.
            if (!Audio71102.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.garvevik.cougar.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.cougar.extra.STATE");
                intent.getIntExtra("com.garvevik.cougar.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so play, pause and stop indicators follow the
                // service.
                RecyclerView.Adapter adapter = Audio71102.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garvevik.cougar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71102.this.seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar and as
                    // formatted time.
                    int progress = intent.getIntExtra("com.garvevik.cougar.extra.SEEK_POSITION", 0);
                    Audio71102.this.seekBar.setProgress(progress);
                    Audio71102.this.setCurrentTimeText(Audio71102.formatTime(progress));
                    return;
                }
                Audio71102.updatePlayerControls();
                return;
            }
            if ("com.garvevik.cougar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio71102.updateNowPlayingText();
                return;
            }
            if (!"com.garvevik.cougar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.cougar.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text in the title view; an error without a
                // message changes nothing.
                String message = intent.getStringExtra("com.garvevik.cougar.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio71102.this.setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheStatus before execute; doInBackground reads the activity's fields from
         * the worker thread through it.
         */
        Audio71102 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available, since the task only checks that files
                // exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For another list no current item is taken from the player, so no row is
                    // marked as playing.
                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // URIs are normalized and compared ignoring case, so the same
                                // track written differently still matches the player's item.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // status without the flag becomes downloaded if the file exists,
                                // or NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With a network, queued downloadable items that are not live
                                // streams are queued again; a PLAYING or STREAMING status on any
                                // row other than the current track of the playing list becomes
                                // STOPPED.
                                if (connected && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays,
                            // PAUSED while paused, and keeps its status when the player is
                            // stopped.
                            if (isPlayingList && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Without the player service only files are checked: a downloaded
                                // item whose file exists, or an item whose status is not
                                // DOWNLOADED, is skipped; every other cached item counts as
                                // changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
