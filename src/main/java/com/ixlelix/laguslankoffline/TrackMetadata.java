package com.ixlelix.laguslankoffline;

/**
 * Artist, album and year read from a track's file.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
