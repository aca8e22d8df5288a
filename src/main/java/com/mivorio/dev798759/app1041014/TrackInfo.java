package com.mivorio.dev798759.app1041014;

/**
 * The tags of a file or asset, as the media retriever reports them (null where a tag is absent).
 */
public final class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
