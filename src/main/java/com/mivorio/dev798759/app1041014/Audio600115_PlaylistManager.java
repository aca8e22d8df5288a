/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A static current playlist is shared
 * across requests: a load sets it, an expand reads it and replaces it with the built result, and a
 * save writes it to a file. Each status change is stored both in a field and in private shared
 * preferences, so the static query methods can read it without a running instance. A cancel
 * request is caught in onStartCommand on the main thread. It sets flags and cancels the active
 * loader and builder, and the worker checks those flags before reporting.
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
 * <p>An <code>{@link IntentService}</code> subclass for handling asynchronous
 * <code>{@link Playlist}</code> management requests.</p>
 * 
 * <p>Requests are initiated by an "Intent" object that is relayed to this
 * Service for processing.</p>
 * 
 * <p>Use case scenarios include:</p>
 * 
 * <ul>
 * <li>loading a saved <code>{@link Playlist}</code> from a file</li>
 * <li>expanding a <code>{@link Playlist}</code> from resource string arrays</li>
 * <li>saving a <code>{@link Playlist}</code> to a file</li>
 * </ul>
 */
public class Audio600115_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the last status under PROP_STATUS; setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String MANAGER_PREFS = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any single service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The returned prefix matches the start of every ACTION_ and BROADCAST_ name, but not the
	 * EXTRA_ names, which use a different stem.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio600115_PlaylistManager() {
		super("Audio600115_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent. Otherwise it maps the stored
	 * enum name back through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PROP_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.Builder expander;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the current status is not SAVING, so a save
		// that is underway is not flagged when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * <p>Cancel a running task. Note that even cancelling a task may take a while. The task might be in progress
	 * or even complete, causing a status report of completed rather than cancelled!</p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents, so a cancel reaching onHandleIntent would only run after
		// the current job finished. Handling it here lets it act at once. It is still passed to
		// super, where onHandleIntent ignores it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) {
				loader.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The maximum age defaults to one day in milliseconds when the extra is absent.
	            // createLoadIntent passes 0, which turns off the staleness check in loadPlaylist.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if ((filename==null) || ("".equals(filename))) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	            }
	            Playlist pl = loadPlaylist(filename, maxAge);
	            // The result counts only if no cancel flag is set and neither task reports
	            // cancellation. A task can still finish before a late cancel arrives.
	            if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
		            if (pl!=null) {
		            	// notify and we're done
		            	if (pl!=null) {
		                	Intent result = new Intent();
		                	result.setAction(BROADCAST_PLAYLIST_LOADED);
		                	result.addCategory(Intent.CATEGORY_DEFAULT);
		                	// currentPlaylist is set before the broadcast is sent, so receivers
		                	// can already read it through getCurrentPlaylist.
		                	currentPlaylist = pl;
		                	result.putExtra(EXTRA_FILENAME, filename);
		                	result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		                	broadcastManager.sendBroadcast(result);
		            	}
		                return;
		            } else {
	                	Intent result = new Intent();
	                	result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	result.addCategory(Intent.CATEGORY_DEFAULT);
	                	// status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING. It stays LOADING if the loader was cancelled or failed
	                	// without throwing.
	                	result.putExtra(EXTRA_STATUS, status.name());
	                	result.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(result);
	                    return;
		            }
	            } else {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            Playlist p = null;
	            String playlistId = null;
	            if (currentPlaylist!=null) {
	            	playlistId = currentPlaylist.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// saveAfter needs the flag plus a filename that is not the empty string. A
	            	// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, currentPlaylist.id);
	    	        	return;
	            	} else if (currentPlaylist!=null) {
	            		Resources r = getResources();
	            		if (r!=null) {
	            			expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
	            			if (expander!=null) {
	            				// The four arrays are read by the resource ids from the extras,
	            				// which default to 0, and are handed to addTracks together.
	            				String[] files = r.getStringArray(filesResId);
	            				String[] titles = r.getStringArray(titlesResId);
	            				String[] descriptions = r.getStringArray(descriptionsResId);
	            				String[] trackTypes = r.getStringArray(trackTypesResId);
	            				Playlist.Builder builder = expander;
	            				// Copies the timing and parser settings from the current playlist,
	            				// so the expanded playlist behaves the same way.
	            				builder.ageMilliseconds = currentPlaylist.ageMilliseconds;
	            				builder.timeoutSeconds = currentPlaylist.timeoutSeconds;
	            				builder.defaultParser = currentPlaylist.defaultParser;
	            				builder.forceParser = currentPlaylist.forceParser;
			            		p = builder.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	            	// A cancel may arrive while build() runs, so the builder is checked before any
	            	// success is reported.
	            	if (expander!=null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
	            	}
		            if (p!=null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService is notified before currentPlaylist is replaced and the
		            	// broadcast is sent.
		            	AudioService.onPlaylistExpanded(p);
		            	if (p!=null) {
		                	Intent result = new Intent();
		                	result.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	result.addCategory(Intent.CATEGORY_DEFAULT);
		                	currentPlaylist = p;
		                	result.putExtra(EXTRA_PLAYLIST_ID, p.id);
		                	broadcastManager.sendBroadcast(result);
		                }
		            	// When saving follows the expand, the status moves on from EXPANDED to
		            	// SAVING, and then to SAVED or ERROR_SAVING.
		            	if (saveAfter) {
		            		savePlaylist(p, filename);
		            		return;
		            	}
		            } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		                return;
		            }
	            } else {
		        	// Without a current playlist there is nothing to expand, so no playlist id is
		        	// attached to the error.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	                return;
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            // Saves the shared current playlist. A null playlist or a missing filename ends in
	            // ERROR_SAVING.
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	            return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// intentionally a NO-OP here; handled already in onStartCommand()
	        }
		}
	}

	private Playlist loadPlaylist(String filename, long staleAfterMilliSeconds) {
		Playlist pl = null;
		// The loader is stored in a field so that onStartCommand and onDestroy can mark it
		// cancelled while it runs.
		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so the age is measured against the
				// moment the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A non-positive limit accepts any age. Otherwise the age must lie between 0
					// and the limit, so a timestamp in the future counts as STALE. Example: a
					// limit of 86400000 and a timestamp 2 h old give an age of 7200000, so the
					// playlist is FRESH.
					if (!(staleAfterMilliSeconds>0) || ((age >= 0) && (age <= staleAfterMilliSeconds))) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is the subclass,
				// and it gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist p, String filename) {
		if ((p==null) || (filename==null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save replaces the loader field, and onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistFileTask(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	Intent result = new Intent();
        	result.setAction(BROADCAST_PLAYLIST_SAVED);
        	result.addCategory(Intent.CATEGORY_DEFAULT);
        	result.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(result);
        	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// This is reached only when save threw an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
    	Intent result = new Intent();
    	result.setAction(BROADCAST_ERROR);
    	result.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status name goes into the error broadcast, so receivers can tell which step
    	// failed or was cancelled.
    	result.putExtra(EXTRA_STATUS, status.name());
    	if (filename!=null) {
    		result.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId!=null) {
    		result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(result);
	}

	/**
	 * Writes the status to the field and to shared preferences. commit() writes synchronously, so
	 * readStatus in another component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
	    SharedPreferences sp = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
	    if (sp!=null) {
			SharedPreferences.Editor e = sp.edit();
			if (e!=null) {
				e.putString(PROP_STATUS, s.name());
				e.commit();
			}
	    }
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600115_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

}
