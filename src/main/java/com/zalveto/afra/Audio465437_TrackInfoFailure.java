package com.zalveto.afra;

import android.widget.Toast;

final class Audio465437_TrackInfoFailure implements Runnable {
    final Audio465437 audio;

    Audio465437_TrackInfoFailure(Audio465437 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3, then shows a long toast (duration 1).
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
