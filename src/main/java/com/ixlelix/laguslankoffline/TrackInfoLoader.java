package com.ixlelix.laguslankoffline;

/**
 * SKELETON: signatures only.
 */
class TrackInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onLoaded(ShoutcastInfo info);
        void onError(String uri, int code);
    }

    TrackInfoLoader(Listener listener) {
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        throw new UnsupportedOperationException();
    }
}
