/*
 * Tests setting ringtone, notification and alarm sounds from the screen's track context menu under
 * Robolectric. setUp mounts external storage, starts the host, launches Audio71102 and keeps the
 * SetRingtoneService error broadcasts in errors. Each test sets the permission state with allow,
 * picks a sound kind and a track with select, answers dialogs with click and permission requests
 * with answer. It then checks the media store with assertSet or noSounds, or checks the latest
 * toast. As the assertions show, menu group 1 is ringtone, 2 is notification and 3 is alarm, and
 * the storage request code equals the group.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Permission name used both when granting or denying in allow and in the simulated result
     * delivered by answer.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Application app;
    private Audio71102 activity;
    /**
     * Tests expect this list to stay empty when a request is refused before the service runs, and
     * to hold one entry when the source can't be read.
     */
    private List<Intent> errors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted by default here; the refusal test switches it to removed to reach the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.start();
        activity = Host.launch().get();
        errors = Host.broadcasts("com.garvevik.cougar.SetRingtoneService.", "ERROR");
    }

    @Test
    public void setsEachKindOfSoundFromBundledTracks() throws Exception {
        // With both permissions given, no dialog appears. Track 0 is tone_a.wav and track 1 is
        // tone_b.wav, as the asset names passed to assertSet show.
        allow(true, true);
        select(1, 0);
        select(2, 1);
        select(3, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "tone_a.wav");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "tone_b.wav");
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "tone_a.wav");
    }

    @Test
    public void asksForWriteSettingsThenStorageAndGoesOn() throws Exception {
        // Both refused, so the positive button of the first dialog opens the system write-settings
        // screen with request code 50.
        allow(false, false);
        select(2, 1);
        click(android.R.id.button1);
        final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, screen.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // Write settings is now allowed but storage is still denied, so the returning result leads
        // the screen to request storage with code 2, the notification group.
        allow(true, false);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        allow(true, true);
        // Result 0 grants storage, and the pending notification request then completes.
        answer(2, 0);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "tone_b.wav");
    }

    @Test
    public void refusesLiveStreamNoStorageAndRingtoneWithoutPhone() {
        allow(true, true);
        // The live stream is appended to the playlist and its index passed on; the alarm group
        // refuses it with a toast naming the sound kind.
        select(3, addTrack("http://127.0.0.1:9/live", AudioItem.Type.LIVE_STREAM));
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));
        // With no phone radio, only the ringtone group is refused; notification is refused next
        // only because storage is removed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertToast(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)));
        // None of the three refusals wrote a media store row or reached the service's error
        // broadcast.
        assertTrue(noSounds() && errors.isEmpty());
    }

    @Test
    public void unreadableSourceBroadcastsError() {
        allow(true, true);
        // gone.wav is typed as an asset but no such bundled file exists, so the read fails and the
        // service broadcasts exactly one error.
        select(2, addTrack("gone.wav", AudioItem.Type.ASSET));
        assertEquals(1, errors.size());
    }

    @Test
    public void rationaleDialogAsksTheSystemOnlyWhenAccepted() {
        allow(true, false);
        // With a rationale due and storage denied, the screen shows its own dialog first. The
        // negative button must leave no system request at all; the positive button must request
        // with code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        click(android.R.id.button2);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        select(3, 0);
        click(android.R.id.button1);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalsDropThePendingRequest() {
        // Three ways of refusing follow: the negative button on the write-settings dialog, the
        // positive button followed by a cancelled result 50, and a refused storage answer (-1). A
        // late return from the write-settings screen after each one must not revive the request.
        allow(false, true);
        select(1, 0);
        click(android.R.id.button2);
        returnFromWriteSettings();
        allow(false, true);
        select(2, 0);
        click(android.R.id.button1);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        returnFromWriteSettings();
        allow(true, false);
        select(3, 0);
        answer(3, -1);
        returnFromWriteSettings();
        assertTrue(noSounds());
    }

    /**
     * Any sound written by the screen leaves a row in the external audio table, so zero rows means
     * none was written.
     */
    private boolean noSounds() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount() == 0;
        }
    }

    /** A late return from the write-settings screen, all permissions given. */
    private void returnFromWriteSettings() {
        // Allowing everything first means a request still pending would now go ahead and write a
        // sound, which noSounds would catch.
        allow(true, true);
        // 50 is the write-settings request code checked in
        // asksForWriteSettingsThenStorageAndGoesOn.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        Host.settle();
    }

    private void allow(boolean writeSettings, boolean storage) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }
    }

    /** The system's answer to the storage request: 0 granted, -1 refused. */
    private void answer(int requestCode, int result) {
        activity.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{result});
        Host.settle();
    }

    /** Adds a track to the screen's playlist. */
    private static int addTrack(String uri, AudioItem.Type type) {
        final Playlist playlist = Audio71102_PlaylistManager.getCurrentPlaylist();
        // The URI doubles as the title; the description is empty.
        playlist.items.add(new AudioItem(uri, uri, "", type));
        // The new item is last, so its index is size - 1, ready to pass to select.
        return playlist.size() - 1;
    }

    private void select(int group, int index) {
        // The menu item's id carries the track index and its group id carries the sound kind,
        // which is how onContextItemSelected receives the choice.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.settle();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static void click(int button) {
        // android.R.id.button1 is a dialog's positive button and button2 its negative one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.settle();
    }

    /** The type's default is a media store row of that kind in its folder, holding the asset's sound. */
    private void assertSet(int type, String folder, String kind, String asset) throws Exception {
        // Reads back the default the screen stored for this sound type.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The kind column, for example IS_ALARM, must hold 1 in that row.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(kind)));
            assertEquals(folder, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // A byte-for-byte comparison with the bundled asset proves the whole sound was copied.
            assertArrayEquals(app.getAssets().open(asset).readAllBytes(), in.readAllBytes());
        }
    }
}
