/*
 * Callback through which a tag reading hands back its result.
 */
package com.mivorio.dev798759.app1041014;

/**
 * Receives the tags read by AssetInfoTask or MetadataLoader; null when they could not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
