/*
 * Reports a failed track-info lookup on the Audio465437 screen by closing its progress dialog and
 * telling the user with a toast.
 */
package com.zalveto.afra;

import android.widget.Toast;

final class Audio465437_TrackInfoFailure implements Runnable {
    final Audio465437 audio;

    Audio465437_TrackInfoFailure(Audio465437 audio) {
        this.audio = audio;
    }

    /**
     * Removes the progress dialog, then shows a long toast.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio465437.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
