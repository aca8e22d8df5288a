/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, previous, next, shuffle and repeat to a bound AudioService through
 * start-service intents. A second bound AudioCacheService handles downloads, and a background
 * CacheSyncTask matches cache entries to the playlist and the player state. A playlist manager
 * service loads, expands and saves the list in the background and reports back through local
 * broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver copies player state into the
 * seek bar, time labels and title. Services are bound and receivers registered in onStart and
 * released in onStop, so those fields are usable only between the two.
 */
package com.mivorio.dev798759.app1041014;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Starting value for the ringtone, notification, alarm and share flags below. Each instance
	 * copies it when the object is built, so changing it later affects only activities created
	 * after the change.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * -1 means unset. onCreate fills it from AppUtils.getAccentColor, and both share paths pass it
	 * to AppUtils.getName to build the fallback "listening to" text.
	 */
	int defaultArtRes = -1;
	/**
	 * Action of a ringtone request that is waiting on a permission or settings screen: 1 ringtone,
	 * 2 notification, 3 alarm, or -1 when nothing is pending. requestStorageAndSet also uses it as
	 * the permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row position of the pending request, because requestWriteSettings and
	 * requestStorageAndSet store their position argument here. It is -1 when nothing is pending,
	 * and onActivityResult only resumes when both pending fields are set.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * Tint for active controls. applyToolbarTheme overwrites it when it can resolve a colour from
	 * the toolbar theme or receives an explicit title colour.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive indicators such as shuffle off and repeat off, derived from primaryColor
	 * in applyToolbarTheme.
	 */
	private int secondaryColor = -536870913;

	/**
	 * True only after playerConnection's onServiceConnected has run. It is cleared on disconnect
	 * and in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService for the cache service, and is also set by its connection
	 * callback. onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Covers the gap between calling bindService and the connection callback. It stops onStart
	 * from binding twice, and it lets onStop unbind even when the callback never arrived.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareVisible = true;
	/**
	 * Visibility phase for the blinking elapsed-time label; the blinker Runnable flips it on each
	 * tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created without a Looper argument, so it uses the looper of the constructing thread, which
	 * is the main thread for an activity. Runnables posted by the track info code therefore run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;
	/**
	 * Track info dialog (id 2) state is kept in fields so onSaveInstanceState can store it and
	 * onCreate can restore it, allowing the dialog to be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo, prepareTrackInfoDialog, a cancel or an asset open failure clears it, and it
	 * is saved under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled when progress dialog 3 is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * URL compared by isNewBadHtml. When a live item's URI equals it, dialog 3 shows empty
	 * Shoutcast metadata instead of starting an HTML fetch. Volatile makes writes from any thread
	 * visible to readers on the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be on screen. It is cleared by the dialog's OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. refreshList or the
	 * service connection callback consumes it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshList or the service connection callback starts track 0 and then clears it.
	 */
	private boolean resumePending;
	/**
	 * Whether the track resources describe a list that the playlist manager must expand. It
	 * decides between loading through the manager and building from resources, and it also gates
	 * the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	private AudioCacheControl activeRequest;
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ! (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True when the bound service's playlist is the same list as this screen's, according to
	 * isSamePlaylist. Receivers, the seek bar and the play/pause buttons use it so that another
	 * screen's playback leaves this one alone.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist playing = audioService.getPlaylist();
			if (playlist.isSamePlaylist(playing))
			{
				return (true);
			}
		}
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "" + "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio600115_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * An rgb of -1 means no swatch, so the control bar keeps its background. The title colour is
	 * still passed on, and applyToolbarTheme treats -1 as "resolve from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	/**
	 * Builds a playlist shell with the same key, id and stored modes as onCreate and puts it in
	 * the manager's static slot before startService. The intent carries only the resource ids of
	 * the track arrays, the file name and the save flag. The spinner keeps turning until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio600115_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio600115/" + "playlist_1041014_798759_600115";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlist = builder.build();

		Audio600115_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600115_track_files);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600115_track_titles);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600115_track_descriptions);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600115_track_types);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600115_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds.
	 * onCreate and onRestart pass 86400000, which is one day, and onCreate passes 0 when track
	 * info is being restored. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.LOAD", null, this,
				Audio600115_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600115_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L + maxAge);
		startService(intent);
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then starts the SAVE
	 * action for the same file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.action.SAVE", null, this,
				Audio600115_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600115_playlist.json");
		Audio600115_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A null URL is never new. For example, with lastBadHtml null, "x" is new, while once
	 * lastBadHtml holds "x" the same URL is not.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && ! url.equals(lastBadHtml));
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value. Callers
	 * pass only those three constants.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int resID;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resID = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resID = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resID = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}
		return (getString(resID));
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones only, the device has telephony. Each failure
	 * shows its own toast. When all checks pass, SetRingtoneService receives the item, the
	 * playlist folder and the type, and it reports through the broadcasts that SetRingtoneReceiver
	 * listens for.
	 */
	private void setRingtoneOfItem(int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony, so notification and alarm sounds
						// can still be set on devices without a phone.
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adds the context menu entries for a playlist row.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int rowPosition)
	{
		// Each entry puts its action in the group id and the row position in the item id, and
		// onContextItemSelected reads them back. Group 6 is track info, and groups 1 to 4 are
		// ringtone, notification, alarm and share.
		if (playlist != null)
		{
			if (playlist.isValidIndex(rowPosition))
			{
				AudioItem audioItem = playlist.getItem(rowPosition);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, rowPosition, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					// A null item still gets the ringtone, notification, alarm and share entries;
					// their handlers later report that the selected item could not be read.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also requires telephony, the same test that setRingtoneOfItem
				// applies.
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, rowPosition, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, rowPosition, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, rowPosition, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, rowPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so the result is true. From API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return (result);
	}

	/**
	 * Records the action and row, asks the user to confirm, and on OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then continues
	 * with requestStorageAndSet if access was granted. Cancel, the negative button or dismissing
	 * the dialog clears both pending fields.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingRingtoneType = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonPressed)
			{
				switch (buttonPressed)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev798759.app1041014");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Records the pending action and row first, so the permission callback can find them. If
	 * storage permission is missing, it may show a rationale, then requests the permission with
	 * the action number 1, 2 or 3 as request code for onRequestPermissionsResult to map back. If
	 * permission is already held, it acts at once; for example, type 2 and position 5 call
	 * setRingtoneOfItem(5, TYPE_NOTIFICATION).
	 */
	private void requestStorageAndSet(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int buttonPressed)
					{
						switch (buttonPressed)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio600115.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio600115.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// A type outside 1 to 3 does nothing here, but the pending fields are still cleared
			// below.
			switch (type)
			{
				case 1:
				{
					setRingtoneOfItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneOfItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneOfItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Handle the context menu item selection
	 *
	 * @param item the menu item that was selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Row menu entries use the row position as the item id and the action as the group id (see
		// onCreateContextMenu). An id of -1 means the item is not a row entry and is handed to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Stores the item and opens progress dialog 3. onPrepareDialog then starts the
				// metadata fetch for pendingItem.
				case 6:
				{
					// Track information
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return (true);
				}

				// Write-settings access is checked first. The storage step runs only once that
				// access is held, either now or later from onActivityResult.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSet(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					return (true);
				}

				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSet(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					return (true);
				}

				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSet(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					return (true);
				}

				// Sends the track's description as plain text through ACTION_SEND. A missing
				// playlist or item produces a toast and no share sheet.
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String message = describeTrack(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, AppUtils.getName(this, defaultArtRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					return (true);
				}

				// Builds a PLAY intent for the audio service with the row index, playlist id,
				// manager prefix, title and a PendingIntent that reloads the playlist file. It
				// wraps that intent as a PendingIntent and hands it to the cache service with the
				// download request, by direct call when the service is bound or by a DOWNLOAD
				// intent with AUTOPLAY true otherwise.
				case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
				{
					// Download a local copy and play it when ready
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							// PendingIntents are matched by request code and intent filter,
							// ignoring extras, so a fresh IdGenerator value keeps this
							// PendingIntent from reusing an earlier one that holds different
							// extras.
							int request = IdGenerator.next();
							Playlist playlist = this.playlist;
							String description = audioItem.title;
							Intent i = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY", null, this, AudioService.class);
							i.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", position);
							i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID", playlist.id);
							}
							i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX",
									Audio600115_PlaylistManager.getActionPrefix());
							if (description != null && !description.isEmpty())
							{
								i.putExtra("com.mivorio.dev798759.app1041014.extra.TITLE", description);
							}
							Intent loadIntent = Audio600115_PlaylistManager.createLoadIntent(this, "Audio600115_playlist.json");
							i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent startIntent = PendingIntent.getService(this, request, i, 0);
							if (startIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, startIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", startIntent);
									startService(intent);
								}
								// break leaves the switch and reaches the shared return true after
								// it. The toast below runs only when no PendingIntent was
								// obtained.
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return (true);
				}

				case PlaylistAdapter.GROUP_DOWNLOAD:
				{
					// Download a local copy
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							// Uses the bound cache service when available. Otherwise it sends the
							// same request as a DOWNLOAD intent with AUTOPLAY false, so the
							// download does not start playback.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return (true);
				}

				case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
				{
					// Cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return (true);
				}

				// Play and resume both start the row through playTrack, and the break reaches the
				// return true after the switch.
				case PlaylistAdapter.GROUP_PLAY:
				case PlaylistAdapter.GROUP_RESUME:
				{
					playTrack(position);
					break;
				}

				// Acts only when the row is the current track of the list the service is playing.
				// Rows from another list, or rows that are not current, are ignored.
				case PlaylistAdapter.GROUP_PAUSE:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					return (true);
				}

				case PlaylistAdapter.GROUP_STOP:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					return (true);
				}

				// If the row is the service's current track, playback seeks to 0 and the cached
				// resume point is reset. Any other row only has its cached progress reset, which
				// needs the bound cache service. The adapter is redrawn whenever something changed
				// so the row shows the reset.
				case PlaylistAdapter.GROUP_REWIND:
				{
					// Reset the resume position to the start of the track
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return (true);
				}

				// Removes the cached file through the bound service, or through a DELETE intent to
				// AudioCacheService when it is not bound.
				case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD:
				{
					// Remove cached copy
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.removeCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return (true);
				}

				// Groups not handled here, such as ones added by the superclass, are passed to the
				// superclass.
				default:
				{
					return (super.onContextItemSelected(item));
				}
			}

			getEventName();
			getActivityTitleForAnalytics();
			return (true);
		}
		else
		{
			return (super.onContextItemSelected(item));
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". Remote items add a space and the URL. With no title, the URL alone is used.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		// Further example: with only album "B" set, title "Song" gives "Song (B)". The result is
		// always wrapped in the listening_to string, including when it is empty.
		String what = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			what = audioItem.title;
			if (hasArtist || hasAlbum || hasYear)
			{
				what += " (";
				if (hasArtist)
				{
					what += artist;
					if (hasAlbum)
					{
						what += ", " + album;
					}
					if (hasYear)
					{
						what += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					what += album;
					if (hasYear)
					{
						what += ", " + year;
					}
				}
				else if (hasYear)
				{
					what += year;
				}
				what += ")";
			}
			// For a remote item, the URI is appended after a space; for example, "Song (A)"
			// becomes "Song (A) " followed by the item's uri.
			if (audioItem.isRemote())
			{
				if (what.length() > 0)
				{
					what += " ";
				}
				what += audioItem.uri;
			}
		}
		else
		{
			// With no title, the text is the URI alone, or empty when there is no URI.
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
			{
				what = audioItem.uri;
			}
		}
		what = getString(R.string.listening_to, what);

		return (what);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	/**
	 * Request code 50 comes from the write-settings screen opened in requestWriteSettings. If
	 * access is now held and a request is pending, the storage step resumes; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestStorageAndSet(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each button gives its id to this single listener. Play hands this screen's playlist to the
	 * service and starts the playlist's current index, or 0 without a playlist, while pause and
	 * stop only send their action.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, it moves to the previous track itself.
				// Otherwise only the local selection moves back and the rows are redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances its own list, or the local list
				// advances with TriggerType.MANUAL and no playback starts.
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.TriggerType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The initial SHUFFLE value is overwritten in both branches. The stored mode is
				// toggled between SEQUENTIAL and SHUFFLE, and a toast names the new state.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String message = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(mode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other
				// value returns without changing anything.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message = null;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					}

					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					}

					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					}

					default:
					{
						return;
					}
				}
				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * Sets up in order: the broadcast manager, the control bar inflated from a ViewStub, button
	 * listeners, the list, restored state, then the playlist load or build. Receivers and services
	 * are not touched until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600115_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated layout's own root id in place instead of
			// replacing it.
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setOnClickListener(this);
		}

		ImageButton loopIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (loopIcon != null)
		{
			loopIcon.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtRes == -1)
		{
			defaultArtRes = AppUtils.getAccentColor(this);
		}

		// This local differs from the field: it also becomes true when a metadata fetch was in
		// flight (pendingItem restored). It then forces an immediate reload below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These flags come back together so the refresh menu item and a spinner request made
			// before the menu existed survive recreation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePending = false;

		// If the manager is idle, an expandable list is loaded from its file, with the refresh
		// item enabled. A non-expandable list is built from the resource arrays and shown at once.
		// If the manager is already busy, its result arrives later through
		// PlaylistManagerReceiver.
		if (!Audio600115_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600115_track_types, R.array.Audio600115_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// One day, or reload right away when track info is being restored
				long maxAge = 86400000L;
				if (this.showingTrackInfo || showingTrackInfo)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio600115/" + "playlist_1041014_798759_600115";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio600115_track_files,
						R.array.Audio600115_track_titles, R.array.Audio600115_track_descriptions, R.array.Audio600115_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a first creation while the manager is busy, the flags are computed here. On
			// recreation they were already restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio600115_track_types, R.array.Audio600115_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio600115_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to resolve the icon colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	/**
	 * Records that a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Attaches the adapter the first time and later only swaps its playlist, then scrolls to the
	 * "listIndex" saved by savePlaybackState. With the service bound, it consumes autoPlayTrack or
	 * resumePending; for example, autoPlayTrack 3 with the service stopped plays track 3 and
	 * resets the index to -1. With nothing pending, it returns before touching resumePending.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600115));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// getPreferences uses a file named after this activity class, which differs from the
		// shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or paused on a different
				// list, so it never interrupts the same list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (resumePending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			resumePending = false;
		}
	}

	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for
	 * updateTrackInfoViews and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is the indeterminate "getting info" progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return (builder.create());
			}

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and uses removeDialog so the next
						// showDialog(3) builds a fresh dialog. This happens only when a task is
						// still recorded.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return (dialog);
			}

			default:
			{
				return (super.onCreateDialog(id));
			}
		}
	}

	/**
	 * The refresh item survives only when needRefresh is set. If an expansion asked for a spinner
	 * before the menu existed, the spinner starts here. The final call goes to the superclass
	 * overload that also takes the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	/**
	 * The fetch is cancelled and references dropped before the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items leave processed false, so after applying the mode they are also passed to the
	 * superclass. Repeat items act and count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			case R.id.goto_current_track:
			{
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
			{
				processed = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.share:
			{
				processed = true;
				String message = "";
				// With a prepared player, the text is built from the now-playing text, unless it
				// is the "no track" string, plus the URI of a remote current item. Otherwise it
				// describes the playlist's current item.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, "" + title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += item2.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						int current = playlist.getCurrentIndex();
						if (current != -1)
						{
							message = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, "" + AppUtils.getName(this, defaultArtRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}

			// The scroll position and player state are saved before the expansion replaces the
			// list.
			case R.id.refresh:
			{
				// User chose the "Refresh" item
				processed = true;
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
		}

		if (processed)
		{
			return (true);
		}

		boolean result = super.onOptionsItemSelected(item);
		if (result)
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences, so the menu reflects
	 * the last choice even without a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Codes 1 to 3 are the action numbers sent by requestStorageAndSet, and pendingRingtoneType
	 * supplies the row. A denied or empty result does nothing. The pending fields are cleared for
	 * every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Registered in onStart for both set-ringtone broadcasts. Neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Errors are not reported to the user
				"com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Drops every broadcast while the service is not playing this list. On STATE_CHANGED the STATE
	 * extra must name a PlaybackState constant, because Enum.valueOf throws on null or unknown
	 * names. The rows are redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.STATE");
				intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
					{
						// Paused shows the play button and starts blinking the elapsed time;
						// Playing refreshes the controls and stops the blink.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}

					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					case Stopped:
					{
						// Stopped resets the seek bar and time, and blanks the title unless it
						// already shows the "no track" text.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					default:
					{
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and the time label share the same unit, the value that
					// getPosition and TimeFormatter use.
					int seekPosition = intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". Non-empty text arriving while the service is
				// stopped blanks the title when it already shows something other than "no track".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev798759.app1041014.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded list replaces the
	 * screen's list while keeping the stored repeat and shuffle modes, and is then handed to the
	 * service. A failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced: true when the service has no playlist or
				// holds the same list as the old one, in which case the service is pointed at the
				// new list.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listData = Audio600115_PlaylistManager.getCurrentPlaylist();
				if (listData != null)
				{
					playlist = listData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again after it takes on the stored modes. A paused
					// service playing this list restarts the time blink.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listData = Audio600115_PlaylistManager.getCurrentPlaylist();
				if (listData != null)
				{
					playlist = listData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no playlist was available.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
					switch (listStatus)
					{
						case ERROR_LOADING:
						{
							// expandPlaylist is already called on PLAYLIST_NOT_LOADED.
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track
	 * selected when the service is playing an equivalent list.
	 */
	private void syncServicePlaylist(Playlist listData)
	{
		// Both shown callers assign the field before calling, so playlist and listData are the
		// same object here. A service list that is not the same list is left alone. Otherwise the
		// current index is taken from the service's list when its item matches the playing item,
		// or found by item and then by URI; for example, a match found at 4 calls
		// setCurrentIndex(4).
		if (audioService != null && listData != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(listData))
					{
						return;
					}
					int listIndex = servicePlaylist.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							listIndex = listData.indexOf(currentItem);
							if (listIndex == -1)
							{
								listIndex = listData.indexOf(currentItem.uri);
							}
						}
						else
						{
							listIndex = -1;
						}
					}
					if (listData.isValidIndex(listIndex))
					{
						listData.setCurrentIndex(listIndex);
					}
				}
				// The player state is copied so the rows can show the service's state.
				listData.playerState = audioService.getState();
			}
			audioService.setPlaylist(listData);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. It starts when
	 * playback pauses, and stopBlink ends it with the label visible.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
	});

	/**
	 * Does nothing until setCurrentTime has looked up currentTimeView.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * The scroll position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when asked for and this list is the
	 * one playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean showingPause)
	{
		boolean showPause = (showingPause && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button value. Back or an
	 * outside touch runs the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onButtonListener);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, onButtonListener);
		alertDialogBuilder.setOnCancelListener(onCancelListener);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * ONE_TRACK uses its own icon. ALL_TRACKS uses the plain repeat icon in the active tint, and
	 * OFF uses it in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list and the icon, stores it under REPEAT_MODE
	 * with a synchronous commit, then shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled when shuffle turns on. The service's list is reshuffled only
	 * when hasSameOrder reports a different order from the local list, and always when there is no
	 * local list. The mode is stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist service = null;
		if (audioService != null)
		{
			service = audioService.getPlaylist();
		}
		if (service != null)
		{
			service.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean changed = true;
				if (playlist != null)
				{
					changed = ! service.hasSameOrder(playlist);
				}
				if (changed)
				{
					service.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One fixed file name holds REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
	 * file used for the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		String activitySignature = "com.mivorio.dev798759.app1041014.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(activitySignature, MODE_PRIVATE);
		return (prefs);
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Enum valueOf either returns a constant or throws, so the fallbacks below run only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return (mode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	/**
	 * Stores the first fully visible row, with -1 (none) becoming 0. The player state and current
	 * index are also stored when a playlist exists, all in the activity-private file.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Dialog 3 starts the fetch. For a live item it runs an HTML metadata task, unless the URI
	 * equals lastBadHtml, in which case empty metadata is shown at once. An asset item is read
	 * from an asset descriptor, and any other item goes to MetadataLoader with its URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.source.isLive())
				{
					boolean showDialog = true;
					if (! isNewBadHtml(audioItem.uri))
					{
						showDialog = false;
					}
					if (showDialog)
					{
						pendingItem = audioItem;
						HtmlMetadataTask task = new HtmlMetadataTask(new Audio600115_TrackInfoMetadataCallback(this, audioItem));
						infoTask = task;
						task.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					TrackInfoListener metadataListener = new Audio600115_TrackInfoLoadedCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataListener);
						infoTask = task;
						try
						{
							String path = audioItem.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the asset path; for example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && ! "".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor assetFile = assets.openFd(path);
							task.execute(new AssetFileDescriptor[] {assetFile});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the fetch state is cleared and a
							// fallback is posted, so it runs after onPrepareDialog returns.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio600115_TrackInfoFallback(this, audioItem));
							}
						}
					}
					else
					{
						MetadataLoader loader = new MetadataLoader(metadataListener);
						infoTask = loader;
						loader.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				// With no pending item, an error runnable is posted to the handler instead of
				// starting a fetch.
				if (handler != null)
				{
					handler.post(new Audio600115_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Fills dialog 2's views from the track info fields; a row whose field is empty is hidden
	 * with its heading and line.
	 */
	void updateTrackInfoViews()
	{
		// Runs only while dialog 2 is meant to be shown and its view exists. A missing title shows
		// the "no title" text instead of hiding the row.
		if (showingTrackInfo && trackInfoView != null)
		{
			String what = "";
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					what = trackInfoTitle;
				}
				else
				{
					what = getString(R.string.track_has_no_title);
				}
				titleView.setText(what);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null)
				{
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null)
				{
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it happens after this call returns, giving the
						// new text a chance to be laid out first.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null)
				{
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The track info dialog shows from the top again.
	 */
	void resetTrackInfoScrollers()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The fetch is over: the task and the pending item are cleared, as showTrackInfo does, so
	 * onSaveInstanceState no longer stores a fetch that has already completed.
	 */
	void prepareTrackInfoDialog()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * With no menu item yet, it only records the request; onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Null until the menu is built, and also whenever the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * The fetch state is cleared at once. The dialog work is posted to the main-thread handler:
	 * close progress dialog 3, fill the fields, scroll to the top and show dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata)
	{
		String shoutcastText;
		// ShoutcastMetadata.empty() is compared by reference. A non-empty song title is added to
		// the item title after a blank line.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so only the title, Shoutcast and description
		// rows can appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Needs a bound cache service and a non-empty name, and checks the disk. CacheSyncTask calls
	 * it from its worker thread.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return (cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getPath(filename)).exists());
	}

	/**
	 * For an expandable list, an EXPANDED status expands again and a SAVED status reloads a file
	 * up to one day old. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus action = Audio600115_PlaylistManager.readStatus(this);
			if (action == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (action == PlaylistStatus.SAVED)
			{
				// One day
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Stores the same keys onCreate reads. The description scroll position is read from the live
	 * view only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless it is already bound or binding, binds the
	 * cache service, registers the three receivers once on the local broadcast manager, then syncs
	 * the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service unless already bound or binding
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev798759.app1041014.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev798759.app1041014.Audio600115.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Reacts only to user drags. It seeks only when this list is the one playing, but the time
	 * label follows the thumb either way.
	 */
	private SeekBar.OnSeekBarChangeListener seekChanger = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call because onStop clears it. While this list plays,
	 * the seek bar range is the duration, and a refresh is scheduled one second later if playing.
	 * Otherwise every control is reset and the rows are redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is not yet meaningful, so a title set by
					// a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekChanger);
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, because it is saved and restored
	 * across recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays. It stops once playback pauses or
	 * onStop clears seekBar. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seconds = audioService.getPosition();
					String timeText;
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						timeText = TimeFormatter.format(seconds);
					}
					else
					{
						seekBar.setProgress(seconds);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect: the controls are synced and a paused list restarts its blink. If the service's
	 * list is the same list, its object is adopted so both share one state. An empty service list
	 * receives ours instead, and a different list that is playing is left alone. Pending auto-play
	 * then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			updateControls();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, merges this screen's own cache file into it, then starts
	 * CacheSyncTask. The sync reads the cache, so it runs only after both steps.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get service
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			String cacheFilename = "audio_cache.dat";
			cacheService.selectFile(cacheFilename);
			cacheService.mergeCacheFile("Audio600115_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio600115.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			activeRequest = null;
		}
	};

	/**
	 * Marks the row current, and acts only when the adapter returns an item and the service is
	 * bound. The service gets this playlist and the play intent. titleView is cleared so the next
	 * setTrackTitle looks it up again, and a missing binding is made with the same intent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		int playingPosition = position;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(playingPosition);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio600115.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", playingPosition);
				startService(playIntent);
				titleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Saves an expandable list unless a save is already running. It then stops the sync task,
	 * unbinds both services, unregisters the receivers and drops cached views, so onStart can set
	 * everything up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio600115_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing
	}

	/**
	 * With -1, the icon colour comes from the toolbar theme attribute. If that attribute is
	 * absent, primaryColor keeps its earlier value. The inactive colour comes from the same theme,
	 * and the controls and labels are tinted.
	 */
	private void applyToolbarTheme(int titleColor)
	{
		if (titleColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(Audio600115.this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				Context appCompatThemeResId = ThemeUtils.createThemedContext(Audio600115.this, themeResId);
				titleColor = ThemeUtils.getIconColor(appCompatThemeResId);
				primaryColor = titleColor;
			}
		}
		else
		{
			primaryColor = titleColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(Audio600115.this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			Context appCompatThemeResId = ThemeUtils.createThemedContext(Audio600115.this, themeResId);
			secondaryColor = ThemeUtils.getInactiveIconColor(appCompatThemeResId, primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView loopIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (loopIcon != null)
		{
			loopIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Negative positions, such as -1 for a row with no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;

	/**
	 * owner must be set before execute, because doInBackground reads owner's fields on a worker
	 * thread. It returns whether any cache entry changed, and onPostExecute redraws the rows on
	 * the main thread only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio600115 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playList = owner.playlist;
			boolean changed = false;
			if (playList != null && owner.cacheService != null)
			{
				// With a bound player, a persistent entry stays persistent only when isWifi is
				// true and its file exists. A downloaded entry becomes persistent under that same
				// test and is reset to NONE otherwise. A queued downloadable, non-live entry
				// downloads when isOnline is true, and a playing or streaming entry that is not
				// current becomes STOPPED.
				boolean isWifi = ConnectivityUtils.isStorageAvailable();
				boolean isOnline = ConnectivityUtils.isDownloadAllowed();
				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist)
					{
						currentItem = owner.audioService.getCurrentItem();
					}
					else
					{
						// With another list playing, the samePlaylist checks below keep every row
						// from being treated as current.
						currentItem = AudioItem.empty();
					}
					int trackCount = owner.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.matches(currentItem);
						if (owner.cacheService.isTracked(url))
						{
							CacheItem cacheItem = owner.cacheService.getItem(url);
							if (cacheItem.persistent)
							{
								if (!(isWifi && owner.isCachedFilePresent(cacheItem.fileName)))
								{
									owner.cacheService.setPersistent(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
							{
								if (isWifi && owner.isCachedFilePresent(cacheItem.fileName))
								{
									owner.cacheService.setPersistent(url, true);
								}
								else
								{
									owner.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheItemStatus status = cacheItem.status;
							if (isOnline && status == CacheItem.CacheItemStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLive())
								{
									owner.cacheService.download(item.uri);
								}
							}
							else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
									&& (!samePlaylist || !isCurrent))
							{
								owner.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
								changed = true;
							}
						}
						// The current row takes the service's state: STREAMING or PLAYING while it
						// plays, PAUSED when paused. Any other state skips the update.
						if (samePlaylist && isCurrent)
						{
							CacheItem.CacheItemStatus status;
							AudioCacheService targetService;
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									targetService = owner.cacheService;
									status = CacheItem.CacheItemStatus.STREAMING;
								}
								else
								{
									targetService = owner.cacheService;
									status = CacheItem.CacheItemStatus.PLAYING;
								}
							}
							else if (owner.audioService.isPaused())
							{
								targetService = owner.cacheService;
								status = CacheItem.CacheItemStatus.PAUSED;
							}
							else
							{
								continue;
							}
							targetService.setStatus(url, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without a player, only persistence is reconciled, using the same file and
					// isWifi tests as above.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;
						if (owner.cacheService.isTracked(url))
						{
							CacheItem cacheItem = owner.cacheService.getItem(url);
							if (cacheItem.persistent)
							{
								if (isWifi && owner.isCachedFilePresent(cacheItem.fileName))
								{
									continue;
								}
								owner.cacheService.setPersistent(url, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
								{
									continue;
								}
								if (isWifi && owner.isCachedFilePresent(cacheItem.fileName))
								{
									owner.cacheService.setPersistent(url, true);
								}
								else
								{
									owner.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}
			return (new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed)
				{
					if (owner.recyclerView != null)
					{
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
