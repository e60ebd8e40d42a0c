package com.ixlelix.laguslankoffline;

/**
 * Receives a track's metadata on the main thread; null when none could be read.
 */
interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
