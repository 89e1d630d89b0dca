/*
 * Tests Audio465437_PlaylistManager through its broadcasts and stored status, both by launching
 * the activity and by handing intents straight to fresh manager instances, plus Playlist's
 * navigation rules and its file round trip. Launch tests rely on host.run() to drain the manager's
 * queue, while direct tests call onHandleIntent so each step's result can be checked right after
 * it. Broadcasts are recorded in arrival order, so assertions pick them by position. With the
 * server answering, the list holds 6 tracks; with it down, 4.
 */
package com.zalveto.afra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PlaylistTest extends AppTest {
    /**
     * Manager actions and broadcasts share this prefix, while the extras below use
     * "com.zalveto.afra.PlaylistManager.extra." instead.
     */
    private static final String PREFIX = "com.zalveto.afra.Audio465437.PlaylistManager.";
    private static final String FILE = "Audio465437_playlist.json";

    private void listenToManager() {
        // Registering for all five manager broadcasts before anything runs means none are missed.
        listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @Test
    public void theFirstStartExpandsTheFeedAndSavesThePlaylist() throws Exception {
        listenToManager();
        launch();
        // With no saved file yet, the load reports NOT_LOADED, then expansion and saving follow in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastActions());
        // Six rows, two more than the four that show when the server is down, so the expansion
        // added tracks.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 2: Winds", ((PlaylistAdapter) list().getAdapter()).playlist.getItem(5).title);
        assertTrue(activity.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio465437_PlaylistManager.getStatus(activity));
    }

    @Test
    public void aLaterStartShowsTheSavedPlaylist() throws Exception {
        launch();
        // Tears down the first activity, and host.run() delivers whatever the teardown starts.
        controller.pause().stop().destroy();
        host.run();
        // With the server stopped, the second start cannot expand over the network.
        server.stop();
        server = null;
        listenToManager();
        // A fresh activity, still using Host's cached services and the file saved by the first
        // launch.
        controller = Robolectric.buildActivity(Audio465437.class).setup();
        activity = controller.get();
        host.run();
        // The saved file loads first and no expansion follows, yet six rows remain, so the saved
        // playlist kept the expanded tracks.
        assertEquals("PLAYLIST_LOADED", broadcastActions().get(0));
        assertFalse(broadcastActions().contains("PLAYLIST_EXPANDED"));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshReexpandsWithItsProgressShown() throws Exception {
        launch();
        listenToManager();
        // The refresh item's action view stays expanded while the work waits in the paused manager
        // queue; host.run() drains the queue and collapses it.
        activity.onOptionsItemSelected(optionsItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(optionsItem(R.id.refresh)));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(optionsItem(R.id.refresh)));
        // Refresh does no load: only EXPANDED then SAVED are broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastActions());
    }

    @Test
    public void withTheServerDownTheOtherTracksStillShow() throws Exception {
        // Starting then stopping the server leaves nothing answering on base's port.
        server = host.startServer();
        server.stop();
        launch();
        // The expansion fails, yet the four listed tracks still show, the last titled "Afra
        // Radio".
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Afra Radio", ((PlaylistAdapter) list().getAdapter()).playlist.getItem(3).title);
    }

    private Audio465437_PlaylistManager manager() {
        // A new manager on every call, separate from Host's cached one, so intents handed to it
        // skip Host's queue.
        return Robolectric.buildService(Audio465437_PlaylistManager.class).create().get();
    }

    /**
     * A saved file older than maxAge milliseconds is reported STALE, as the 1 ms case below shows.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra("com.zalveto.afra.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.zalveto.afra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void missingStaleAndCancelledLoadsEndInTheirStatus() throws Exception {
        listenToManager();
        // Nothing has been saved yet, so the load ends NOT_FOUND.
        manager().onHandleIntent(load(0));
        assertEquals("PLAYLIST_NOT_LOADED", broadcastActions().get(0));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra("com.zalveto.afra.PlaylistManager.extra.STATUS"));

        Audio465437_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "t").setTracks(new String[]{"a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build());
        // SAVE writes the current playlist set above; its broadcast is the second one recorded.
        manager().onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra("com.zalveto.afra.PlaylistManager.extra.FILENAME", FILE));
        // The 5 ms sleep makes the saved file older than the 1 ms allowed by the next load.
        Thread.sleep(5);
        manager().onHandleIntent(load(1));
        assertEquals("PLAYLIST_NOT_LOADED", broadcastActions().get(2));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(2).getStringExtra("com.zalveto.afra.PlaylistManager.extra.STATUS"));

        final Audio465437_PlaylistManager cancelled = manager();
        // CANCEL goes through onStartCommand on the same instance and affects that instance's next
        // handled load.
        cancelled.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        cancelled.onHandleIntent(load(0));
        // The status is read through the application context.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio465437_PlaylistManager.getStatus(activityContext()));
        // A cancelled load broadcasts ERROR, the fourth broadcast.
        assertEquals("ERROR", broadcastActions().get(3));
    }

    @Test
    public void aCancelledExpansionEndsInItsStatus() throws Exception {
        listenToManager();
        // An empty playlist is enough for EXPAND to have something to work on.
        Audio465437_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "t").build());
        final Audio465437_PlaylistManager cancelled = manager();
        cancelled.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        cancelled.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio465437_PlaylistManager.getStatus(activityContext()));
        // A cancelled expansion broadcasts only ERROR, with no EXPANDED or SAVED.
        assertEquals(Arrays.asList("ERROR"), broadcastActions());
    }

    private android.content.ContextWrapper activityContext() {
        return host.app;
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // Three tracks under the default modes; the steps below trace each rule.
        final Playlist playlist = new Playlist.Builder("id", "t").setTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0 under the default repeat mode, previous fails and returns false.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last index, a track end does not advance and returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a track end replays index 2 and returns true, while a manual next at the
        // end is refused.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order [2, 0, 1]: starting from track 2, next goes to 0, then 1, then wraps to 2.
        playlist.shuffleOrder = new java.util.ArrayList<Integer>(Arrays.asList(2, 0, 1));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // An index past the end gives null rather than throwing.
        assertEquals(null, playlist.getItem(3));
    }

    @Test
    public void aPlaylistFileReadsBackWhatWasWritten() throws Exception {
        final Playlist.Builder builder = new Playlist.Builder("id", "Title");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Two tracks of different kinds, an asset and a remote file, each with a description.
        final Playlist playlist = builder.setTracks(new String[]{"a.wav", "http://x/b.wav"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ASSET", "REMOTE_FILE"}).build();
        // The current index and ALL_TRACKS are set so that the check can show position and mode
        // survive the file.
        playlist.setCurrentIndex(1);
        final Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0))) {
            written.write(out);
        }
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "p.json");
        final Playlist read = new Playlist(file, host.app);
        // The read playlist carries the written file's timestamp.
        assertEquals(written.timestamp, read.timestamp);
        assertEquals(playlist.items, read.items);
        assertTrue(read.isSameAs(playlist));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        try {
            // A missing file fails with FileNotFoundException.
            new Playlist.PlaylistFile().load(host.app, "absent.json");
            throw new AssertionError("loaded an absent file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        final Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(host.app, "bad.json");
            throw new AssertionError("loaded an unreadable file");
        } catch (IOException expected) {
            // Malformed content fails with IOException and leaves the file object in state ERROR.
            assertEquals(Playlist.PlaylistFile.State.ERROR, bad.state);
        }
    }
}
