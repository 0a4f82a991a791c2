package com.lordalio.suarahantuseramoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }

    public interface Callback {
        void onDeleted(boolean deleted);
    }
}
