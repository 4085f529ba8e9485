/*
 * Runs File.delete for each given path on AsyncTask's background executor, then passes one
 * combined result to the callback from onPostExecute, which AsyncTask runs on the main thread.
 */
package com.obteria.wesam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback, on the main thread, whether they went. */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    AsyncFileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The result starts true and each delete is ANDed in, so it is true only when every
            // path was deleted, and stays true for no paths. The non-short-circuit &= still tries
            // the later paths after one fails.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
