/*
 * Holds one immutable snapshot of a Shoutcast stream's counters and song title, all set once by
 * the constructor. The shared EMPTY instance has every counter at zero and an empty title.
 */
package com.mivorio.dev798759.app1041014;

/**
 * The status of a Shoutcast stream as its 7.html page reports it. empty() is the one instance that
 * stands for "no status"; the screens compare against it by reference.
 */
public final class ShoutcastMetadata
{
    /**
     * Compare against empty() with ==, not by fields, since a real status may also be all zeros.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** STREAMSTATUS: non-zero while the stream is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty()
    {
        return EMPTY;
    }

    /** The title of the song playing now; never null. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
