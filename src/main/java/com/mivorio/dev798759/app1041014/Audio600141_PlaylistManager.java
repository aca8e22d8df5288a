/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist sits in a static field
 * shared with callers through getCurrentPlaylist and setCurrentPlaylist; a load or expand replaces
 * it on success, and expand and save both read it, so a playlist must be loaded or set before
 * either can work. Each step's status is also written to SharedPreferences, so other components
 * can poll it through the static is... helpers. A cancel request is caught in onStartCommand on
 * the main thread, where it sets flags that the worker checks after loading or building.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio600141_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status under STATUS_NAME.
     */
    private static final String PREFS_NAME = "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager";
    private static final String ns = "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_NS = "com.mivorio.dev798759.app1041014.PlaylistManager.";

    private static final String ACTION_LOAD =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.ERROR";

    /**
     * Key inside the SharedPreferences file, not an Intent extra; readStatus and updateStatus must
     * agree on it.
     */
    private static final String STATUS_NAME   = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_NS + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_NS + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NS + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NS + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is read and written both by the worker
     * thread and by callers of the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public static String getPrefix() {
        return ns;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string goes through valueOf,
     * which throws IllegalArgumentException if it does not name a PlaylistStatus constant, so only
     * updateStatus, which writes name(), should write this key.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio600141_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
     * gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio600141_PlaylistManager() {
        super("Audio600141_PlaylistManager");
    }

    /**
     * Create the local broadcaster used to report results of this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save task, so a running save is left alone and only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread with one queued intent at a time, so load, expand and save never
     * overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 24 * 3600 * 1000 = 86,400,000 ms; the int product 86,400 fits
                // before the multiplication by the long 1000L.
                long maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                // A null or empty filename fails at once; the error broadcast then carries the
                // status ERROR_LOADING and, for an empty name, the filename.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMSec);
                // Cancellation is checked after the load finishes and takes priority, so even a
                // successfully read playlist is not published once a cancel has arrived.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers NOT_FOUND, STALE, ERROR_LOADING and a failed loader
                // (which leaves LOADING); the status extra lets receivers tell these apart.
                if (playlist == null) {
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msgIntent);
                } else {
                    if (playlist != null) {
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(ACTION_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String prevPlaylistId = null;
                Playlist expanded = null;
                if (playlist != null) {
                    prevPlaylistId = playlist.id;
                    // All four resource ids default to 0; 0 is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterwards = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any work so a cancel that arrived earlier skips the build
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while build runs.
                            expander = new Playlist.Builder(playlist.id, playlist.key);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so only the track list
                                // comes from the resource arrays.
                                Playlist.Builder builder = expander;
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building is reported with the id of the playlist as it was
                    // before expanding.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else {
                        if (expanded != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent msgIntent = new Intent();
                                msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(msgIntent);
                            }
                            // Saving runs on the same worker pass, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, and a saved or error broadcast
                            // follows the expanded one.
                            if (saveAfterwards) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, prevPlaylistId);
                        }
                    }
                } else {
                    // No current playlist means there is nothing to expand; the error broadcast
                    // then carries only the status.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the
                // filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The load task's state is set directly; the worker sees it through
                    // isCancelled in onHandleIntent and loadPlaylist.
                    loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, which is why onHandleIntent has
        // an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other outcome
     * returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                // The time is captured before loading, so the age does not include the load time.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status is left as LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // do nothing if cancelled or error while loading
                } else {
                    final long age = now - loader.timestamp;
                    // A limit of 0 or less accepts any age; otherwise the age must lie between 0
                    // and the limit. With the default 86,400,000 ms a file stamped 2 hours ago
                    // (age 7,200,000) is FRESH, one stamped 25 hours ago is STALE, and a future
                    // timestamp (negative age) is STALE.
                    if (maxAgeMSec <= 0 || (age >= 0 && age <= maxAgeMSec)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist pl, String filename) {
        if(pl == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Reuses the loader field for the save task, which is why onDestroy checks for the SAVING
        // status before marking the loader cancelled.
        loader = new Playlist.PlaylistFileTask(pl);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            final Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_SAVED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(msgIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then commit() writes the value synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor updater = prefs.edit();
            if(updater != null) {
                updater.putString(STATUS_NAME, newStatus.name());
                updater.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the error status with
     * updateStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msgIntent);
    }
}
