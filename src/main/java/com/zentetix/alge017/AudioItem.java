package com.zentetix.alge017;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A station or a track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * What an entry is, from the word in a RadioNNNN_track_types array: "stream" for a live
     * stream, "file" for a remote audio file, "asset" for a file under the playlist's asset folder.
     */
    public enum TrackType
    {
        STREAM, FILE, ASSET;

        public boolean isLive()
        {
            return this == STREAM;
        }

        /** The one parser of the track-type words, for the resources and the saved playlists. */
        public static TrackType parse(final String word)
        {
            // Case and outer spaces are ignored: " Stream " gives STREAM; an unknown word throws
            // IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public String word()
        {
            // The inverse of parse, so a saved word reads back as the same type.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Its empty URI and title match only another item whose URI and title are both "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", null, null, null, null, TrackType.FILE);

    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final TrackType type;

    public AudioItem(String uri, String title, String artist, String album, String year, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = type;
    }

    /** The placeholder for "no current item": it matches no real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Whether the URI may be shown to the user, as it may for anything not bundled. */
    public boolean showUri()
    {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** Whether the cache can download the item: a remote file, not a stream or an asset. */
    public boolean isCacheable()
    {
        return type == TrackType.FILE;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isSameItem(AudioItem other)
    {
        return areSame(this, other);
    }

    /** Same URI and title; false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Only URI and title count; artist, album, year, description and type are ignored.
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b)
    {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads the fields in the order writeToParcel writes them; the type goes by its name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
