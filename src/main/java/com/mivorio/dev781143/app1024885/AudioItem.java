/*
 * Holds one track's URI, source and descriptive tags, with helpers that classify the source and
 * compare tracks by URI. writeToParcel and CREATOR must keep the same field order: uri, source
 * name, title, description, artist, album, year.
 */
package com.mivorio.dev781143.app1024885;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the lower-case names are the strings of the *_track_types arrays. */
    public enum Source {
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        public static Source of(String type) {
            // Trims the name and upper-cases it in the root locale, so " remote " gives REMOTE
            // whatever the device locale. An unknown name throws IllegalArgumentException, and
            // null throws NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Every empty() call returns this same object, with all fields null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Source source;

    AudioItem(String uri, Source source, String title, String description) {
        this.uri = uri;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A network address worth sharing: a remote file or a live stream. */
    public boolean hasNetworkUri() {
        // PODCAST and ASSET items never qualify, nor does any item without a URI.
        return uri != null && (source == Source.REMOTE || source == Source.LIVE);
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Tracks match by URI alone; an item with a null URI matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Returns false when a or b is null.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // A null source is written as a null string, so reading can restore null.
        out.writeString(source == null ? null : source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String source = in.readString();
            // title and description are read as constructor arguments, in the order they were
            // written. valueOf is used rather than of because the exact name() was written.
            AudioItem item = new AudioItem(uri, source == null ? null : Source.valueOf(source), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
