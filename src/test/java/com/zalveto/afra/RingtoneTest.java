/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's context menu,
 * through the permission and settings steps in between. Each choice records a request code on the
 * activity, 1 for ringtone, 2 for notification and 3 for alarm. The code is held in
 * pendingRequestCode until the request is carried out or dropped, when it returns to -1. Once
 * allowed, a started service does the work on host.run(), and the new default sound's bytes are
 * compared with the source file's.
 */
package com.zalveto.afra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class RingtoneTest extends AppTest {

    @Override
    void launch() throws Exception {
        // Mounted external storage is the starting state every test assumes; one test later
        // switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.launch();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Reads until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private int pending() {
        // The private request code field, read reflectively.
        return ReflectionHelpers.<Integer>getField(activity, "pendingRequestCode");
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() throws Exception {
        launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each case gives the menu label, the RingtoneManager type, the row, and the file whose
        // bytes the default must hold; row 2 is a remote track from stubs/media, rows 0 and 1 are
        // assets.
        final Object[][] cases = {{"Set as ringtone", RingtoneManager.TYPE_RINGTONE, 0, Host.ASSETS.resolve("morning_tone.wav")},
                {"Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, 2, Host.MEDIA.resolve("harbour_bells.wav")},
                {"Set as alarm sound", RingtoneManager.TYPE_ALARM, 1, Host.ASSETS.resolve("evening_chime.wav")}};
        listen("com.zalveto.afra.SetRingtoneService.RINGTONE_SET");
        for (Object[] c : cases) {
            choose((Integer) c[2], (String) c[0]);
            host.run();
            // The new default is read back through the content resolver.
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) c[1]);
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(Files.readAllBytes((Path) c[3]), readAll(in));
            }
        }
        // One RINGTONE_SET broadcast per case, and no request is left pending.
        assertEquals(3, broadcastActions().size());
        assertEquals(-1, pending());
    }

    @Test
    public void writeSettingsIsAskedForFirstAndRefusalDropsTheRequest() throws Exception {
        launch();
        // With WRITE_SETTINGS refused by app op, choosing a sound asks for that permission first.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        assertEquals(1, pending());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the system settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A cancelled result drops the pending request and starts no service.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertEquals(-1, pending());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDeniedPermissionOrCancelledRationaleSetsNothing() throws Exception {
        launch();
        // Storage permission is not granted, so a request goes out with code 3, and denial clears
        // it.
        choose(2, "Set as alarm sound");
        assertEquals(3, pending());
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-1, pending());

        // With a rationale due, a dialog comes first, and cancelling it drops the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(2, "Set as notification sound");
        assertEquals(2, pending());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-1, pending());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
        launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which is refused with a toast.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Read-only storage refuses the request with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, "Set as notification sound");
        assertEquals("No writable storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone, the ringtone option is missing from the row's menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (int i = 0; i < contextMenu(0).size(); i++) {
            assertFalse("Set as ringtone".contentEquals(contextMenu(0).getItem(i).getTitle()));
        }
        // Forcing a pending track and a granted result with code 1 is still refused, and no
        // service starts.
        ReflectionHelpers.setField(activity, "pendingTrackIndex", 0);
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
