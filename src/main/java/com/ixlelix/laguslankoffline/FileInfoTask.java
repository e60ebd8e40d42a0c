package com.ixlelix.laguslankoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's artist, album and year from an http(s) uri or a file path and hands them to the
 * callback on the main thread (null when they can't be read).
 */
class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataCallback callback;

    FileInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
