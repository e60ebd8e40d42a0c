package com.ixlelix.laguslankoffline;

/**
 * A live stream's Shoutcast status, as its server's 7.html page gives it.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int totalListeners;
    final int bitrate;
    private final String description;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int totalListeners,
                  int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one shared instance that stands for no info; callers compare it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title.
     */
    String getDescription() {
        return description;
    }
}
