/*
 * Runs File.delete on the AsyncTask worker thread and passes its boolean result to the callback on
 * the main thread.
 */
package com.zalveto.afra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete reports false when the file was not removed,
        // including when it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
