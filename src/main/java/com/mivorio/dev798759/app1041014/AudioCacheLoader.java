/*
 * Background loader that answers each request intent with a broadcast on the local broadcast
 * manager, so only receivers in this app's process hear it. It reads the named private file into a
 * fresh AudioCacheMap, publishes the map through AudioCacheService.registerCache and replies with
 * one of three actions, carrying the request's FILENAME and MERGE_AND_DELETE values back.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private cache file named by the FILENAME extra into a new AudioCacheMap,
 * registers the map under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. The MERGE_AND_DELETE extra is passed back with the reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before any broadcast, so no receiver hears back for it.
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", false);
        // ERROR is the default: a null or empty filename and any IOException other than
        // FileNotFoundException both leave it in place.
        String action = "com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.ERROR";

        if (filename != null && filename.length() > 0) {
            // The map has no removal listener and is registered only after the whole file has been
            // read, so a partly read map is never published.
            final AudioCacheMap audioCache = new AudioCacheMap(null);
            try {
                audioCache.readFrom(this, filename);
                AudioCacheService.registerCache(filename, audioCache);
                action = "com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is sent back even when null, so receivers can match the reply to the
        // request.
        result.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
