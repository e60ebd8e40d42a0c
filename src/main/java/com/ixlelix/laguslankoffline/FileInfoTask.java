package com.ixlelix.laguslankoffline;

/**
 * SKELETON: signatures only.
 */
class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
    FileInfoTask(TrackMetadataCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        throw new UnsupportedOperationException();
    }
}
