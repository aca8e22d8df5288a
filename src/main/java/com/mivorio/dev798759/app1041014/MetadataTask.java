/*
 * Adapts AsyncTask to the metadata loaders. doInBackground forwards the first parameter to load,
 * and onPostExecute forwards the result to deliver. Both methods are final, so a subclass only
 * writes load and deliver. readTags is the shared step that builds a TrackInfo from a prepared
 * retriever.
 */
package com.mivorio.dev798759.app1041014;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: loads the metadata of one item in the background and hands it to
 * the task's listener on the main thread. A task cancelled before then delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    @Override
    @SafeVarargs
    protected final Result doInBackground(Params... params)
    {
        // execute must be given at least one source; only the first one is used.
        return load(params[0]);
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, and that is
        // what keeps deliver from running after a cancel.
        deliver(result);
    }

    /** Runs on the background thread. */
    protected abstract Result load(Params source);

    /** Runs on the main thread, only when the task was not cancelled. */
    protected abstract void deliver(Result result);

    /** The tags of the retriever's data source; null where the source has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
