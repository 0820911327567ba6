package com.valtavel.telaouat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a packaged asset (a path relative to the playlist's folder), a remote
 * or local file, or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track named in the track types array.
     */
    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * "live" or "stream" names a live stream; anything else is a file.
         */
        public static TrackType fromName(String name) {
            return name != null && (name.equalsIgnoreCase("live") || name.equalsIgnoreCase("stream")) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * An asset has no URI scheme: it is opened through the AssetManager.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLive();
    }

    /**
     * A live stream's address is part of what is shared about it.
     */
    public boolean isUriShown() {
        return trackType.isLive();
    }

    /**
     * Trims the URI and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both exist and their normalized URIs match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(album, other.album) && ObjectUtils.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
