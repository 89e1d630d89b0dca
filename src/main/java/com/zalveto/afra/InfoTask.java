/*
 * Base for AsyncTasks whose subclasses compute a result in doInBackground. This class sends a
 * non-null result to onComplete and null to onFailure.
 */
package com.zalveto.afra;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details; the audio screen keeps the running one so that it can
 * cancel it. Its result reaches the callback on the main thread, unless it was cancelled.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Callback<Result> {
        void onComplete(Result result);

        void onFailure();
    }

    private final Callback<Result> callback;

    InfoTask(Callback<Result> callback) {
        this.callback = callback;
    }

    /** The details, or null when they could not be had. */
    @Override
    protected abstract Result doInBackground(Params... params);

    @Override
    protected final void onPostExecute(Result result) {
        // Final, so subclasses can't bypass this routing. After cancel, AsyncTask calls
        // onCancelled instead of this method, so neither callback fires.
        if (result != null) {
            callback.onComplete(result);
        } else {
            callback.onFailure();
        }
    }
}
