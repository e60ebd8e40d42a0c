package com.ixlelix.laguslankoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri, texts and where it comes from. Parcelable, so it travels in
 * intents and instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the track types array names these values. An ASSET's uri is its
     * file name in the playlist folder, a REMOTE file's an http or https uri that may be
     * downloaded, and a LIVE stream's the stream's uri.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    boolean isRemote() {
        return source != Source.ASSET;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * Both exist and play the same uri.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && ObjectUtils.equal(a.uri, b.uri);
    }

    /**
     * The uri without its query and fragment, e.g. "http://h/a.mp3?x=1#t" gives "http://h/a.mp3";
     * null gives "".
     */
    static String cacheKey(String uri) {
        if (uri == null) {
            return "";
        }
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    /**
     * One shared item with no uri, standing for no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && (source == other.source);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
