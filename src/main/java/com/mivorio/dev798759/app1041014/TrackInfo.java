/*
 * Holds the artist, album and year tags in final fields, as one value handed from a tag reader to
 * a TrackInfoListener.
 */
package com.mivorio.dev798759.app1041014;

/**
 * The tags of a file or asset, as the media retriever reports them (null where a tag is absent).
 */
public final class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
