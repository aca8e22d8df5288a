/*
 * An IntentService that loads, saves and expands one playlist on its worker thread, and keeps that
 * playlist in a static field shared with the rest of the app. Each request is an Intent with an
 * action: onHandleIntent hands it to loadPlaylist or savePlaylist, or builds an expanded playlist
 * from string-array resources, then reports the outcome through local broadcasts. Progress is kept
 * both in a volatile field and in a private SharedPreferences entry, so the static isLoading,
 * isSaving and isExpanding checks can read it without a service instance. A cancel action is
 * caught in onStartCommand on the main thread and marks the running loader or expander as
 * cancelled.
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

public class Audio600131_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; the service itself sets it only in
	 * broadcastAfterLoad and broadcastAfterExpand, just before the broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status, sent as EXTRA_STATUS; volatile because onDestroy on
	 * the main thread reads it while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Serves both loading and saving, so cancel and onDestroy reach whichever file task ran last.
	 */
	private volatile Playlist.PlaylistFileTask playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String PKG = "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PKG + "action.LOAD";
	private static final String ACTION_SAVE = PKG + "action.SAVE";
	private static final String ACTION_EXPAND = PKG + "action.EXPAND";
	private static final String ACTION_CANCEL = PKG + "action.CANCEL";
	private static final String BROADCAST_PREFIX = PKG + "broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREF_FILE = "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio600131_PlaylistManager() {
		super("Audio600131_PlaylistManager");
	}

	public static String getPackagePrefix() {
		return PKG;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; the stored string always comes from name() in
	 * setStatus, so valueOf maps it back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

   	/**
   	 * commit writes synchronously, so once this returns, getStatus called from another component
   	 * already sees the new value.
   	 */
   	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences p = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio600131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is still being handled; the cancel intent is still passed on, but onHandleIntent has
	 * no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 1000*60*60*24 = 86,400,000 ms, which
				// still fits in an int.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// The loaded result is dropped if any of the three cancel signals is set, even
					// when loading succeeded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p != null) {
							broadcastAfterLoad(filename, p);
						} else {
							broadcastAfterNoLoad(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist originalPlaylist = getCurrentPlaylist();
				String playlistId = null;
				boolean triggerSave = false;
				String saveFilename = null;
				if (originalPlaylist != null) {
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, !"".equals(null) is true, so triggerSave can be true
					// with a null name; savePlaylist then reports ERROR_SAVING.
					triggerSave = !"".equals(saveFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					playlistId = originalPlaylist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the id, title and metadata of the current one
							// and takes its tracks from the four parallel resource arrays.
							playlistExpander = new Playlist.Builder(originalPlaylist.id, 
								originalPlaylist.title);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(files);
								String[] titlesArray = resources.getStringArray(titles);
								String[] descriptionsArray = resources.getStringArray(
									descriptions);
								String[] trackTypesArray = resources.getStringArray(
									trackTypes);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.artwork = originalPlaylist.artwork;
								playlistExpander.link = originalPlaylist.link;
								p = playlistExpander.addTracks(filesArray, titlesArray, 
									descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				// A cancel during building wins over a built result, so a playlist finished after
				// cancel is neither installed nor broadcast.
				if (originalPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist before broadcastAfterExpand makes it current
					// and notifies listeners.
					AudioService.onPlaylistExpanded(p);
					broadcastAfterExpand(p);
					if (triggerSave) {
						// Saving runs inside the same request, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(p, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so that onDestroy can see this task; onDestroy skips the
			// loader while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFileTask(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastAfterSave(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(final String filename, 
		long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistFileTask();
		if (playlistLoader != null) {
			try {
				// Taken before load, so age is measured from the start of loading; e.g. a
				// timestamp 1,000 ms before now with maxAge 86,400,000 is accepted, while a future
				// timestamp gives a negative age and is rejected unless maxAge is 0 or less.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// a maxAge of zero or less accepts a saved playlist of any age
					if (maxAge <= 0 || playlistAge >= 0 && 
						playlistAge <= maxAge) {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// The status stays LOADING; onHandleIntent then reports CANCELLED_LOADING if
					// the task was cancelled, or sends NOT_LOADED with status LOADING if it
					// failed.
					p = null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void broadcastAfterLoad(final String filename, final Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist get this playlist.
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastAfterNoLoad(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAfterSave(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAfterExpand(final Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when known: load and save errors carry the
		// filename, expand errors the playlist id.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so its file is not cut short, while a pending or
		// running load is cancelled; an unfinished expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
