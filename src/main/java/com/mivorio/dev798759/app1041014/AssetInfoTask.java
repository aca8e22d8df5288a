/*
 * Overrides MetadataTask's load and deliver: load builds a TrackInfo from one asset descriptor
 * with MediaMetadataRetriever and readTags, and deliver hands a TrackInfo to the listener fixed at
 * construction.
 */
package com.mivorio.dev798759.app1041014;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an asset opened with AssetManager.openFd and
 * closes the descriptor. The listener gets null when the asset cannot be read.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor asset)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are needed because a descriptor from openFd can cover a larger
            // package file with the asset as one slice of it, so the descriptor alone would read
            // from the wrong place.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Runs on success and on failure, so the retriever's native resources and the
            // descriptor are released even when null is returned.
            try
            {
                retriever.release();
                asset.close();
            }
            catch (IOException e)
            {
                // The tags are read; a descriptor that fails to close changes nothing.
            }
        }
    }

    @Override
    protected void deliver(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
