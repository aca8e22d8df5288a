/*
 * Updates a cache file that may not be loaded. It uses the map AudioCacheService has registered
 * for the filename when there is one, and otherwise a fresh map read from the file. It marks the
 * key as a downloaded, persistent entry pointing at the path and writes the whole map back. The
 * reply is a local broadcast that carries every extra of the request, so callers get their own
 * data back.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one (action SET_DOWNLOADED with the
 * extras AUDIO_CACHE_FILENAME, KEY and PATH): the file's registered map, else the file itself,
 * gets the entry as downloaded and persistent, and the file is saved. Broadcasts SAVED with the
 * request's extras (AUTOPLAY and AUTOPLAY_INTENT among them), or ERROR.
 * Started as a foreground service by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once
        startForeground(R.id.audio_cache_updater_notification,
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
        // Intents with any other action, or with none, return without a broadcast, so no reply is
        // sent for them.
        if (intent == null || !"com.mivorio.dev798759.app1041014.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.PATH");
        String action = "com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.ERROR";

        // A missing filename or key skips all work and replies ERROR; a null path is allowed, and
        // setPath stores it as an empty file name.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // The registered map is used first, and the file is read only when getCache
                // returns null.
                AudioCacheMap audioCache = AudioCacheService.getCache(filename);
                if (audioCache == null) {
                    audioCache = new AudioCacheMap(null);
                    try {
                        audioCache.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        // No file yet: it is written with this entry alone
                    }
                }
                // Path and flag are set before the status, so a change listener reacting to
                // DOWNLOADED finds them in place; setPersistent may also notify, with the old
                // status.
                audioCache.setPath(key, path);
                audioCache.setPersistent(key, true);
                audioCache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // The map is written even when nothing changed; a read failure other than a
                // missing file skips the write and leads to ERROR.
                audioCache.writeTo(this, filename);
                action = "com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null only when the request carried no extras; otherwise every request
        // extra, KEY and PATH included, goes back with the reply.
        if (intent.getExtras() != null) result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
