package com.ixlelix.laguslankoffline;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: signatures only.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    AssetInfoTask(TrackMetadataCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        throw new UnsupportedOperationException();
    }
}
