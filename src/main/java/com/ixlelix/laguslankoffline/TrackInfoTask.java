package com.ixlelix.laguslankoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that fetch track info for the Track Info dialog; Audio486899 holds the
 * running one so it can cancel it. Also holds what the two metadata tasks share.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set; a missing value
     * becomes "".
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        return new TrackMetadata(extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
