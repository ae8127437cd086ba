package com.mivorio.dev546104.app985278;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (opened as assets/&lt;playlist folder&gt;/&lt;uri&gt;), a
 * remote file, a live stream, or a podcast feed that expanding the playlist replaces by its
 * episodes. Parcelable, because it is kept in the instance state and sent to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /** The kinds named by the R.array.*_track_types strings ("asset", "file", "live", "feed"). */
    public enum TrackType {
        ASSET, FILE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** Parses one R.array.*_track_types string; throws IllegalArgumentException if unknown. */
        public static TrackType parse(String s) {
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Stands in for "no current item": it has no uri, so it is never the same as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && type == other.type && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote items can be downloaded into the cache; assets cannot. */
    public boolean isCacheable() {
        return !isAsset() && hasShareableUri();
    }

    /** True for http(s) uris, which mean something outside the app. */
    public boolean hasShareableUri() {
        if (isAsset() || uri == null) {
            return false;
        }
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
