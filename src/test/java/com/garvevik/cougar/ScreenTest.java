/*
 * Drives the Audio71102 screen end to end under Robolectric. setUp starts the host, launches the
 * screen and takes the running SoundboardService from Host.service. Each test acts through row
 * taps, control buttons, the options menu or context items, then checks the player's state, toasts
 * or views. click and contextItem call Host.settle after each action so service work finishes
 * before the checks. failAt100Millis makes each later media player fail 100 ms in, which the
 * recreation and other-list tests use to reach an error state.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screen's jobs (issue 5) through the host helper, then its playing-this-list checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Kept so a test can recreate or tear down this same screen; activity must be re-read from it
     * after recreate.
     */
    private ActivityController<Audio71102> controller;
    private Audio71102 activity;
    private SoundboardService player;

    @Before
    public void setUp() {
        Host.start();
        controller = Host.launch();
        activity = controller.get();
        player = Host.service(SoundboardService.class);
    }

    @Test
    public void opensWithTitleAndRows() {
        assertEquals("Cougar", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The list holds three rows; the tests check the titles of the first two.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone A", title(row(0)));
        assertEquals("Tone B", title(row(1)));
    }

    @Test
    public void tapPlaysAndControlsActOnThePlayer() {
        // The tap plays row 1, and the controls that follow act on that same player, so the title
        // stays Tone B across pause and play.
        row(1).performClick();
        Host.settle();
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        // next and prev move the player's index from 1 to 2 and back to 1.
        click(R.id.next);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Each tap on the repeat indicator cycles ONE_TRACK, ALL_TRACKS, then OFF; the toast and
        // mode arrays are paired by n.
        final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int n = 0; n < 3; n++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[n], player.getRepeatMode());
        }
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, with a toast each time.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void optionsMenu() {
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item shows an action view while the reload runs, and loses it once settling
        // lets the reload finish.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Host.settle();
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // onPrepareOptionsMenu sets the check marks from the player's current repeat mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Share is switched off by the screen's showShareAction, so the menu has no share item.
        assertNull(menu.findItem(R.id.share));
        // Row 0 plays first so the stop item has something to stop; after stopping,
        // goto_current_track finds no current track and shows a toast.
        row(0).performClick();
        Host.settle();
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        Host.settle();
        assertTrue(player.isStopped());
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackMenu() {
        // A long click opens the track menu as an alert dialog titled with the track. Its item is
        // found by title, so the test does not depend on item order.
        row(0).performLongClick();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tone A", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(indexOf(menu, "Set as alarm sound"));
        // Choosing the alarm item leads to a permission request with code 3, the alarm group's
        // code.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The states follow from the assertions: group 14 item 1 plays track 1, group 16 item 1
        // pauses, group 17 item 0 leaves it paused, and group 17 item 1 stops.
        contextItem(14, 1);
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        contextItem(16, 0);
        assertTrue(player.isPlaying());
        contextItem(16, 1);
        assertTrue(player.isPaused());
        contextItem(17, 0);
        assertTrue(player.isPaused());
        contextItem(17, 1);
        assertTrue(player.isStopped());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void stateSurvivesRecreation() {
        failAt100Millis();
        row(0).performClick();
        Host.settle();
        // Idling 200 ms passes the 100 ms error, so the status line now shows the failure for Tone
        // A.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Group 6 is track info; item 1 opens dialog 2 for Tone B, which is re-shown after
        // recreation.
        contextItem(6, 1);
        layout().scrollToPositionWithOffset(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout().findFirstCompletelyVisibleItemPosition());
        // recreate rebuilds the screen, which must restore the error status line and the scroll
        // position to row 1.
        controller.recreate();
        Host.settle();
        activity = controller.get();
        assertEquals("Unable to play Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, layout().findFirstCompletelyVisibleItemPosition());
        // Android re-shows a managed dialog that was showing; Robolectric does not, so do its part.
        activity.showDialog(2);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void assetTrackInfoStillLoadingSurvivesRecreation() {
        // Track info is chosen without settling, so loading is still under way when the screen is
        // recreated.
        final RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        controller.recreate();
        activity = controller.get();
        // Android re-shows the progress dialog before the playlist is loaded again.
        activity.showDialog(3);
        Host.settle();
        // After settling, the latest dialog shows Tone A, so the loading carried across the
        // recreation.
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void autoplayIntentLoadsThePlaylistAndPlaysTheDownload() throws Exception {
        // External storage is mounted so the remote file can be downloaded to the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final CacheTestServer server = new CacheTestServer();
        try {
            // The first screen is fully torn down so the saved file written below is what the next
            // launch loads.
            controller.pause().stop().destroy();
            Host.settle();
            final Playlist.Builder builder = new Playlist.Builder(activity);
            builder.key = "Audio71102/playlist_0";
            builder.setTracks(new String[] {server.url("/web.wav")}, new String[] {"Web tone"},
                    new String[] {""}, new String[] {"REMOTE_FILE"});
            // Saving under Audio71102_playlist.json with the key Audio71102/playlist_0 gives the
            // next launch this one-track list in place of the bundled tracks.
            new Playlist.PlaylistLoader(builder.build()).save(activity, "Audio71102_playlist.json");
            activity = Host.launch().get();
            // Group 11 item 0 plays the web track through AudioService. isStreaming being false
            // shows it plays the downloaded copy.
            contextItem(11, 0);
            final AudioService audio = Host.service(AudioService.class);
            assertTrue(audio.isPlaying());
            assertEquals("Web tone", audio.getCurrentItem().title);
            assertFalse(audio.isStreaming());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anotherListInThePlayerLeavesItAlone() {
        final Playlist mine = player.getPlaylist();
        final Playlist.Builder builder = new Playlist.Builder(activity);
        builder.key = "other";
        builder.setTracks(new String[] {"tone_a.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"});
        final Playlist other = builder.build();
        // Once another list is set in the player, the screen's controls must not move either list
        // or start playback. Its own list stays at 0 and the other list stays at -1.
        player.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(player.isStopped());
        failAt100Millis();
        // Starting the service with the play action and TRACK_INDEX 0 is a request from outside
        // the screen. The error from failAt100Millis will hit whatever plays next.
        activity.startService(new Intent(player.getPlayAction(), null, activity, SoundboardService.class)
                .putExtra("com.garvevik.cougar.extra.TRACK_INDEX", 0));
        Host.settle();
        mine.setCurrentIndex(0);
        contextItem(16, 0);
        assertTrue(player.isPlaying());
        contextItem(17, 0);
        assertTrue(player.isPlaying());
        // Past the 100 ms error the player stops, and the status line is left empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isStopped());
        assertEquals("", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    private static void failAt100Millis() {
        // Each player created after this call gets a 500 ms source with an error scheduled at 100
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) list().getLayoutManager();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so only rows on
        // screen can be used.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void contextItem(int group, int id) {
        final RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.settle();
    }

    private static int indexOf(AlertDialog menu, String title) {
        // Scans the menu's adapter by title and throws an AssertionError naming the title when no
        // item matches.
        for (int n = 0; n < shadowOf(menu).getAdapter().getCount(); n++) {
            if (title.equals(((MenuItem) shadowOf(menu).getAdapter().getItem(n)).getTitle().toString())) {
                return n;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
