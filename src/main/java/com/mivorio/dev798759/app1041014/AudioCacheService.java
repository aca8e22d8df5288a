package com.mivorio.dev798759.app1041014;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the AudioCacheMap for the current cache file and drives the loader, saver, downloader and
 * updater services through local broadcasts. Maps are also kept in a static registry keyed by
 * cache filename, so they outlive a single service instance.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    // The current cache file
    private String currentFilename = "";

    // The filename we currently have load queued because we were saving another one
    private String queuedFilename = "";

    // The current cache file we're saving, if any
    private String savingFilename;

    // The current cache file we're loading, if any
    private String loadingFilename;

    // The time that we last saved the current cache file to persistent storage
    private long lastSavedTime;

    // The time that we last modified the current cache
    private long lastModifiedTime;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // The number of file downloads currently active
    private int activeDownloads;

    // The set of pending download URLs currently being added
    private Set<String> pendingFiles;

    /**
     * Register the given AudioCacheMap so that other components of the app have access to it too
     * If null is passed, will unregister the AudioCacheMap rather than registering it
     * @param key
     * @param audioCache
     */
    public static void registerCache(final String key, final AudioCacheMap audioCache) {

        // Empty and null keys are ignored, so the registry never holds them.
        if (key == null || key.length() <= 0) return;

        // Created lazily on first registration. ConcurrentHashMap rejects null keys and values,
        // which is why a null map means "remove" below.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches == null) return;

        if (audioCache != null) {
            caches.put(key, audioCache);
        }
        else {
            caches.remove(key);
        }
    }

    /**
     * Retrieves a previously registered AudioCacheMap
     * @param key
     * @return the registered map, or null if none
     */
    public static AudioCacheMap getCache(final String key) {
        // Returns null for an empty key and before anything has been registered.
        if (key == null || key.length() <= 0 || caches == null) return null;
        return caches.get(key);
    }

    /**
     * Handles saving the cache file if it has changed
     */
    private void saveIfChanged() {
        // Only save if not pristine
        if (isChanged()) {
            System.currentTimeMillis();

            // Save to persistent storage
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Add the given filename as a key in the notfound SharedPreference array
     * @param context - context to use to get shared preferences
     * @param filename - the filename for which to mark not found
     */
    private static void markNotFound(Context context, String filename) {
        // Null and empty names are ignored.
        if (filename == null || filename.length() <= 0) return;
        final SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        // The flag is stored under "notfound_" plus the filename in the preferences named by TAG,
        // where mergeCacheFile reads it. apply writes in the background.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Helper method to start the given cache for saving to persistent storage
     * @param filename
     * @param audioCache
     */
    private void startSaver(final String filename, final AudioCacheMap audioCache) {
        // Nothing is saved for an empty name or a null map.
        if (filename == null || filename.length() <= 0) return;
        if (audioCache == null) return;

        // If we're already saving this file, just exit, no point in doing it twice
        if (filename.equals(savingFilename)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the given audio cache at the given key so that the globals list can be merged in
        registerCache(filename, audioCache);

        // Set the key to the main file name so it will be registered on the other end
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);

        // Keep track of the fact that we're saving this particular file
        savingFilename = filename;

        // The saver is started as a foreground service so it can be launched while the app is in
        // the background on Android 8 and later. The saver is then expected to call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sets the given filename as the current persistent file for this cache
     * @param filename
     * @param loadData whether to merge the items of the current map into an already registered one
     */
    private void setCurrentFile(String filename, boolean loadData) {
        // See if we already have the given data present in the map of caches
        AudioCacheMap cache = getCache(filename);

        // Switch (or set) the current map
        if (cache == null) {
            // Don't have this one, create a new instance and get it started
            cache = new AudioCacheMap(deleteCallback);
            // A new map becomes current immediately but starts empty, and the loader fills it in
            // later. loadData has no effect in this branch.
            this.cache = cache;
            cache.changeListener = statusListener;

            // Add it to the our global registry so it will persist across service lifecycles
            registerCache(filename, cache);

            // Queue up the load
            loadFile(filename);

        }
        // Just switching between ones we already have
        else {
            cache.deleteListener = deleteCallback;
            cache.changeListener = statusListener;
            if (loadData) {
                // Items from the outgoing map are merged into the found map, never the reverse.
                // The same-instance check avoids merging a map into itself.
                if (this.cache != null && cache != this.cache) {
                    cache.mergeItemsFrom(this.cache);
                }
            }
            // Replace the current map with the one we just found
            this.cache = cache;
        }
        // Updated after the map swap. Download receivers decide whether a result is "current" by
        // comparing against this value.
        currentFilename = filename;
    }

    /**
     * Does nothing once onDestroy has cleared the map.
     */
    public void setProgress2(String key, int percent) {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        // Tell the cache to transition to the given status
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Compares wall-clock times, and equal times count as unchanged. For example, a change at 2000
     * after a save at 1500 is dirty, while a change at 1000 is not.
     */
    private boolean isChanged() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Lazily creates the notification builder used for the download notification
     * @return the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // The builder is created once and reused, so values set in earlier calls persist unless
        // they are overwritten.
        if (notificationBuilder == null) {

            // The channel id must match the channel created in onCreate on Android 8 and later.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Tell the AudioCacheSaver service to save the cache
     * @param key
     */
    private void saveCache(final String key) {
        startSaver(key, cache);
    }

    /**
     * Receives broadcasts from the {@link AudioCacheSaver} service that it has finished a save operation, as well
     * as having completed any merge operations and delete operations on the global information for this cache
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The save operation completed successfully
            if ("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                // Stale or duplicate replies for a file not currently being saved are ignored.
                if (key == null || !key.equals(savingFilename)) return;
                // This is the only place lastSavedTime moves forward. A save that is cancelled,
                // fails, or is never confirmed leaves the cache marked as changed.
                lastSavedTime = System.currentTimeMillis();

                // Tell anyone listening that the cache was saved
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", key);
                broadcaster.sendBroadcast(savedIntent);
                // Cleared after broadcasting so startSaver will accept this file again.
                savingFilename = "";

                // If a load request was queued while we were busy saving, load that file now
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            // The cache was saved but globals update was cancelled
            else if ("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                if (key == null || !key.equals(savingFilename)) return;
                // lastSavedTime is not updated on cancel. isChanged stays true, so the next
                // saveIfChanged tries again.
                broadcastCancelled(key);
                savingFilename = "";

                // If a load request was queued while we were busy saving, load that file now
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            // An error occurred during the save operation
            else if ("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                if (key == null || !key.equals(savingFilename)) return;
                // As with a cancel, lastSavedTime is left alone so the changes remain pending. The
                // error broadcast carries an empty FILE extra.
                broadcastError();
                savingFilename = "";

                // If a load request was queued while we were busy saving, load that file now
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // The callback we set up on the cache to know when it deletes a file
    private AudioCacheMap.FileRemovalListener deleteCallback = new AudioCacheMap.FileRemovalListener() {
        // The enclosing listener field is declared above the cache field, whose initializer passes
        // it to the AudioCacheMap constructor. Java runs field initializers in textual order, so
        // moving this field below that one would hand the first map a null delete listener.
        @Override
        public void onFileRemoved(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                // The failure broadcast carries a localized message naming the path.
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // The callback we set up on the cache to know when it changes an item's status
    private AudioCacheControl.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheItemStatus status) {
            // Every status change marks the cache dirty until the next confirmed save.
            lastModifiedTime = System.currentTimeMillis();

            // Tell anyone listening about the status change
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name string.
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            // Pass up to our listener if we have one
            if (externalListener != null) externalListener.onStatusChange(key, status);
        }
    };

    /**
     * A static list of all AudioCacheMaps that have been registered so far
     */
    private static Map<String, AudioCacheMap> caches;

    // The map we are currently managing
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    // Helper to broadcast messages
    LocalBroadcastManager broadcaster;

    // An external class that wants to be notified when the status of a cache item changes
    private AudioCacheControl.StatusListener externalListener;

    // Receives broadcasts from the AudioCacheUpdater service about its progress in updating the global entry
    // for a file that we kicked off a download for previously
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Return binder on bind
     * @param intent the intent that was used to bind to this service
     * @return the binder instance, which provides an accessor to this service instance
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Return true from unbind so we get the onRebind call
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because every receiver registration and broadcast below uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Set up the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create our channel for Android 8 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance gives no sound. The id must match the "audio_cache" id used by
            // getNotificationBuilder. Calling this on every onCreate with the same id does not
            // create a second channel.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the map, if needed
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            // Start a new blank cache
            cache = new AudioCacheMap(deleteCallback);
        }
        // The initializer's map has no change listener, so this line is what turns status changes
        // into broadcasts.
        cache.changeListener = statusListener;

        // Register receiver to get callbacks from background service
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register receiver to hear when the cache is saved
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight.
                savingFilename = "";
            }
        }

        // Register receiver to hear when the cache is loaded; we start with no loading file
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // A new instance starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Register receiver to receive broadcasts when AudioCacheUpdater is done doing something
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Set it to null so we won't attempt to use it further
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the saveIfChanged call below. Otherwise startSaver's duplicate check
            // could skip the final save for a file that was already being saved.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save has to run while cache is still non-null and before its listeners are
        // detached. The receivers were unregistered above, so this instance never hears the
        // saver's reply.
        saveIfChanged();

        if (cache != null) {
            // Remove our event handlers, so no further activity will happen
            cache.changeListener = null;
            cache.deleteListener = null;
        }
        // From here on, the accessors return their defaults: false, "", or a new CacheItem.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // Initial setup
        if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.START")) {
            // Nothing to do here, the onCreate will have handled any setup we might need
        }

        // Tell the cache service to save the current cache to persistent storage
        else if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.SAVE_CACHE")) {
            // Try to get filename if given
            String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // If OK to save, either to save always OR if the object has changed
            if (!intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                // Without ONLY_IF_CHANGED the cache is always saved.
                saveCache(filename);
            }
        }

        // Tell the cache service to load the cache
        else if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.LOAD_CACHE")) {
            // Try to get filename if given
            String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }

        // Set the information for the given item into the map
        else if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.SET_ITEM")) {
        }

        // Start a download
        else if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY extra becomes startDownload's fromExternal, which is forwarded to the
            // downloader as AUTOPLAY.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        // Delete a cached file
        else if (action.equals("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
            removeCachedFile(fromUri);
        }

        // The system does not restart the service with a null intent after killing it, so
        // unfinished start requests are dropped.
        return START_NOT_STICKY;
    }

    private static final String TAG = "AudioCacheService";

    /**
     * Start the loading of the given file, unless it is already being loaded
     * @param filename
     */
    void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) return;

        // Don't load again if we were loading this before
        if (filename.equals(loadingFilename)) return;

        // Start the load operation
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);
        // Set before the loader starts, so a repeat request made before it replies is dropped by
        // the check above. Any loader reply for this file clears it, except a LOADED that arrives
        // after the selection has changed.
        loadingFilename = filename;
        startService(intent);

        // If the queued file was the one we just loaded, clear it
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    /**
     * Load the given cache file so that its items get merged into the current cache and the file gets deleted
     * @param filename the cache file to merge in
     */
    public void mergeCacheFile(final String filename) {
        if (filename.length() <= 0) return;

        // Skip files that are already known not to exist
        boolean notFound = false;
        final SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
            // Set by markNotFound after an earlier merge or a FILE_NOT_FOUND reply.
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        // The current file is never merged into itself.
        if (notFound || filename.equals(currentFilename)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);
        // Tells the loader receiver to merge the loaded map into the current one and then delete
        // the file.
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public String getPath(String key) {
        // After onDestroy this returns "".
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * Does this cache currently have the given key in it, whether complete or not (may have been downloaded, etc)
     * @param key the download URL (key) of the item being checked
     * @return true if already has an entry for the given key, false otherwise
     */
    @Override
    public boolean isTracked(final String key) {
        return cache != null && cache.isTracked(key);
    }

    /**
     * Does this cache currently have a *complete* entry for the given key
     * @param key the download URL (key) of the item being checked
     * @return true if already has an entry for the given key, false otherwise
     */
    @Override
    public boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    /**
     * Retrieve the CacheItem for the given key from the map
     * @param key the download URL (key) of the item being retrieved
     * @return the item which is in the map with the given key
     */
    @Override
    public CacheItem getItem(String key) {
        // Returns a fresh item rather than null when the service has no map.
        return cache != null ? cache.get(key) : CacheItem.getNewInstance();
    }

    /**
     * Method to remove the file associated with the given key from this cache and also from the device itself
     * @param key the download URL (key) of the item to delete
     * @return true if the delete method was called successfully, false if some error occurred
     */
    @Override
    public boolean removeCachedFile(String key) {

        if (cache == null || key == null || key.length() <= 0) return false;

        // Requires connectivity
        if (!ConnectivityUtils.isConnected()) return false;

        // If not in cache, nothing to do
        if (!cache.isCached(key)) return false;

        // If no path, there is nothing to delete
        final String path = cache.getPath(key);
        // An entry without a path counts as a successful delete, and its status is left unchanged.
        if (path == null || path.length() <= 0) return true;

        // We have a path so delete the file
        final File file = new File(path);
        if (file.exists()) {
            // The delete runs as a background task. The entry is reset and DELETED is broadcast
            // only in its callback, so returning true means the delete has started.
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteProgress(boolean result) {
                    if (result) {
                        cache.setPersistent(key, false);
                        cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        else {
            // If the file is already gone, the entry is reset immediately and no DELETED broadcast
            // is sent.
            cache.setPersistent(key, false);
            cache.setStatus(key, CacheItem.CacheItemStatus.READY);
        }

        // Even if the file doesn't exist, we'll count that a success
        return true;
    }

    /**
     * Set the given key as the current file for the cache, merging new file with any existing cache info
     * @param key the name of the file to use as the current file
     */
    @Override
    public void selectFile(final String key) {
        if (key.length() <= 0) return;

        // Do nothing if it's the same file
        if (cache != null) {
            // If we're already on the given file, don't do anything
            if (key.equals(currentFilename)) return;

            // No current file yet, so switch and merge in what we have
            if (currentFilename == null || currentFilename.length() <= 0) {
                // On the first selection, loadData is true, so items gathered before any file was
                // selected are merged into an already registered map.
                setCurrentFile(key, true);
                return;
            }

            // Update caching of the cache to the static map
            registerCache(currentFilename, cache);

            // Commit the current cache to persistent storage
            saveCache(currentFilename);
        }

        // Switch to the new file
        setCurrentFile(key, false);
    }

    /**
     * Set the given cache key to be persistent or not
     * @param key the key to set as persistent
     * @param persistent whether or not we should try to set the item as persistent
     */
    public void setPersistent(final String key, final boolean persistent) {
        if (cache != null) cache.setPersistent(key, persistent);
    }

    /**
     * Queue the given resource for download
     *
     * @param key the download URL for the file
     * @return true if download started
     */
    @Override
    public boolean download(final String key) {
        // Downloads requested through this method never autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Cancel the current or queued download for the given resource
     *
     * @param key the download URL for the item being downloaded
     */
    @Override
    public void cancelDownload(final String key) {
        if (cache == null) return;
        if (key == null || key.length() <= 0) return;

        // Only cancel queued or running downloads
        final CacheItem.CacheItemStatus itemStatus = cache.getStatus(key);
        // Items in any other status are not cancellable and are ignored.
        if (itemStatus != CacheItem.CacheItemStatus.QUEUED && itemStatus != CacheItem.CacheItemStatus.DOWNLOADING) return;

        // Send a cancel intent over to the appropriate spot
        final Intent intent = new Intent("com.mivorio.dev798759.app1041014.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.TIMESTAMP", System.currentTimeMillis());
        // Sent so the CANCELLED reply can be matched to the current file.
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUDIO_CACHE_FILENAME", currentFilename);

        startService(intent);
    }

    /**
     * Returns true if the given key (download URL) is pending, i.e. its download was started by this service
     * and has not finished yet
     * @param key the key to check
     * @return true if the key is pending, false otherwise
     */
    boolean isPending(final String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    /**
     * Add the given key to the pending list
     *
     * @param fromUri the key to add to the pending list
     */
    private void addPending(final String fromUri) {

        // Created lazily and reset to null when it empties, so null means nothing is pending.
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        // Adding a key that is already present has no effect.
        pendingFiles.add(fromUri);

    }

    /**
     * Start a file download to the local drive
     * @param fromUri the file URL for the audio file (serves as a key in the map)
     * @param overwrite true if you want to cause a new download even if the item is already in the cache
     * @param fromExternal whether to autoplay the file once downloaded
     * @param autoplayIntent the intent to send for autoplay, if any
     * @return true if download started or already present in cache and overwrite is false, false otherwise
     */
    public boolean startDownload(final String fromUri, final boolean overwrite, final boolean fromExternal, final PendingIntent autoplayIntent) {
        // If already pending (queued), no work to be done right now
        if (isPending(fromUri)) return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        // If file is already cached, it's a simple state transition
        if (!overwrite && cache.isCached(fromUri)) {
            // Verify that file is really there
            final String toPath = cache.getPath(fromUri);
            final File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                // Notify the world about completion
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(intent);
                return true;
            }
        }
        // When offline, the item's status is left as it was and false is returned.
        if (ConnectivityUtils.isConnected()) {
            // Ensure that the service runs in the foreground and update icon so the user knows
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each request counts as one active download. The FileDownloader and AudioCacheUpdater
            // receivers decrement the count and leave the foreground when it reaches zero.
            ++activeDownloads;
            // The notification id is the same one PROGRESS updates post to, so they replace this
            // notification rather than adding a new one.
            startForeground(R.id.audio_download_notification, notification);

            // Execute the download request
            cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            final File downloadDir = new File(cache.getCacheDir());
            // mkdirs returns false when the directory already exists, so its result is not
            // checked.
            downloadDir.mkdirs();
            // The path is generated and stored in the map first. TO_PATH is then read back from
            // the map so both agree.
            final String toPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, toPath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", fromExternal);
            // The cache file current at request time travels with the download. If the user
            // switches files before it finishes, the receiver treats the result as belonging to
            // another cache file and hands it to AudioCacheUpdater.
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // Do not want to bother re-downloading a file if it's already on this device
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            // Sent to the downloader as the list of response types not to accept for an audio
            // file.
            intent.putStringArrayListExtra("com.mivorio.dev798759.app1041014.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            this.startService(intent);

            // Mark record as pending so other events can't start trying to do it too
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Broadcast to tell anyone listening that there was an error
     */
    void broadcastError() {
        final Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast to tell anyone listening that there was an error
     */
    void broadcastError(final String filename, final String message) {
        final Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILE", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Helper method to request broadcast message of status change
     * @param fromUri the download URL from which the item being broadcast is coming
     * @param toPath the path to which the item has been downloaded
     */
    void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Helper to broadcast when loaded
     */
    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Helper to broadcast when cancelled
     */
    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1041014.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receives broadcasts from the {@link FileDownloader} service about the downloads it runs
     * and updates the cache entries, pending list and notification accordingly
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The cache file the download was started for
            final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.AUDIO_CACHE_FILENAME");
            // Is this intent for a download we started that affects the current cache file?
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            // Receive the message that a request has started
            if ("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Update the cache entry with the given URLs so we track from/to properly
                final String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Results for other cache files are ignored unless the current map also tracks
                // that URL.
                if (!isCurrent && !cache.isTracked(fromUri)) return;

                final String toPath = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH");

                cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                // Re-added so later DOWNLOADED, CANCELLED or ERROR broadcasts still find the key
                // pending.
                addPending(fromUri);

                // Broadcast it on to anyone
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev798759.app1041014.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(downloadingIntent);
            }

            /*
             * An item was successfully downloaded from somewhere to somewhere
             * Set the status of the tracked item to downloaded and hand downloads of other cache files to the updater
             */
            if ("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Update the cache entry if it's for the current file or an item we track
                if (isCurrent || cache.isTracked(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH");

                    // Indicate full downloaded
                    cache.setPersistent(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                    // If autoplay was requested, launch the autoplay intent now
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // If setup on the file, send it over
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Decrement the counter if this one was kicked off on the current file,
                    // or if we also have a pending flag around, since we're done with it whether current or not
                    final boolean shouldDecrementDownloads = isCurrent || isPending(fromUri);

                    // This download is no longer pending
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        // Resetting to null keeps "null" meaning "nothing pending" for isPending
                        // and addPending.
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }

                    // Notify the world about completion
                    broadcastDownloaded(fromUri, toPath);

                    // Update our counter of active downloads to decide whether we auto-stop the service
                    if (shouldDecrementDownloads) {
                        // The counter is clamped so surplus completions cannot push it below zero.
                        // For example, two started downloads go 2 to 1 to 0, and only the second
                        // completion saves a changed cache and drops the foreground notification.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If this one is from the current file, our job is done here
                if (isCurrent) return;

                // Now send a message off to ensure that AudioCacheUpdater adds this download to the main entry
                final String toPath = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH");

                // Verify the values before starting the updater
                if (filename == null || filename.length() <= 0 ||
                        fromUri == null || fromUri.length() <= 0 ||
                        toPath == null || toPath.length() <= 0) return;

                // Create the update request
                final Intent updateIntent = new Intent("com.mivorio.dev798759.app1041014.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                // All downloader extras are copied first, including AUTOPLAY and AUTOPLAY_INTENT,
                // which the updater receiver reads back. The explicit keys below then overwrite
                // any copies.
                updateIntent.putExtras(intent.getExtras());
                updateIntent.putExtra("com.mivorio.dev798759.app1041014.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("com.mivorio.dev798759.app1041014.extra.KEY", fromUri);
                updateIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PATH", toPath);

                // Launch the service
                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }

            /*
             * Update the download notification with the progress of the given item
             */
            else if ("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.isTracked(fromUri)) return;

                // Missing extras default to 0.
                final long size = intent.getLongExtra("com.mivorio.dev798759.app1041014.extra.PROGRESS_BYTES", 0);
                final long length = intent.getLongExtra("com.mivorio.dev798759.app1041014.extra.TOTAL_BYTES", 0);

                // Show the file name of the target path
                final String extra = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.TO_PATH");
                String title = "";
                if (extra != null) {
                    // Takes the last path segment. For example, "cache/abc.mp3" becomes "abc.mp3",
                    // and a value with no '/' or '\\' is used whole.
                    int pos = extra.lastIndexOf('/');
                    if (pos < 0) pos = extra.lastIndexOf('\\');
                    title = pos < 0 ? extra : extra.substring(pos + 1);
                }

                // Update the status bar notification as set up above
                final Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) length, (int) size, false)
                        .build();
                // Uses the foreground notification's id, so the progress shows in that same
                // notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            /*
             * A currently executing or pending download was cancelled
             */
            else if ("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.isTracked(fromUri)) return;

                // Set the status to 'cancelled'
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                // If a pending download was shown, clear it
                if (isCurrent || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }

                    // There was an active notification for this item, remove it
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            /*
             * An error occurred during the download operation
             */
            else if ("com.mivorio.dev798759.app1041014.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.isTracked(fromUri)) return;

                cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                // Pass on the error message if there

                final String errorMessage = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastError(fromUri, errorMessage);
                }
                else {
                    broadcastError();
                }

                if (isCurrent || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }

                    // Update our counter of active downloads to decide whether we auto-stop the service
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the {@link com.mivorio.dev798759.app1041014.AudioCacheLoader} service that it has finished a load operation,
     * including loads that merge another cache file into the current one and delete it
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // The load operation completed successfully
            if ("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Whether the loaded file should be merged into the current cache and deleted
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", false);

                    // If merge and delete, do that
                    if (mergeAndDelete) {
                        // Only merge and delete if not on the selected file. If selected, all is good
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // See if we already have it
                            AudioCacheMap otherCache = AudioCacheService.getCache(filename);

                            // Merge only if the loaded map was registered
                            if (otherCache != null) {

                                // Replace the current map with the one we just loaded
                                otherCache.deleteListener = deleteCallback;
                                otherCache.changeListener = statusListener;
                                // The outgoing current map is merged into the loaded one, and the
                                // loaded map then becomes current. It is re-registered under
                                // currentFilename, so the merged file's own registry entry is
                                // dropped below.
                                if (otherCache != cache && cache != null) otherCache.mergeItemsFrom(cache);
                                cache = otherCache;

                                // Save the merged map's data to the registry
                                registerCache(currentFilename, cache);

                                // Delete the merged file
                                final File file = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place cache files are loaded from by
                                // name.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete it
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteProgress(boolean result) {
                                            // nothing to do
                                        }
                                    }).execute(path);
                                }

                                // This flag makes mergeCacheFile skip the file from now on, even
                                // if the delete task has not finished yet.
                                markNotFound(AudioCacheService.this, filename);

                                // After the merge the map lives only under currentFilename.
                                if (caches != null) caches.remove(filename);

                                // Update timestamp so the newly-merged file will be saved when services exit
                                lastModifiedTime = System.currentTimeMillis();

                                // Broadcast that the file was loaded
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    // Only load the file if it's the selected one
                    else {
                        // Don't bother if no longer selected
                        if (!filename.equals(currentFilename)) return;

                        // Update our cache and currentFilename, etc.
                        setCurrentFile(filename, true);

                        // Cleared so a completed load is not queued again after a save.
                        if (filename.equals(queuedFilename)) queuedFilename = "";

                        // Mark the cache as modified
                        lastModifiedTime = System.currentTimeMillis();

                        // Broadcast that the file was loaded
                        broadcastLoaded(filename);
                        // Cleared only after a load of the selected file completes, which allows
                        // that file to be loaded again.
                        loadingFilename = "";
                    }
                }
            }
            // The cache load was cancelled
            else if ("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                // Stale cancellations for a file no longer loading are ignored.
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            // The file to be loaded was not found
            else if ("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", false);

                // Remember that there is no file to merge
                if (mergeAndDelete) {
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {

                    // Treat this like an error condition
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // An error occurred during the load operation
            else if ("com.mivorio.dev798759.app1041014.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.MERGE_AND_DELETE", false);
                // Merge loads never set loadingFilename, so their errors are dropped without a
                // broadcast.
                if (mergeAndDelete) return;
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * The receiver we use to be notified by {@link AudioCacheUpdater} that it has finished kicking off the update of the
     * global entry for a particular entry
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The save operation completed successfully
            if ("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.PATH");

                // Handle the optional autoplay functionality
                final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
                if (autoplay) {
                    // If setup on the file, send it over
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT");
                    // A cancelled PendingIntent is ignored.
                    if (autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                }

                // If this key was in the pending set, we will now notify people that the download succeeded
                if (isPending(key)) {
                    // This download is no longer pending
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }
                    // Let callbacks know that it's all done
                    broadcastDownloaded(key, path);

                    // Update our counter of active downloads to decide whether we auto-stop the service
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                // Otherwise, its just a broadcast that files were merged, so tell 'em about it
                else {
                    // The key was already cleared from pending earlier, for example by the
                    // DOWNLOADED receiver, so listeners are told again but the counter is left
                    // untouched.
                    broadcastDownloaded(key, path);
                }
            }
            // The save was cancelled
            else if ("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // If this key was in the pending set, it is now done
                if (isPending(key)) {
                    // This download is no longer pending
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }

                    // Update our counter of active downloads to decide whether we auto-stop the service
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev798759.app1041014.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // If this key was in the pending set, it is now done
                if (isPending(key)) {
                    // This download is no longer pending
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) pendingFiles = null;
                    }

                    // Update our counter of active downloads to decide whether we auto-stop the service
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
