/*
 * Describes one playable track and how it is identified: a source kind plus a uri, with artist,
 * album and year tags that can be set after construction. SourceType.parse turns a type string
 * from the resources into a kind and falls back on the form of the uri. isRemote and
 * isDownloadable combine the kind with whether the uri is a network URL. matches and areSame
 * compare tracks by source and uri only. The parcel code writes the fields in a fixed order, and
 * createFromParcel reads them back in that same order.
 */
package com.mivorio.dev798759.app1041014;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a {@link Playlist}: where it comes from (an asset shipped with the app, a remote
 * file or a live stream), its text and its tags. Parcelable so it travels in intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The names in lower case are the values of a screen's track types
     * array; PLAYLIST is a remote playlist file that expansion replaces by the tracks it lists.
     */
    public enum SourceType
    {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLive()
        {
            return this == STREAM;
        }

        public boolean isExpandable()
        {
            return this == PLAYLIST;
        }

        /**
         * Reads a track type as written in the resources; an unknown or empty type is told from
         * the uri: a URL is a remote file, anything else an asset.
         */
        public static SourceType parse(String type, String uri)
        {
            if (type != null)
            {
                for (SourceType t : values())
                {
                    // The type is trimmed and compared ignoring case, so " Stream " and "stream"
                    // both give STREAM.
                    if (t.name().equalsIgnoreCase(type.trim()))
                    {
                        return t;
                    }
                }
            }
            // For example, a type of "video" with an http or https uri gives FILE, and a null type
            // with "audio/a.mp3" gives ASSET.
            return URLUtil.isNetworkUrl(uri) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final SourceType source;
    /**
     * The constructor does not set these three tags, so they stay null until they are assigned,
     * and matches ignores them.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, SourceType source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The item that stands for "no track": it matches no track of a playlist.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == SourceType.ASSET;
    }

    /**
     * True when the track lives on a server, so its URL means something outside the app.
     */
    public boolean isRemote()
    {
        // An asset never counts as remote, even when its uri looks like a URL. Any other source
        // counts only when its uri is an http or https URL.
        return source != SourceType.ASSET && URLUtil.isNetworkUrl(uri);
    }

    /**
     * True for a remote file, which can be copied into the cache.
     */
    public boolean isDownloadable()
    {
        return source == SourceType.FILE && URLUtil.isNetworkUrl(uri);
    }

    /**
     * The same track: same source and same uri (the texts may differ after a reload).
     */
    public boolean matches(AudioItem other)
    {
        // The uri comparison handles null: two null uris with the same source match. Texts and
        // tags play no part.
        return other != null && source == other.source && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same. A null and a non-null item never do, whichever side holds
        // the null.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The source goes in as its enum name so createFromParcel can rebuild it with valueOf. The
        // write order here must stay the read order in createFromParcel.
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments from left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
