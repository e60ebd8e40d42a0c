package com.ixlelix.laguslankoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports whether it was
 * deleted to its callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
