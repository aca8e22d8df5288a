/*
 * Background writer for one registered cache map: AudioCacheService.getCache finds the map by the
 * FILENAME extra, writeTo stores it in the private file of the same name, and a local broadcast
 * reports the outcome along with the filename. The foreground notification is posted in
 * onStartCommand before the intent is queued for IntentService's worker thread.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under the FILENAME extra to the app's private file of that
 * name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 * Started as a foreground service by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        // The super call queues the intent for onHandleIntent; the notification stays up until the
        // service stops itself after the work is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent becomes a null filename passed to getCache, and a null map leads to ERROR.
        final String filename = intent != null ? intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME") : null;
        final AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        String action = "com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.ERROR";

        // A write is tried only for a registered map, so ERROR covers both a missing map and a
        // failed write, and receivers cannot tell the two apart.
        if (audioCache != null) {
            try {
                audioCache.writeTo(this, filename);
                action = "com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is returned, even when it is null.
        result.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
