package com.ixlelix.laguslankoffline;

/**
 * Implemented by the audio cache; holds the listener for status changes of its items.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
