/*
 * Reads the artist, album and year of one source with MediaMetadataRetriever on the background
 * thread. Through MetadataTask it passes the resulting TrackInfo, or null, to a TrackInfoListener
 * on the main thread.
 */
package com.mivorio.dev798759.app1041014;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a file path or an http(s) URL. The listener gets
 * null when the source cannot be read.
 */
public class MetadataLoader extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public MetadataLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Network URLs go through the overload that takes a header map, here with no headers;
            // anything else is taken as a local path.
            if (URLUtil.isNetworkUrl(source))
            {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // release runs on success and on failure alike, so the native retriever is freed after
            // every load.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void deliver(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
