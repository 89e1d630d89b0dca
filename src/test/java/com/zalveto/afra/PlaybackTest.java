/*
 * Drives playback from the activity by tapping rows or controls. host.run() delivers started
 * intents to the shared service instances, then the test checks AudioService's state and the
 * views. Time-based behaviour such as the position clock, pause blinking and the end of a track is
 * reached by advancing the main looper's clock with idleFor. Track lengths come from the WAV files
 * through Host's media info. Control clicks that act on the service at once are checked without
 * host.run().
 */
package com.zalveto.afra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

public class PlaybackTest extends AppTest {

    /**
     * Advances the paused main looper's clock, running everything due in that span, such as
     * position updates.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A row click reaches the service through a started intent, so host.run() is needed before
     * playback shows.
     */
    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        launch();
        tap(0);
        assertEquals(AudioService.State.Playing, audioService().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // A max of 2000 is the track's length in milliseconds as Host reads it from the WAV file;
        // "0:02" is the same length as m:ss.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("Morning Tone", text(R.id.track_title));
        // After 1000 ms of looper time the position clock reads "0:01".
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        launch();
        tap(1);
        idleFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audioService().getState());
        final View time = activity.findViewById(R.id.time_current);
        // While paused, the time view toggles every 500 ms: hidden at 500, shown again at 1000.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audioService().getState());
        // Resuming keeps the position reached before the pause, at least the 1000 ms already
        // played.
        assertTrue(audioService().getCurrentPosition() >= 1000);
    }

    @Test
    public void stopResetsTimeAndTitle() throws Exception {
        launch();
        tap(0);
        idleFor(1000);
        // Stop reaches the service through a started intent, hence the host.run().
        activity.onOptionsItemSelected(optionsItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, audioService().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheSelection() throws Exception {
        launch();
        tap(0);
        // No host.run() here: next and previous change the service's playlist at once.
        click(R.id.next);
        assertEquals(1, audioService().getPlaylist().getCurrentIndex());
        assertEquals("Evening Chime", audioService().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Tone", audioService().getCurrentItem().title);

        // The service plays another playlist: only this list's selection moves.
        final Playlist other = new Playlist.Builder("other", "Other").setTracks(new String[]{"morning_tone.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"ASSET"}).build();
        // From here on the service plays a one-track playlist that is not the list's own.
        audioService().setPlaylist(other);
        final Playlist mine = ((PlaylistAdapter) list().getAdapter()).playlist;
        // With the playlists differing, next moves only the adapter's selection from 0 to 1, and
        // the service's playlist stays at 0.
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertEquals(0, other.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndTheServiceFollows() throws Exception {
        launch();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        activity.onOptionsItemSelected(optionsItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.zalveto.afra.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // 2100 ms passes the end of the 2000 ms track, and host.run() lets the service handle the
        // end; under ONE_TRACK the same track plays again.
        idleFor(2100);
        host.run();
        assertEquals("Morning Tone", audioService().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, audioService().getState());

        activity.onOptionsItemSelected(optionsItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audioService().getRepeatMode());
        // With repeat off, the same wait advances to the next row's track.
        idleFor(2100);
        host.run();
        assertEquals("Evening Chime", audioService().getCurrentItem().title);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsThatPlaylistFirst() throws Exception {
        launch();
        final String id = audioService().getPlaylist().id;
        // Clearing the service's playlist means the PLAY's playlist id matches nothing loaded.
        audioService().setPlaylist(null);
        // The PLAY carries track index 1, the wanted playlist id, and a PendingIntent for the
        // manager's load of the saved playlist file.
        host.app.startService(new Intent("com.zalveto.afra.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.zalveto.afra.extra.TRACK_INDEX", 1).putExtra("com.zalveto.afra.extra.PLAYLIST_ID", id)
                .putExtra("com.zalveto.afra.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio465437_PlaylistManager.createLoadIntent(host.app, "Audio465437_playlist.json"), 0)));
        // run() goes on until no started intents remain, so the load and whatever it starts are
        // handled before the checks.
        host.run();
        assertEquals(id, audioService().getPlaylist().id);
        assertEquals("Evening Chime", audioService().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, audioService().getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        tap(1);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        listen("com.zalveto.afra.broadcast.POSITION_CHANGED");
        // fromUser true makes this count as a drag; 2500 ms lies within track 1.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, audioService().getCurrentPosition());
        // 2500 ms shows as "0:02" because the seconds are truncated.
        assertEquals("0:02", text(R.id.time_current));
        // Listening before the drag makes the seek broadcast the first one recorded.
        assertEquals(2500, broadcasts.get(0).getIntExtra("com.zalveto.afra.extra.SEEK_POSITION", 0));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        launch();
        tap(2);
        activity.onOptionsItemSelected(optionsItem(R.id.share));
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", the title, then the track's remote address.
        assertEquals("Listening to Harbour Bells " + host.base + "/media/harbour_bells.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSourceThatFailsShowsTheError() throws Exception {
        launch();
        // Robolectric's player throws this IOException when given this source, the address that
        // row 2 uses.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.base + "/media/harbour_bells.wav"), new IOException("gone"));
        tap(2);
        // The failure leaves the service Stopped, puts the error in the title, and leaves no
        // prepared player.
        assertEquals(AudioService.State.Stopped, audioService().getState());
        assertEquals("Unable to play Harbour Bells", text(R.id.track_title));
        assertFalse(audioService().isPlayerReady());
    }
}
