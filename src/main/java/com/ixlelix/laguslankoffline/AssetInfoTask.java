package com.ixlelix.laguslankoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's artist, album and year through its asset file descriptor, which it
 * closes, and hands them to the callback on the main thread (null when they can't be read).
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataCallback callback;

    AssetInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
