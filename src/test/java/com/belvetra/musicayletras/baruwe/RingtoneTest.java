/*
 * Drives the Audio458308 screen's context menu under Robolectric to check how a track becomes a
 * ringtone or alarm sound. The launch helper mounts storage, grants the storage permission and
 * waits until the playlist status reads SAVED, so menu calls made after it act on a loaded list.
 * MediaProvider, registered under the "media" authority, records the insert the app makes, which
 * lets a test compare that row and its returned uri with the default ringtone setting. The other
 * tests stop the path early: a refused write-settings mode sends the user to the system settings
 * screen, a stream row gets a toast, and a missing storage permission holds the request until the
 * permission result arrives.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** A device with shared storage mounted and the storage permission granted. */
    private static Audio458308 launch(Host host) throws Exception {
        // Set before launch so the screen finds shared storage mounted when it starts.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio458308 screen = host.launch().get();
        // The wait's result is asserted, so a list that never gets saved fails here rather than in
        // a later menu call.
        assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        return screen;
    }

    /** The media store: takes any volume's insert and keeps the row. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Both fields are volatile, so values written by whichever thread performs the insert are
         * visible to the test thread that reads them.
         */
        volatile Uri uri;
        volatile ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Only the latest insert is kept; a second insert would overwrite both fields.
            this.row = values;
            // The row id is always 1, so the returned uri is the table uri with /1 appended,
            // whatever the volume.
            return this.uri = ContentUris.withAppendedId(table, 1);
        }

        @Override
        public String getType(Uri uri) {
            // The type is read from the last inserted row, so getType needs an insert to have
            // happened first; row is null until then.
            return this.row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * delete, query and update change nothing and report zero rows or no cursor, so insert is
         * the only call with an effect.
         */
        @Override
        public int delete(Uri table, String where, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri table, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri table, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** Set as ringtone copies the bundled track, adds it to the media store and makes it the default ringtone. */
    @Test
    public void setAsRingtone() throws Exception {
        // Registering under the "media" authority routes MediaStore calls to this instance, and
        // the returned object is the one the assertions read.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        Host host = new Host();
        Audio458308 screen = launch(host);

        // Group 1 is the ringtone action and item id 0 is the first row, the bundled Morning Tone.
        screen.onContextItemSelected(TrackInfoTest.menuItem(1, 0));
        // The ringtone is set asynchronously, so the test polls until the default ringtone setting
        // is non-null.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null));

        // The default must be exactly the uri the provider returned, which ties the setting to the
        // recorded row.
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        String path = media.row.getAsString(MediaStore.MediaColumns.DATA);
        // The copy is named after the track title with a .wav ending inside a Ringtones folder,
        // not after the asset file morning_tone.wav.
        assertTrue(path, path.endsWith("/Ringtones/Morning Tone.wav"));
        // Comparing bytes with the asset shows the whole file was copied.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio458308/playlist_885311_714959_458308/morning_tone.wav")),
                Files.readAllBytes(Paths.get(path)));
    }

    /** Without the write-settings grant the confirm dialog opens the system screen; a stream is refused with a toast. */
    @Test
    public void writeSettingsMissingAndStream() throws Exception {
        Host host = new Host();
        Audio458308 screen = launch(host);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for OPSTR_WRITE_SETTINGS makes the app treat write settings as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        screen.onContextItemSelected(TrackInfoTest.menuItem(1, 0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling the main looper after the click lets the click handler run before the started
        // activity is read.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(request);
        // The screen expects the settings result under request code 50, and the package uri makes
        // the system screen open for this app.
        assertEquals(50, request.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        assertEquals("package:com.belvetra.musicayletras.baruwe", request.intent.getDataString());

        // With write settings allowed again, the refusal that follows comes from the track kind:
        // row 3 is the live stream.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onContextItemSelected(TrackInfoTest.menuItem(1, 3));
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /** Without the storage permission it is requested, and the grant resumes the request: an alarm sound here. */
    @Test
    public void storagePermissionGrantResumesTheRequest() throws Exception {
        // Unlike launch, no storage permission is granted here, so the menu choice has to ask for
        // it.
        ShadowEnvironment.setExternalStorageState("mounted");
        Host host = new Host();
        Audio458308 screen = host.launch().get();
        assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));

        // Group 3 on row 1 asks for an alarm sound from the second bundled tone.
        screen.onContextItemSelected(TrackInfoTest.menuItem(3, 1));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);

        // Result 0 is PackageManager.PERMISSION_GRANTED; answering request code 3 with it lets the
        // screen resume the held request by starting SetRingtoneService.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {0});
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // The type extra is read with default 0, so a missing extra fails against TYPE_ALARM.
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra("com.belvetra.musicayletras.baruwe.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = start.getParcelableExtra("com.belvetra.musicayletras.baruwe.SetRingtoneService.AUDIO_ITEM");
        // The passed item's uri is the asset file name alone, not a path.
        assertEquals("evening_tone.wav", item.uri);
    }
}
