package com.ixlelix.laguslankoffline;

import android.os.AsyncTask;

/**
 * SKELETON: signatures only.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFinished(boolean deleted);
    }

    FileDeleteTask(FileDeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException();
    }
}
