/*
 * Audio player screen for one playlist: it builds or loads the playlist, lists it in a
 * RecyclerView, drives playback through a bound AudioService and keeps download records in step
 * through a bound AudioCacheService. Expandable playlists are loaded, expanded and saved by
 * Audio283393_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver, while
 * AudioServiceReceiver keeps the controls in line with playback. onStart binds both services and
 * registers the receivers, and onStop saves the playlist and undoes all of that. Track info is
 * fetched while a progress dialog is prepared, and the fetch callbacks fill the fields the info
 * dialog shows.
 */
package com.evnotro.kulbirjhinjer;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself listens for clicks on the player buttons and for the adapter's row clicks
 * and row context menus, so all three routes end in methods of this class.
 */
public class Audio283393 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	/**
	 * Dialog ids for the managed showDialog API: DIALOG_GET_TRACK_INFO is the progress dialog
	 * whose preparation starts the fetch, and DIALOG_TRACK_INFO shows the result that the fetch
	 * callbacks wrote into the trackInfo fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * This must not equal any context menu id from 1 to 3, because those are reused as runtime
	 * permission request codes.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu group ids
	private static final int CONTEXT_MENU_ID_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_ID_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_SET_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
	/**
	 * Group ids 11 to 19 select caching and playback actions in onContextItemSelected; as with the
	 * other entries, the menu item id carries the track index the action applies to.
	 */
	private static final int CONTEXT_MENU_ID_CACHE_FOR_PLAY_NOW = 11;
	private static final int CONTEXT_MENU_ID_CACHE_FOR_PLAY = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_CACHING = 13;
	private static final int CONTEXT_MENU_ID_PLAY = 14;
	private static final int CONTEXT_MENU_ID_PLAY_AS_SELECTED_TRACK = 15;
	private static final int CONTEXT_MENU_ID_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_MENU_ID_STOP_PLAYBACK = 17;
	private static final int CONTEXT_MENU_ID_RESTART_PLAYBACK = 18;
	private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE = 19;

	/**
	 * The file the playlist manager saves to and loads from; the cache-and-play action also passes
	 * it so the service can reload the same playlist later.
	 */
	private static final String PLAYLIST_FILENAME = "Audio283393_playlist.json";

	/**
	 * Bundle keys for the refresh spinner and playlist flags, written in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY_STATE_PARAM = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_STATE_PARAM = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATE_PARAM = "PlaylistIsExpandable";

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283393_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the lower-cased word followed by "_event", for example "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Shared by every instance and holding no state; isParentReachable asks it whether parentClass
	 * finds a parent among getParentClassNamesArray.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	private static boolean flagEnabled = true;
	/**
	 * A string resource id for the app name used in share text; -1 until onCreate asks DeviceUtils
	 * for it.
	 */
	int fallbackTitleRes = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotationValue = -1;
	/**
	 * Carries every local broadcast this screen receives; the same instance registers the
	 * receivers in onStart and unregisters them in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set from bindService's return in onStart and cleared in onStop or on disconnect;
	 * audioCacheService is set only once the connection arrives, so callers test that reference
	 * rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheBinding cacheBinding;
	/**
	 * Started on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Declared volatile; holds the url of the last stream whose status page came back as not HTML
	 * or as bad HTML, and isNewHtml compares against it so that stream's page is not fetched
	 * again. It is saved under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * The item whose info is being fetched: set when track info is chosen from the context menu
	 * and cleared by a result, a cancel, a failure or onDestroy. It is saved in the instance
	 * state, and onCreate treats its presence as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo clears it once a stream result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The inflated info layout, set in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text for the info dialog, written by the fetch callbacks and showTrackInfo, shown by
	 * onPrepareDialog and saved across recreation; a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be shown; onPrepareDialog fills the views only when it is
	 * set, and the OK button and cancel both clear it.
	 */
	boolean trackInfoShowing;
	/**
	 * Vertical scroll offset of the info text, saved with the state and re-applied by a post in
	 * onPrepareDialog; showTrackInfo resets it to 0 for a new item.
	 */
	int trackInfoScrollY;

	/**
	 * serviceBinding marks a bind in flight, so onStart and playTrack do not bind twice; onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set only when the playback service connects and nulled in onDestroy; most methods check it
	 * for null because the binding may not have completed.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means no pending set. It is reset on cancel, on denial, and after the sound is set.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * The playlist index paired with pendingRingtoneType; the two are always set and cleared
	 * together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True when the track resources describe a playlist that must be expanded; it selects the
	 * load, expand and save path over building the list from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the next service connection or adapter refresh to start track 0 when no auto-play track
	 * is pending; onCreate sets it false and both consumers clear it after acting.
	 */
	private boolean refreshPending;
	/**
	 * A spin requested before the refresh menu item existed; startRefreshSpin records it and
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Looked up in onCreate; playTrack, onClick and refreshPlaybackUi call getAdapter on it
	 * without a null check, so audio_main must contain R.id.recycler.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item, or null when the menu is not built yet or has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * This object may be replaced by the service's own Playlist in onServiceConnected, and by a
	 * loaded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist; // The current playlist that the user can see and modify

	/**
	 * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Tints for the player controls; applyThemeColors replaces both from the theme in onCreate
	 * before any button is drawn.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the handling of those
	 * entries in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Pins the share action to the toolbar in onCreateOptionsMenu; when false, the share item is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The last primary colour from onToolbarSwatchReady that was not -1, used as the control bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * The text last passed to setTrackTitle, also compared against the no-track string to decide
	 * whether the service's title may replace it.
	 */
	private String statusText;
	/**
	 * The track index from the launching intent, or -1 for none. It is consumed once playback
	 * starts.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the activity adopts the service's playlist object if it is the same playlist, so
	 * both share one current index and state. If the service has no tracks, it is given this
	 * activity's list. A non-empty, different service playlist is left as it is.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is taken from the binder's serviceReference; every later use below
			// checks it for null.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed before the playlist is reconciled, so they reflect
			// whatever the service is already doing.
			refreshPlaybackUi();
			// A service that is paused on this playlist makes the current time blink, as a Paused
			// broadcast would.
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist counts as free, so the else branch hands
				// this activity's list to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// From here on, the activity and the service refer to the same Playlist
						// instance.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack from the launching intent wins over a pending refresh.
				// Both are consumed here so refreshPlaylistAdapter does not start a second track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// The mode buttons read the stored preferences, so they are redrawn here whatever the
			// service reports.
			updateModeButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * The cache file names are set on every connect, before the service is used.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// mergeAndDeleteCache runs with this screen's cache file before CacheSyncTask starts,
			// so the sync works on the records as they stand after the merge.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio283393_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheBinding is cleared, but audioCacheService keeps its reference until onStop
			// nulls it.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the visibility; stopBlinking sets VISIBLE, so stopping during an
			// invisible tick does not leave the time hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing. After a pause or stop
	 * it ends, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// With no service or no seek bar, nothing is updated and the runnable is not reposted.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						// Here pos is -1, which SeekBar clamps to its minimum, while the label
						// shows 0:00.
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only while the service plays this same playlist. The skip, pause and seek controls
	 * depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone option stays
		// available.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 write-settings access is always granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * False for a null or empty path and while the cache service is unbound.
	 */
	private boolean cachedFileExists(String path)
	{
		// getCachedPath maps the track url to the file that is checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * This is the return from the system write-settings screen. The pending set is retried only if
	 * access was granted and both pending values are still present; otherwise they are discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				// Clear the settings
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		// super receives every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; a null view is ignored, and play, pause and stop do
	 * nothing until the service is bound.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewID = v.getId();
			// The play intent starts at the list's current index, or 0 when there is no playlist.
			if (viewID == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service first, so a tap here takes playback
					// over from any other list the service held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewID == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewID == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewID == R.id.prev)
			{
				// When the service plays another list, only the local selection moves and nothing
				// starts.
				if (isPlayingPlaylist())
				{
					Intent skipPrevIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
					startService(skipPrevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
			else if (viewID == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent skipNextIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipNextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
			else if (viewID == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * One Toast is reused so quick taps replace its text instead of queueing new toasts.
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
	 * Preferences are written on every change and read back by getShuffleMode, so they are the
	 * stored source of truth.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String showToast)
	{
		if (playlist != null)
		{
			// The local list is reshuffled every time SHUFFLE is chosen, even if it was already
			// shuffled.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			// The service's list takes the same mode; if it holds a different list, its own
			// shuffle runs unless hasSameOrder reports the two orders already match.
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If it's the same, no need to shuffle, but if it's different, then do shuffle
				boolean isSame = false;
				if (playlist != null)
				{
					// hasSameItems is true when the service list already holds the same tracks, so
					// that list is not reshuffled a second time.
					isSame = serviceList.hasSameOrder(playlist);
				}
				if (!isSame)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleButton(mode);

		// Store the mode in the prefs file
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously; the mode is stored by enum name, which
				// getShuffleMode parses back with valueOf, so renaming a constant breaks stored
				// values.
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0)
		{
			showToast(showToast);
		}
	}

	/**
	 * The service is told first so the track that follows uses the new mode. The mode is stored
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showToast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			// The local list takes the mode too, so it holds even before the list is handed to the
			// service.
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToast != null && showToast.length() > 0)
		{
			showToast(showToast);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}

	private void updateShuffleButton(Playlist.ShuffleMode mode)
	{
		// Every path ends with a tint: inactive for SEQUENTIAL, active for SHUFFLE, and the
		// default branch covers any other mode and returns early.
		int color;
		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// Shuffle keeps its drawable and only changes tint.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
				{
					shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode mode)
	{
		int color;
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
		// drawable and differ only in tint.
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeButtons()
	{
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	/**
	 * Pause is shown only when asked for and when the service plays this playlist. The button
	 * views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if (showPause && isPlayingPlaylist())
		{
			showPause = true;
		}
		else
		{
			showPause = false;
		}

		// Afterwards exactly one of play and pause is visible, where both buttons exist.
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
	 * Fills the info dialog each time it is shown. Each optional section (heading, divider line,
	 * text) is hidden when its value is null or empty, and the title falls back to a fixed string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// When trackInfoShowing is false, for example after the dialog was dismissed, the
			// views keep whatever they showed last.
			if (trackInfoShowing && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// Example: a null or empty title shows the track_has_no_title string instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is posted to the view's queue so it is
							// applied after the new text has been laid out.
							scrollView.post(new Runnable() {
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
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// For a live stream, the status page is fetched unless this uri is the one recorded in
			// lastHtml. In that case the dialog opens at once with empty stream info.
			final AudioItem item = pendingTrackInfoItem;
			// onPrepareDialog runs on every showDialog call for this id, while onCreateDialog runs
			// once per dialog instance, so the fetch is started here to run once per request.
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.url))
					{
						// The item stays pending while the task runs; showTrackInfo, the fetch
						// callbacks or a cancel clear it.
						pendingTrackInfoItem = item;
						Audio283393_StreamInfoCallback listener = new Audio283393_StreamInfoCallback(this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;
				// Files and assets share one callback type; only the task that reads the tags
				// differs.
				Audio283393_TrackInfoCallback listener = new Audio283393_TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try
					{
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String assetPath = item.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder)
							? folder + "/" + assetPath
							: assetPath;
						// AssetMetadataTask closes the descriptor opened here once it has read the
						// tags.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still appears with the item's
						// title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null)
						{
							// Posting lets the progress dialog finish its preparation before the
							// runnable removes it.
							mainHandler.post(new Audio283393_ShowItemInfo(this, item));
						}
						return;
					}
				}
				// Any item that is neither live nor an asset is read as a file from its url.
				FileMetadataTask fileTask = new FileMetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.url});
				return;
			}
			// No pending item is left, for example after a cancel, so the progress dialog is
			// dropped and an error is shown.
			if (mainHandler != null)
			{
				mainHandler.post(new Audio283393_TrackInfoFailed(this));
			}
		}
	}

	/**
	 * Fills the info fields from stream status on the main thread. ShoutcastInfo.empty() is
	 * compared by identity and counts as no info.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clearing the task and item first means a cancel of the progress dialog arriving now
		// finds no task and does nothing more.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a fresh one and prepares it again.
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						// The song title goes after a blank line, for example "Station\n\nSong".
						// Without one, only the item title is shown.
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero serverStatus is shown as online. The summary is five lines:
						// status, current and unique listeners, peak, max and bitrate.
						trackInfoShoutcast = getString((info.online != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ newLine + getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info carries no tags, so artist, album and year are blanked.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new item starts the info text at the top.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastHtml, the last stream whose
	 * status page could not be read.
	 */
	private boolean isNewHtml(String html)
	{
		if (html == null || html.equals(lastHtml))
		{
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_GET_TRACK_INFO)
		{
			// Built once per dialog instance; the cancel listener below removes it, which forces a
			// new instance next time.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
			// fresh one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// With no task, for example after the fetch has already ended, a cancel only
					// closes the dialog and leaves it for reuse.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		else if (id == DIALOG_TRACK_INFO)
		{
			// The view is inflated on each creation and kept for onPrepareDialog and
			// onSaveInstanceState. Both dismiss paths clear trackInfoShowing so the dialog is not
			// shown again after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							trackInfoShowing = false;
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Mode settings live in this named file, apart from the activity preferences used by
	 * savePlaybackPosition.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.evnotro.kulbirjhinjer.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null but throws on an unknown name. The playlist and service fallbacks
	 * are reached only when no preferences object exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			// Same lookup as getShuffleMode, reading REPEAT_MODE with OFF as the default.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The refresh item exists only for expandable playlists. A spin requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// Kept so startRefreshSpin and stopRefreshSpin can expand and collapse its action
			// view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base method is called with hasOwnItems false; it passes the menu on to the
		// framework's onCreateOptionsMenu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				// Any mode other than SEQUENTIAL checks the on item.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF is the default, so a mode outside the switch also checks the off item.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items are not marked handled, so super still receives them. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Refresh stores the list position before rebuilding the playlist from scratch.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				isHandled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Always shows the no-current-track toast, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			}
			case R.id.share:
			{
				String text = "";

				// The service's now-playing text is used unless it is the "no track" placeholder.
				// A web URL is added after a space.
				if (audioService != null && audioService.hasTrack())
				{
					// Example: now-playing text "Song" and a current item with a link give the
					// listening_to text for "Song", a space, then the item's url.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// When the service has no track, the playlist's current item builds the text
					// through getListeningToText.
					text = getListeningToText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					// If there is no song playing, say "Listening to: TITLE"
					text = getString(R.string.listening_to, DeviceUtils.getAppName(this,
						fallbackTitleRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				isHandled = true;
				break;
			}
		}

		// Unhandled items go to the base class, which handles only Home.
		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds the share line, for example title "Song", artist "A", genre "G" gives "Song (A, G)".
	 * A web URL is appended after a space, and an item without a title uses its uri.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				// The third slot is filled from item.year. Example with artist missing: title
				// "Song", album "B", year "Y" gives "Song (B, Y)".
				String genre = item.year;

				boolean isArtistAvailable = (artist != null && artist.length() > 0);
				boolean isAlbumAvailable = (album != null && album.length() > 0);
				boolean isGenreAvailable = (genre != null && genre.length() > 0);
				if (isArtistAvailable || isAlbumAvailable || isGenreAvailable)
				{
					title += " (";
					if (isArtistAvailable)
					{
						title += artist;
						if (isAlbumAvailable)
						{
							title += ", " + album;
						}
						if (isGenreAvailable)
						{
							title += ", " + genre;
						}
					}
					else if (isAlbumAvailable)
					{
						title += album;
						if (isGenreAvailable)
						{
							title += ", " + genre;
						}
					}
					else if (isGenreAvailable)
					{
						title += genre;
					}
					title += ")";
				}
				if (item.hasLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					text = title + item.url;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					text = item.url;
				}
			}
		}
		// The text is always wrapped in listening_to, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending type and index are stored first, so the permission and settings callbacks can
	 * finish the job later. The runtime permission request code is the context menu id (1 to 3),
	 * which onRequestPermissionsResult switches on.
	 */
	private void setTrackAsSound(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system asks for one; otherwise the
			// permission is requested at once below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String prompt = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingRingtoneType, which still
										// holds the type passed in, since only the negative button
										// and cancel clear it.
										ActivityCompat.requestPermissions(
												Audio283393.this,
												new
												String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(prompt, clickListener, cancelListener);
				return;
			}
			// The type doubles as the request code, so onRequestPermissionsResult can tell
			// ringtone, notification and alarm apart.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				type);
			return;
		}

		// With storage permission held, the menu id maps to its RingtoneManager type; an unknown
		// type sets nothing but still clears the pending request below.
		switch (type)
		{
			case CONTEXT_MENU_ID_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_ID_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ID_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Once the sound is set, the pending request is cleared so a later settings result does
		// not repeat it.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The group id selects the action and the item id carries the track index, as added in
	 * onCreateItemContextMenu. An item id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_ID_SET_RINGTONE:
					// Setting a system sound needs write-settings access first. Without it, the
					// user is asked, and the set resumes in onActivityResult.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_MENU_ID_SET_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsThenSet(CONTEXT_MENU_ID_SET_RINGTONE, itemId);
						}
					}
					break;

				case CONTEXT_MENU_ID_SET_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_MENU_ID_SET_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettingsThenSet(CONTEXT_MENU_ID_SET_NOTIFICATION, itemId);
						}
					}
					break;

				case CONTEXT_MENU_ID_SET_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(CONTEXT_MENU_ID_SET_ALARM, itemId);
						}
						else
						{
							requestWriteSettingsThenSet(CONTEXT_MENU_ID_SET_ALARM, itemId);
						}
					}
					break;

				case CONTEXT_MENU_ID_PLAY:
				case CONTEXT_MENU_ID_PLAY_AS_SELECTED_TRACK:
					// Both play ids go through playTrack, which also moves the playlist's current
					// index to this row.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_ID_PAUSE_PLAYBACK:
					// Pause and stop act only on the track the service is playing from this
					// playlist. Other rows are ignored.
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case CONTEXT_MENU_ID_STOP_PLAYBACK:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(stopIntent);
					}
					break;
				case CONTEXT_MENU_ID_RESTART_PLAYBACK:
					if (audioService != null && playlist != null)
					{
						boolean restarted = false;
						// The playing track is rewound in place. Any other track only has its
						// saved cache position reset, which needs a bound cache service.
						if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
							}
							restarted = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
							restarted = true;
						}
						if (restarted)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_CACHE_FOR_PLAY:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						// Only remote, non-live tracks can be cached. The bound service is called
						// directly; otherwise the cache service is started with an intent that
						// does not auto-play.
						if (track != null && track.isRemote() && !track.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(track.url);
							}
							else
							{
								Intent getIntent = new Intent(
									"com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								getIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", track.url);
								getIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false);
								startService(getIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_CACHE_FOR_PLAY_NOW:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isRemote() && !track.type.isLive())
						{
							// This builds a deferred play intent that the cache service fires once
							// the download finishes. It carries the playlist id, manager prefix
							// and a second PendingIntent that reloads the playlist from
							// PLAYLIST_FILENAME. Each PendingIntent gets its own request code from
							// IdGenerator so the system keeps them apart instead of reusing one.
							int requestCode = IdGenerator.next();
							Playlist list = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.evnotro.kulbirjhinjer.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
							if (list != null)
							{
								playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_MANAGER_PREFIX",
									Audio283393_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TITLE", title);
							}
							Intent loadedIntent = Audio283393_PlaylistManager.createLoadIntent(
									this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this, IdGenerator.next(), loadedIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(
									this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(
											track.url, false, true, pendingIntent);
								}
								else
								{
									Intent getIntent = new Intent(
											"com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									getIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", track.url);
									getIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", true);
									getIntent.putExtra(
											"com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(getIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_DELETE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								// Deleting works whether or not the cache service is bound; when
								// unbound, a DELETE intent starts it with the track url.
								audioCacheService.deleteCachedFile(track.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", track.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_CANCEL_CACHING:
					// Cancelling has no intent fallback, so it does nothing while the cache
					// service is unbound.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.url);
						}
					}
					break;
				case CONTEXT_MENU_ID_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							track.type.isLive();
							// The progress dialog's preparation reads pendingTrackInfoItem, so it
							// must be set before showDialog.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_ID_SHARE:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								String text = getListeningToText(track);
								if (text.length() == 0)
								{
									// If there is no song playing, say
									// "Listening to: TITLE"
									text = getString(R.string.listening_to,
										DeviceUtils.getAppName(this, fallbackTitleRes));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks before opening the system screen that grants write-settings access for this package.
	 * The answer comes back in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsThenSet(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app only.
						intent.setData(Uri.parse("package:com.evnotro.kulbirjhinjer"));
						startActivityForResult(
								intent,
								REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(prompt, clickListener, cancelListener);
	}

	/**
	 * The request code carries only the sound type, so the track comes from pendingTrackIndex. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_ID_SET_RINGTONE:
			{
				// Only the first result is checked, since each request asks for one permission.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_ID_SET_NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ID_SET_ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and ringtones
	 * are refused on devices without telephony.
	 */
	private void setRingtone(int trackIndex, final int type)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not live, and
		// telephony for ringtones; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				boolean isValid = playlist.isValidIndex(trackIndex);
				if (isValid)
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLive())
					{
						// type is always one of the three RingtoneManager constants passed by
						// setTrackAsSound or onRequestPermissionsResult, so getRingtoneTypeName
						// does not throw here.
						String typeName = getRingtoneTypeName(type);

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneService = new Intent(
								this, SetRingtoneService.class);
						// The service gets the item, its folder and the RingtoneManager type.
						setRingtoneService.putExtra(
								"com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						setRingtoneService.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneService.putExtra(
								"com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The current index is set even when the service is missing. Playback starts only if the
	 * adapter has that row and the service exists. If the service is not bound yet, the UI refresh
	 * waits for the connection callback.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		// A null row from the adapter stops here, leaving only the playlist's current index
		// changed.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// Binding with the play intent lets the connection callback refresh the UI once the
			// service connects.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Restores dialog and refresh state first, because the playlist load below depends on whether
	 * track info is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio283393_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
			controlStub.setInflatedId(-1);
			if (controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Code for Support Library List
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relayout of itself when the items change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio283393.this);
		playlistView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1)
		{
			fallbackTitleRes = DeviceUtils.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys differ from the field names; onSaveInstanceState writes these same
			// keys.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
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
			refreshSpinning =
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_PARAM);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_PARAM);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_PARAM);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is consumed when the service connects or when
			// refreshPlaylistAdapter runs, whichever starts playback first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// While the manager is loading or expanding, the playlist is not started again here. Its
		// broadcast delivers the result.
		if (!Audio283393_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Automatic playlists are loaded from disk, others are built from the resources
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio283393_track_types, R.array.Audio283393_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to one day old
				loadPlaylist((!trackInfoShowing && !gettingTrackInfo)
						? 86400000L
						: 0L);
			}
			else
			{
				// Non-expandable lists are built here from the resource arrays with a fixed id,
				// the same id expandPlaylist gives its seed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio283393/playlist_769302_679314_283393";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
					R.array.Audio283393_track_files, R.array.Audio283393_track_titles,
					R.array.Audio283393_track_descriptions, R.array.Audio283393_track_types);
				trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				// Modes come from preferences, so a rebuilt list keeps the user's stored choices.
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation these flags were already restored from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283393_track_types, R.array.Audio283393_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283393_PlaylistManager.isExpanding(this))
			{
				startRefreshSpin();
			}
		}

		// Set music volume keys to control streaming music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display dpy = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (dpy != null)
		{
			displayRotationValue = dpy.getRotation();
		}

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies its own.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and forgotten, so nothing is pending once the screen is
		// destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Only the reference is dropped; unbinding already happened in onStop.
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is stored on every pause so refreshPlaylistAdapter can scroll back
		// after a return or recreation.
		savePlaybackPosition();
		
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playback state and current
	 * track. refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPos == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPos);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A primaryColor of -1 means no swatch color, so the control bar keeps its background.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int alternateColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		// The base onPostCreate passes -1 as alternateColor, so applyThemeColors then takes the
		// theme path.
		applyThemeColors(alternateColor);
	}

	/**
	 * -1 takes the active color from the toolbar theme. The inactive tint is derived from the
	 * active one and used for shuffle and repeat until updateModeButtons sets their modes.
	 */
	private void applyThemeColors(int requestedColor)
	{
		if (requestedColor == -1)
		{
			int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResID != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeResID));
			}
		}
		else
		{
			activeColor = requestedColor;
		}

		// inactiveColor starts equal to activeColor and keeps that value when the toolbar theme
		// attribute is missing.
		inactiveColor = activeColor;
		int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResID != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResID), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * An already expanded playlist is rebuilt; a saved one is reloaded if it is at most one day
	 * old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Lists built from resources need nothing here; only expandable ones are rebuilt or
		// reloaded.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio283393_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * The binding is guarded by both flags so a bind still in progress is not started twice.
	 * Receivers are registered once here and removed in onStop. refreshPlaybackUi shows the idle
	 * state until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the service that plays audio files
		if (!serviceBound && !serviceBinding)
		{
			// The flag is set before bindService so a second onStart before the connection arrives
			// does not bind again.
			serviceBinding = true;
			Intent playIntent = new Intent(
				"com.evnotro.kulbirjhinjer.audio.action.START", null, Audio283393.this, AudioService.class);
			playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// bindService returns false when the service cannot be bound, leaving cacheBound false
			// so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					audioServiceFilter);
			}
		}

		// Register for the broadcasts of the service that sets ringtones
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Register for the broadcasts of the service that saves and loads
		// playlists to and from disk
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					playlistManagerFilter);
			}
		}

		refreshPlaybackUi();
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

	/**
	 * The dialog's scroll offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Saved only while a fetch is pending; onCreate treats its presence as an open fetch and
		// loads the playlist with maximum age 0.
		if (pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Captured here and re-applied by onPrepareDialog after the dialog is
					// restored.
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_PARAM,
			refreshSpinning);
		state.putBoolean(NEED_REFRESH_ACTION_STATE_PARAM, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_PARAM,
			playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding it. It unbinds,
	 * unregisters, and clears cached views so they are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only expandable playlists are saved; lists built from resources are rebuilt in onCreate.
		if (playlistExpandable)
		{
			if (!Audio283393_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// stopRefreshSpin also clears refreshSpinning, so onCreateOptionsMenu will not restart the
		// spinner by itself.
		stopRefreshSpin();
	}

	/**
	 * Looks up the seek bar again on every call. Controls are enabled only while the service plays
	 * this playlist; otherwise everything resets to the idle state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The duration becomes the seek range, so progress values use the same unit as
					// getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown text only when none is set or the "no
					// track" placeholder is showing.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					// Sync the position and duration
					String timeString;

					// Position
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					// Duration
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts progressUpdater, which keeps reposting itself every second while
						// the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// Not playing
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Dragging seeks only for this playlist's playback, but the time label
						// always follows the thumb.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress()
	{
		// Unlike refreshPlaybackUi, it reuses a cached seek bar and looks it up only when none is
		// cached.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR".equals(action))
			{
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
	 * Broadcasts arrive for any playlist the service plays; those about other playlists are
	 * dropped before any UI change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine what happened and update the controls
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				// Ignore broadcasts about other playlists
				return;
			}
			if ("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.STATE");
				intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						// Preparing shows the pause button and a zero time before the service
						// reports any position.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// refreshPlaybackUi re-reads title, position and duration and restarts
						// progressUpdater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							// A real title is blanked on stop, while the no-track placeholder is
							// left as it is.
							String title = "";
							setTrackTitle(title);
						}
					}
					break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				// The list is redrawn for every state change so rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED".equals(action))
			{
				// Sync the position
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int progress = intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A new media title is available
				String title = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.NOW_PLAYING_TEXT");
				// An empty title shows the placeholder. While stopped, a real title is blanked
				// instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.evnotro.kulbirjhinjer.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
					"com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE");
				// A null error message leaves the title untouched.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, because it is saved in the instance state
	 * and restored in onCreate.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The view is cached after the first successful lookup.
	 */
	private void setCurrentTime(String str)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(str);
		}
	}

	private void setTotalTime(String str)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(str);
		}
	}

	/**
	 * BlinkController drives the toggling runnable declared above; stopBlinking ends it.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * This only acts when the time view exists, and it leaves the view visible.
	 */
	void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the menu is not built yet, only the request is recorded. onCreateOptionsMenu starts the
	 * spin once the refresh item exists.
	 */
	void startRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			// Expanding the action view shows the spinner, and refreshSpinning is cleared because
			// the request is now met.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Start it once the menu item exists
			refreshSpinning = true;
		}
	}

	/**
	 * Safe before the menu exists: only the flag is cleared then.
	 */
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Creates the adapter only once and later just swaps its playlist, then scrolls back to the
	 * row stored under "listIndex" by savePlaybackPosition. A pending auto-play or refresh starts
	 * only if the service is stopped, or is paused on a different playlist. The && binds tighter
	 * than ||, so the test reads stopped || (paused && !isSame).
	 */
	void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}
		if (playlistView.getAdapter() == null)
		{
			// The activity is passed as context, click listener and context-menu listener.
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio283393));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Nothing starts while the service is unbound; onServiceConnected then handles the same
		// auto-play and refresh requests.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Example: service paused on this same playlist, so isStopped is false and
				// isPaused && !isSame is false. The user's paused track is left alone and
				// autoPlayTrack is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play track and no refresh waiting, nothing is started.
				if (!refreshPending)
				{
					return;
				}
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrack(0);
				}
			}
			// Reached after a refresh attempt, or after an auto-play attempt; either way the
			// refresh request is consumed.
			refreshPending = false;
		}
	}

	// Hands the loaded playlist to the audio service, keeping the track and
	// state of the playlist it is currently playing
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens while the service is unbound or no list was loaded.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist onlinePlaylist = audioService.getPlaylist();
			if (onlinePlaylist != null)
			{
				// Playlist.reset() runs whenever the service holds a list, before the lists are
				// compared.
				Playlist.reset();
				// When isIdenticalTo reports the service's list as the playlist shown before
				// loading, the index copy is skipped and only the state below is applied.
				if (!onlinePlaylist.isIdenticalTo(playlist))
				{
					// A service list for another playlist is left alone, and the loaded list is
					// not handed to the service.
					if (!onlinePlaylist.matches(loadedPlaylist))
					{
						return;
					}
					// If the audio service has a
					// different track index, get it
					int latestTrackIndex = onlinePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the item is looked up in the loaded list,
					// first as an item and then by uri. The index stays -1 when neither matches.
					if (latestTrackIndex == -1 ||
						!AudioItem.isSameItem(onlinePlaylist.getItem(latestTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							latestTrackIndex = loadedPlaylist.indexOf(currentItem);
							// Example: the service plays url u at index 3 of its own list, and the
							// loaded list has another AudioItem object with url u at index 5;
							// indexOf(item) gives -1, so indexOf(u) gives 5.
							if (latestTrackIndex == -1)
							{
								latestTrackIndex = loadedPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							latestTrackIndex = -1;
						}
					}

					// Copy the latest track index from the
					// playlist that is being played to the
					// new loaded one
					if (loadedPlaylist.isValidIndex(latestTrackIndex))
					{
						loadedPlaylist.setCurrentIndex(latestTrackIndex);
					}
				}

				// Always copy the latest playback state to
				// the loaded playlist
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, so an idle service receives the
			// loaded list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies results from the playlist manager service. wasPlayingLastPlaylist is decided before
	 * playlist is replaced. It is false when the service is unbound or holds another playlist, and
	 * true when the service has no playlist yet.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine what happened and update the list
			String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean wasPlayingLastPlaylist = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist))
				{
					wasPlayingLastPlaylist = false;
				}
				// Shuffle and repeat modes come from preferences, not from the file, so user
				// choices made since the save are kept.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio283393_PlaylistManager.getLoadedPlaylist();
				// The manager hands the result over through its static slot, read once the
				// broadcast arrives.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeButtons();

					// The loaded list is saved again at once, so the copy on disk carries the
					// synced index and modes.
					savePlaylist();

					// audioService is non-null here, since wasPlayingLastPlaylist is false
					// whenever the service is unbound.
					if (wasPlayingLastPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist was missing or too old, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingLastPlaylist = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist))
				{
					wasPlayingLastPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio283393_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeButtons();

					if (wasPlayingLastPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no playlist was loaded.
				stopRefreshSpin();
			}
			else if ("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant. Only
					// an expansion error needs the spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						// Load and save errors change nothing on this screen.
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, origin, modes and owner, then asks
	 * it to fill that list from the resource arrays. The result arrives as a PLAYLIST_EXPANDED
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio283393_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio283393/playlist_769302_679314_283393";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// The seed must be in the static slot before startService, because the manager reads it
		// from there.
		Audio283393_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio283393_track_files);
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio283393_track_titles);
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio283393_track_descriptions);
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio283393_track_types);
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		expandIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpin();
	}

	/**
	 * Asks the manager to read PLAYLIST_FILENAME; the answer is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. The age limit is passed on as
	 * given, for example 86400000 for one day.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.LOAD", null, this,
			Audio283393_PlaylistManager.class);
		loadIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The playlist is passed to the manager through its static slot, so it must be set before the
	 * service is started.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.SAVE", null, this,
			Audio283393_PlaylistManager.class);
		saveIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		Audio283393_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Each entry's item id is the track index and its group id is the action. The ringtone entry
	 * appears only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_ID_TRACK_INFO, trackIndex, 0,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					// A valid index whose item is null still gets the sound and share entries, but
					// no track-info entry.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony())
				{
					menu.add(CONTEXT_MENU_ID_SET_RINGTONE, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					menu.add(CONTEXT_MENU_ID_SET_NOTIFICATION, trackIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(CONTEXT_MENU_ID_SET_ALARM, trackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(CONTEXT_MENU_ID_SHARE, trackIndex, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Brings the cache state of every track in line with the files on disk
	// and the current playback
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The playlist and service fields are read from the background thread; each step works
			// on the cache service's records by url.
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null)
			{
				// Storage and network are sampled once per run, not per track.
				boolean storageAvailable = NetworkState.isStorageReadable();
				boolean networkAvailable = NetworkState.isConnected();
				if (audioService != null)
				{
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					// When another list is playing, the comparison item is AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A track marked downloaded whose file is gone, or whose
									// storage is unavailable, loses its downloaded flag.
									if (!(storageAvailable && cachedFileExists(uri)))
									{
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									if (storageAvailable && cachedFileExists(uri))
									{
										audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								// Queued downloads restart only with a network and only for remote
								// tracks that are not live.
								if (networkAvailable && status == CacheItem.CacheItemStatus.QUEUED)
								{
									if (track.isRemote() && !track.type.isLive())
									{
										audioCacheService.downloadFile(track.url);
									}
								}
								else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
									&& (!isPlaying || !isCurrent))
								{
									// A record still marked playing or streaming is set to STOPPED
									// once its track is not the service's current item on this
									// list.
									audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the service. A current track that
							// is neither playing nor paused keeps its status.
							if (isPlaying && isCurrent)
							{
								CacheItem.CacheItemStatus playStatus;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										playStatus = CacheItem.CacheItemStatus.STREAMING;
									}
									else
									{
										playStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									playStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								audioCacheService.setItemStatus(uri, playStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the disk check runs and playback statuses
					// are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && cachedFileExists(uri))
									{
										continue;
									}
									audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && cachedFileExists(uri))
									{
										audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground is unboxed below, so doInBackground must never
			// return null.
			Boolean changed = (Boolean) result;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
