/*
 * Tests the track info flow. Choosing "Track info" on a row starts an InfoTask held in
 * activity.infoTask and shows a progress dialog; showInfo then runs the host and takes the newest
 * dialog. The cases cover asset tags, a file and statistics served by the stub server, failures,
 * cancellation and rotation. The last test calls ShoutcastInfo.parse directly, without launching.
 */
package com.zalveto.afra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class TrackInfoTest extends AppTest {

    /**
     * If the fetch fails, the newest dialog is whatever was shown last, so callers check toasts
     * rather than this return value.
     */
    private Dialog showInfo(int position) {
        choose(position, "Track info");
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A hidden field gives null, so assertNull below means the dialog hid that row, not that it
     * showed an empty text.
     */
    private static String field(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        launch();
        final Dialog dialog = showInfo(0);
        assertEquals("Morning Tone", field(dialog, R.id.title_text));
        assertEquals("Afra Studio", field(dialog, R.id.artist_text));
        assertEquals("Daybreak", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
        // The stream statistics row is hidden for a track that is not the live stream.
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("A short rising tone.", field(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        launch();
        final Dialog dialog = showInfo(4);
        assertEquals("Episode 1: Tides", field(dialog, R.id.title_text));
        assertEquals("Afra Podcast", field(dialog, R.id.artist_text));
        assertNull(field(dialog, R.id.album_text));
    }

    @Test
    public void theLiveStreamShowsWhatItsServerReports() throws Exception {
        launch();
        final Dialog dialog = showInfo(3);
        // The expected text is joined with the platform separator. The doubled separator leaves a
        // blank line between station and song.
        final String br = System.getProperty("line.separator");
        assertEquals("Afra Radio" + br + br + "Night Drive", field(dialog, R.id.title_text));
        // Zero listeners means no client is connected to /live when the page is read. Max
        // listeners is StubServer.MAX_LISTENERS, and the bitrate is the stub's figure from its
        // stream file's header.
        assertEquals("Stream is online" + br + "Listeners: 0 (0 unique)" + br + "Peak listeners: 0" + br
                + "Max listeners: 32" + br + "Bitrate: 64 kbps", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFailingFetchToastsAndClosesTheProgress() throws Exception {
        launch();
        // The source must match the address the app hands to the retriever, so only row 2's file
        // fails while the other tracks still read normally.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.base + "/media/harbour_bells.wav"),
                new IllegalArgumentException("unreadable"));
        showInfo(2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));

        server.stop();
        server = null;
        // Resetting clears the toast left by the first failure, so the next assertion can only
        // pass on a toast from the stream fetch.
        ShadowToast.reset();
        showInfo(3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // After a failure the activity no longer holds the task.
        assertNull(activity.infoTask);
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        launch();
        // The fetch is still running when the user cancels.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        // The executor installed above drops the background work, so the task stays pending when
        // the progress dialog is cancelled.
        choose(0, "Track info");
        final Dialog progress = ShadowDialog.getLatestDialog();
        final InfoTask task = activity.infoTask;
        progress.cancel();
        // Idling the main looper runs the cancel callbacks before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoItem);
        // No result dialog opened after the cancel, so the progress dialog is still the newest
        // one.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDialogReopensAfterARotation() throws Exception {
        launch();
        showInfo(1);
        // recreate replaces the activity instance, so the field must be reassigned before the host
        // runs for the new one.
        controller.recreate();
        activity = controller.get();
        host.run();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Chime", field(dialog, R.id.title_text));
        assertEquals("Nightfall", field(dialog, R.id.album_text));
    }

    @Test
    public void aRotationDuringAnAssetFetchStartsItAgainWhileThePlaylistLoads() throws Exception {
        launch();
        final List<Runnable> held = new ArrayList<Runnable>();
        // Background work is queued instead of run, so the fetch is still in flight when the state
        // is saved.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(0, "Track info");
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The platform keeps the showing progress dialog, which Robolectric's showDialog leaves out.
        final Bundle dialogs = new Bundle();
        // These keys follow the format in which Activity saves its managed dialogs, so the restore
        // below treats id 3 as a dialog that was showing.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // Dropping the first activity's queued fetch means only work queued by the new activity
        // runs in the loop below.
        held.clear();
        controller = Robolectric.buildActivity(Audio465437.class).setup(state);
        activity = controller.get();
        // Running the held work after setup completes the fetch that the restored activity
        // started. The title it yields shows that row 0's fetch was started again.
        for (Runnable task : held) {
            task.run();
        }
        host.run();
        assertEquals("Morning Tone", field(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statisticsPagesAreParsedFieldByField() {
        // The fields come in this order: current 3, status 1, peak 9, max 32, unique 5, bitrate
        // 128, then the title. The title keeps its commas, so only the first six commas split
        // fields, and the html wrapper is stripped.
        final ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,9,32,5,128,Song, with commas</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with commas", info.getSongTitle());
        // An empty last field gives an empty title rather than null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,0,0,0,").getSongTitle());
        // Both too few fields and a non-numeric count must fail with NumberFormatException, not
        // another exception type.
        for (String bad : new String[]{"<html><body>1,1,1</body></html>", "a,1,1,1,1,1,x"}) {
            try {
                ShoutcastInfo.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
