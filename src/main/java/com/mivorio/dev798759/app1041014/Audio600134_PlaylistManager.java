/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Progress is stored as a PlaylistStatus name in private SharedPreferences, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read it from any ContextWrapper
 * without a service instance. A loaded or expanded playlist goes into a static field that the
 * expand and save actions read, so those actions depend on an earlier load or a setCurrentPlaylist
 * call. A cancel intent is caught in onStartCommand on the main thread, which flags the loader and
 * expander while the worker thread may still be busy with an earlier request.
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

public class Audio600134_PlaylistManager
        extends IntentService {

    /**
     * Receivers and callers must use these exact strings; the extra keys use a different prefix
     * from the actions and broadcasts.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev798759.app1041014.PlaylistManager.extra.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Package-visible because the same key names the file both in request intents and in the
     * loaded, saved and error broadcasts.
     */
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String PREFS_NAME =
            "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes the same fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand branches check it to
     * choose a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio600134_PlaylistManager() {
        super(Audio600134_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0. An intent without this extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent =
                new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio600134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audio600134_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancellation, task failure, a stale file, a missing file or an IO error. On
     * cancellation or task failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFileTask();
        if (this.loader != null) {
            // The current time is taken before load runs, so the age is measured from when the
            // request started.
            try {
                long thisTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return playlist;
                }
                long fileTime = this.loader.timestamp;
                long difference = thisTime - fileTime;
                // For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before
                // thisTime, the difference exceeds maxAge and the result is STALE. A negative
                // difference, meaning the timestamp is later than thisTime, is also treated as
                // stale.
                if (maxAge > 0 &&
                        (difference < 0 || difference > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it
                // and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        // A null or empty filename or a null playlist ends with ERROR_SAVING and an error
        // broadcast, without starting a save.
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load task held in loader, so a later cancel or onDestroy acts on this save
        // task.
        this.loader = new Playlist.PlaylistFileTask(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast goes out only after save returns without an IOException.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
            this.broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * The field is updated first, then the name is committed synchronously, so a getStatus call
     * made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish while the service is destroyed; a pending or running
        // load is stopped by setting its state to CANCELLED directly.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. A cancel can therefore
     * reach a task that onHandleIntent is still running, and stopSelf then ends the service.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when the intent has no
            // max-age extra.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes priority over a playlist that was already loaded, so the playlist
            // is dropped and CANCELLED_LOADING is broadcast instead.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers the cause, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist; without one, the outer else reports
            // ERROR_EXPANDING with no id.
            Playlist playlist = Audio600134_PlaylistManager.currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // All four array resource ids must be supplied, because 0 is not a valid resource
                // id for getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check when the flag is true; savePlaylist then
                // reports ERROR_SAVING. An empty filename turns off saving.
                boolean save = (!"".equals(saveFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new playlist keeps the id, title, author, link, description and
                        // artwork of the current one, and adds tracks from the four parallel
                        // resource arrays.
                        this.expander = new Playlist.Builder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived while tracks were being built discards the expanded
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the static field and the
                    // broadcast are updated.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving changes the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
            // playlist or no filename.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio600134_PlaylistManager.currentPlaylist;
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    } // onHandleIntent()

}
