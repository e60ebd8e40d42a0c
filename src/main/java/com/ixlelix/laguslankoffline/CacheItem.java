package com.ixlelix.laguslankoffline;

/**
 * One entry of an audio cache: where its file is, whether the downloaded file is kept, its status
 * and its playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    boolean keep;
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
