/*
 * Shows a fixed list of audio tracks with player controls, and keeps that list, the seek bar and
 * the play/pause state in step with a bound playback service and a bound cache service. The
 * playlist is either built at once from resource arrays, or loaded or expanded by the playlist
 * manager service, whose broadcasts swap in a new Playlist and hand it to the playback service.
 * Binding, receiver registration and teardown happen in onStart and onStop, so every service call
 * checks for a null service or an unbound state. Per-track actions (play, pause, reset progress,
 * download, share, set as ringtone, notification or alarm sound, track info) arrive through the
 * list adapter's context menu and run through the permission and dialog flows further down.
 * Shuffle and repeat choices are stored in shared preferences, which win over whatever mode a
 * newly loaded playlist carries.
 */
package com.evnotro.kulbirjhinjer;

import android.Manifest;
import android.app.Activity;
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
 * Registers itself as the click listener for the control buttons and as the adapter's item-click
 * and context-menu listener, so the adapter built in refreshList reports row taps and long presses
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Audio283364 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	/**
	 * These four flags decide which per-track entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting, so clearing one both hides the entry
	 * and blocks its action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the toolbar share item and forces it to show as an
     * action; when false, the item is removed from the menu.
     */
    private boolean shareInMenu = true;

	/**
	 * Shared with the adapter callbacks and with CacheSyncTask, which reads it from onPostExecute
	 * to redraw rows after the cache state changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	/**
	 * Both colours hold this default only until applyTheme runs at the end of onCreate and again
	 * from onToolbarSwatchReady; accentColor marks active controls and tintColor inactive ones.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * -1 means not yet resolved; onCreate fills it from DeviceUtils.getAppNameResId, and the share
	 * actions pass it to DeviceUtils.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * pendingRequest holds one of the EXTERNAL_STORAGE_PERMISSION_* codes and pendingSoundType
	 * holds a track index while a permission dialog or the system settings screen is open; -1 in
	 * either means nothing is pending, and every exit path of those flows resets both to -1.
	 */
	private int pendingRequest = -1;
	private int pendingSoundType = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * Whichever of onServiceConnected or refreshList runs with the service available first plays
	 * it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView titleView;
    
	/**
	 * Mirrors the text last given to setTrackTitle; several branches compare it with the no_track
	 * string to decide whether a title may be overwritten or cleared, and it is saved and restored
	 * across recreation.
	 */
	private String statusText;

    /**
     * The trackInfo* fields feed the track info dialog in onPrepareDialog; they are saved in
     * onSaveInstanceState so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is running or about to run; it is parcelled into the saved state,
     * and its presence after restore makes onCreate ask the playlist manager for a playlist at max
     * age zero.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Compared against a track url in hasDifferentHtml; a live stream whose url equals this value
     * skips the remote lookup. It is volatile because it can be read off the main thread.
     */
    volatile String lastBadHtml;

	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives;
	 * checking both in onStart prevents a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean cacheBound;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Playlist playlist;

	/**
	 * Current phase of the paused-time blink; the blinker runnable flips it on every call.
	 */
	private boolean blinkVisible = false;
	private Toast statusToast = null;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * background task callbacks touch views on the main thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * refreshAnimating records that the refresh spinner was requested while refreshItem did not
	 * exist yet; onCreateOptionsMenu starts the animation once the menu item has been found.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;

	/**
	 * playlistExpandable is true when the track resources need the playlist manager to expand
	 * them; needsRefresh decides whether the refresh menu item is kept; autoPlayPending asks for
	 * track 0 to start once the service and list are both ready.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
    private boolean autoPlayPending;

	/**
	 * Display rotation captured in onCreate; -1 until then, or if no display is returned.
	 */
	private int rotation = -1;

	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
    boolean showingTrackInfo;
    private View trackInfoView;

	/**
	 * Started from the cache connection and cancelled in onStop; only one instance is kept in this
	 * field.
	 */
	private CacheSyncTask cacheTask;

	private LocalBroadcastManager broadcastManager;
	private CacheBinding cacheBinding;

	/**
	 * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism: METADATA_DLG is
	 * the progress dialog shown while track info loads, TRACK_INFO_DLG the dialog with the result.
	 */
	static final int TRACK_INFO_DLG = 2;
	static final int METADATA_DLG = 3;

	/**
	 * Used as context menu group ids: onCreateItemContextMenu adds each entry with one of these as
	 * its group and the track index as its item id, and onContextItemSelected switches on the
	 * group to choose the action.
	 */
	private static final int POPUP_INFO = 6;
	private static final int POPUP_RINGTONE = 1;
	private static final int POPUP_NOTIFICATION = 2;
	private static final int POPUP_ALARM = 3;
	private static final int POPUP_SHARE = 4;
	private static final int POPUP_STREAM = 14;
	private static final int POPUP_ONLINE_PLAY = 15;
	private static final int POPUP_DOWNLOAD_PLAY = 11;
	private static final int POPUP_DOWNLOAD_ONLY = 12;
	private static final int POPUP_RESET = 18;
	private static final int POPUP_REMOVE = 19;
	private static final int POPUP_CANCEL = 13;
	private static final int POPUP_PAUSE = 16;
	private static final int POPUP_STOP = 17;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; the list scroll
	 * position and player state go to getPreferences, a separate per-activity file.
	 */
	private static final String PREFS_NAME = "com.evnotro.kulbirjhinjer.AudioActivity";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * The cache connection switches the cache service to CACHE_FILE and then merges OLD_CACHE_FILE
	 * into it, so entries kept under the older per-activity file are folded into the shared one.
	 */
	private static final String PLAYLIST_FILE = "Audio283364_playlist.json";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String OLD_CACHE_FILE = "Audio283364_cache.dat";

	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the max age passed to loadPlaylist in the
	 * normal case.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Local broadcast actions from the playback service; onStart registers AudioServiceReceiver
	 * for all five of them.
	 */
	private static final String STATE_CHANGED = "com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED";
	private static final String PLAYBACK_ERROR = "com.evnotro.kulbirjhinjer.broadcast.ERROR";

	private static final String START_PLAYBACK = "com.evnotro.kulbirjhinjer.audio.action.START";
	private static final String PLAY_AUDIO = "com.evnotro.kulbirjhinjer.audio.action.PLAY";

	private static final String EXTRA_STATE = "com.evnotro.kulbirjhinjer.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.evnotro.kulbirjhinjer.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.evnotro.kulbirjhinjer.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.evnotro.kulbirjhinjer.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.evnotro.kulbirjhinjer.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.evnotro.kulbirjhinjer.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.evnotro.kulbirjhinjer.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evnotro.kulbirjhinjer.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.evnotro.kulbirjhinjer.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.evnotro.kulbirjhinjer.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT";

	/**
	 * Actions for starting the cache service by intent when it is not bound; the track url travels
	 * in EXTRA_FROM_URI.
	 */
	private static final String CACHE_DOWNLOAD_FILE = "com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD";
	private static final String CACHE_DELETE_FILE = "com.evnotro.kulbirjhinjer.AudioCache.action.DELETE";

	/**
	 * Actions sent to the playlist manager service, whose replies arrive as the PLAYLIST_*
	 * broadcasts below, with the outcome in PM_STATUS on error.
	 */
	private static final String LOAD_PLAYLIST = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_LOADED = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.broadcast.ERROR";

	private static final String PM_FILENAME = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME";
	private static final String PM_MAX_AGE_MILLISECS = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PM_FILES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID";
	private static final String PM_TITLES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PM_DESCRIPTIONS_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PM_TRACK_TYPES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PM_SAVE_AFTER_EXPANDING = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PM_STATUS = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from SetRingtoneService and the extras this activity puts on the intent it sends
     * to that service.
     */
    private static final String RINGTONE_SET = "com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR";
    private static final String RINGTONE_AUDIO_ITEM = "com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Each code names the sound being set; it doubles as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound to set once storage access is granted.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

    // Sound types handed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult continues the pending
	 * sound request only when the result carries this code.
	 */
	private static final int REQUEST_SYSTEM_PERMISSION = 50;

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio283364_activity_title);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Lower-casing "Audio" gives "audio", so this always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Turns playback service broadcasts into UI changes; it ignores every broadcast while the
	 * service is playing some other playlist, so another list's state never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		public AudioServiceReceiver()
        {
		}

		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();

			// isPlayingThisPlaylist is false when the service or the playlist is null, so
			// broadcasts that arrive before binding completes are dropped too.
			if (!isPlayingThisPlaylist())
            {
				return;
			}

			if (STATE_CHANGED.equals(action))
            {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// Enum valueOf throws on a null or unknown name, so the service must always send
				// EXTRA_STATE as a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(state))
                {
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A paused player keeps the pause button hidden and starts blinking the
				// current-time label through the blinker.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
                    {
						blinker.start();
					}
					break;
				// A new track is being prepared: its title comes from the service, the seek bar
				// and time restart at zero, and any paused blink stops.
				case Preparing:
					if (audioService != null)
                    {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
                    {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so a stop broadcast handled after a restart has
					// to find the view again before resetting it.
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
					stopBlinking();
                    // The title is blanked on stop unless it already shows the no_track text, so
                    // that placeholder is never replaced by an empty string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
				default:
					break;
				}

				// Rows are redrawn on every state change so the adapter can mark which row is
				// playing or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (POSITION_CHANGED.equals(action))
            {
				if (seekBar != null)
				{
					// The position is used both as the seek bar progress and as the formatted
					// time, so the seek bar's max is in the same unit, set from getDuration in
					// refreshPlayerUi.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows the no_track placeholder; a non-empty text is
				// blanked instead when the service is stopped and the title is not already the
				// placeholder, so a late broadcast does not bring back a stopped track's name.
				if (text == null || text.length() == 0)
                {
					text = getString(R.string.no_track);
				}
				else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
				setTrackTitle(text);
			}
			else if (TRACK_CHANGED.equals(action))
            {
				;
			}
			else if (PLAYBACK_ERROR.equals(action))
            {
				// Only a non-null message replaces the title; an error broadcast without a message
				// leaves the title as it was.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null)
                {
					setTrackTitle(message);
				}
			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		public AudioCacheServiceReceiver()
        {
		}

		@Override
		public void onReceive(Context context, Intent intent)
        {
		}

	}

	/**
	 * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR; both branches take no action, so
	 * the result of SetRingtoneService is not shown here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		public SetRingtoneReceiver()
        {
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();

			if (RINGTONE_SET.equals(action))
            {
				;
			}
			else if (RINGTONE_ERROR.equals(action))
            {
				;
			}	
		}

	}

	/**
	 * Takes the playlist manager's results: a loaded or expanded list replaces the playlist field
	 * and is passed on to the service, a missing saved list starts an expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		public PlaylistManagerReceiver()
        {
		}

		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();

			if (PLAYLIST_LOADED.equals(action))
            {
				// Worked out before the playlist field is replaced: false with no service, true
				// when the service has no playlist yet, otherwise whether the service's list
				// matches the old list. Only then does the new list go to the service below.
				boolean isPlaying = (audioService == null) ? false :
                                    audioService.getPlaylist() == null ? true :
                                    audioService.getPlaylist().matches(playlist);
                // The modes come from preferences and are written onto the new list, so a loaded
                // list never overrides the shuffle and repeat choice the user made.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio283364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current index and player state onto the
                    // new list before the adapter shows it, so the playing row stays marked after
                    // a reload.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, which also sets it as
                    // the manager's current playlist.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // After a reload the seek bar has been refreshed, but a paused player would
                    // not blink again without this restart.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
			}
			else if (PLAYLIST_NOT_LOADED.equals(action))
            {
				// No saved list could be used, so the list is expanded from the resource arrays
				// instead; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action))
            {
				// Same replacement as for PLAYLIST_LOADED, but without savePlaylist here, because
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// spinner is stopped whether or not a list came back.
				boolean isPlaying = (audioService == null) ? false :
                                    audioService.getPlaylist() == null ? true :
                                    audioService.getPlaylist().matches(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio283364_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying)
                    {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
            else if (PLAYLIST_SAVED.equals(action))
            {
                ;
            }
			else if (PLAYLIST_ERROR.equals(action))
            {
				// A missing status is ignored; only ERROR_EXPANDING changes the UI, by stopping
				// the spinner that expandPlaylist started.
				String statusName = intent.getStringExtra(PM_STATUS);
				if (statusName != null)
                {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
                    {
					case ERROR_SAVING:
                        break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
                }
			}

		}

	}

	/**
	 * Once bound, reconciles the activity's list with the service's, refreshes the player UI and
	 * then plays any pending auto-play track, in that order so playTrack sees the reconciled list.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder)service;
			// The binder hands over the service through serviceReference; get() can return null,
			// which is why the rest of this method checks audioService again.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null)
            {
				if (isPlayingThisPlaylist())
                {
					if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
						if (blinker != null)
                        {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
            {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one gets this activity's list; a service
				// already playing a matching list keeps its own instance, and the activity and
				// adapter adopt it so both share one current index and player state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
                {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
				}

				// An explicit track wins over the generic pending request; both flags are cleared
				// so the request runs once.
				if (autoPlayTrack >= 0)
                {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
                    autoPlayPending = false;
				}
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}

			// Run even when no playlist or service exists, so the icons always show the stored
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
        {
			serviceBound = false;
		}

	};

	/**
	 * Once the cache service is bound it is pointed at the shared cache file, the older file is
	 * merged in, and a CacheSyncTask brings the cache entries in line with the files on storage.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {

		public void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache(CACHE_FILE);
			audioCacheService.mergeAndDeleteCache(OLD_CACHE_FILE);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio283364.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName className)
        {
			cacheBound = false;
			// cacheBound is cleared here as well as in onStop, so the next onStart binds again
			// after the service went away.
			cacheBinding = null;
		}

	};

	// Toggles the current time display while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
    {

		// Called repeatedly by the blink controller; each call shows or hides the current-time
		// label and flips blinkVisible, so two calls make one blink.
		public void run()
        {
			if (currentTimeView != null)
            {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Updates seek bar and time once a second while the service plays; it reposts itself through
	 * seekBar only when isPlaying is true, so pausing or stopping ends the loop after one more
	 * tick.
	 */
	private Runnable progressTicker = new Runnable()
    {
		public void run()
        {
			if (audioService == null)
            {
				return;
			}
			if (seekBar != null)
            {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the seek bar still receives it but
				// the time label reads 0:00.
				if (position != -1)
                {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
                else
                {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
                {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}

	};

	protected boolean isParentReachable()
    {
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    protected boolean isDetailActivity()
    {
        return false;
    }

	protected void onPause()
    {
		super.onPause();

		// Saves scroll position, current track and player state each time the activity leaves the
		// foreground, so refreshList can scroll back on return.
		savePlaybackState();

		retainingConfig = false;
	}

	protected void onRestart()
    {
		super.onRestart();

		// Only a list that needs expanding is re-checked: a manager status of EXPANDED starts a
		// new expansion, SAVED asks for the saved file with a one-day max age, and any other
		// status changes nothing.
		if (playlistExpandable)
        {
            AdHelper.refresh();
			PlaylistStatus status = Audio283364_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
            {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
            {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
    {
		// Set when a metadata lookup was running at the time the state was saved; it makes the
		// playlist load below use a max age of zero.
		boolean trackInfoAvailable = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio283364_activity_title);

        // Inflates the music controls into the stub, hiding it if nothing was inflated; -1 as the
        // inflated id keeps the id the layout itself gives.
        ViewStub lowerView = (ViewStub)findViewById(R.id.music_controls);
        if (lowerView != null)
        {
            lowerView.setLayoutResource(R.layout.music_controls);
            lowerView.setInflatedId(-1);
            View createdView = lowerView.inflate();
            if (createdView == null)
            {
                lowerView.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are cached because updatePlayPauseButtons swaps their
        // visibility often; the other buttons only need their listener.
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
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

		// Used without a null check, so the layout set by setContentView must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            // themeColor is a plain field, not saved state, so it is always -1 at this point in a
            // new instance.
            themeColor = DeviceUtils.getAppNameResId(this);
        }

		if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote; the keys here must stay identical to the
            // ones used there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoAvailable = true;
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
				// setTrackTitle may not find the title view before the controls are inflated, but
				// the text is kept in statusText either way.
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
        {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;

		// When the manager is idle, an expandable list is requested from the manager and arrives
		// later by broadcast, while a plain list is built at once from the resource arrays; while
		// the manager is busy its broadcast is simply awaited.
		if (Audio283364_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283364_track_types, R.array.Audio283364_track_files);
			if (playlistExpandable)
            {
				needsRefresh = true;
                long age;
                // A max age of zero is passed when the track info dialog is showing or a lookup
                // was running, otherwise one day; the manager service reads it as
                // PM_MAX_AGE_MILLISECS.
                if (showingTrackInfo || trackInfoAvailable)
                {
                    age = 0L;
                }
                else
                {
                    age = ONE_DAY_MILLIS;
                }
				loadPlaylist(age);
			}
            else
            {
				// The id and owner name must match those used in expandPlaylist, so lists built
				// both ways are treated as the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio283364/playlist_769302_679314_283364";
				expander = expander.fromResources(this, R.array.Audio283364_track_files,
								R.array.Audio283364_track_titles,
								R.array.Audio283364_track_descriptions,
								R.array.Audio283364_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
        {
			// On a fresh start the flags have not been restored, so they are worked out again;
			// after recreation the saved values are kept.
			if (savedInstanceState == null)
            {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio283364_track_types, R.array.Audio283364_track_files);
			}
            // A running expansion after recreation gets its spinner back; only the EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Audio283364_PlaylistManager.isExpanding(this))
            {
			    startRefreshAnimation();
            }
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the accent colour from the toolbar theme, since the toolbar
        // colours are not known yet.
        applyTheme(-1);
	}

	public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	protected void onStart()
    {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first connection is still pending; the bind
		// intent carries the START_PLAYBACK action.
		if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
			Intent bindIntent = new Intent(START_PLAYBACK, null, this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
        {
			// cacheBound stores bindService's return, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered on every start and unregistered and set to null in
		// onStop, so each is registered once at a time.
		if (audioReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
			intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(POSITION_CHANGED);
			intentFilter.addAction(TRACK_CHANGED);
			intentFilter.addAction(PLAYBACK_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
            {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
			intentFilter.addAction(RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
            {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
			intentFilter.addAction(PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
            {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before either binding may have completed, so it usually shows the not-playing state
		// until onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	protected void onStop()
    {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// so a running job is not overwritten.
		if (playlistExpandable)
        {
			if (!Audio283364_PlaylistManager.isSavingOrExpanding(this))
            {
				savePlaylist();
			}
		}

		// Cancelling the sync task before unbinding stops further loop steps, since the loop
		// checks isCancelled between items.
		if (cacheTask != null)
        {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only binding was pending, so a connection requested in onStart never
		// outlives onStop.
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

		// Clearing these makes the next refresh look the views up again instead of using
		// references from the stopped state.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	public void onBackPressed()
    {
		super.onBackPressed();
	}

	protected void onDestroy()
    {
        // A running metadata task is cancelled so it does not deliver a result to this destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

		super.onDestroy();
	}

	protected void onResume()
    {
		super.onResume();
	}

    protected void onUserLeaveHint()
    {
    }

	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; its presence after restore sets trackInfoAvailable
        // in onCreate.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public Object onRetainCustomNonConfigurationInstance()
    {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Keeps the share action visible in the toolbar with its own icon, or removes it when
        // shareInMenu is false.
        if (shareInMenu)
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

		// The refresh item exists only for lists that need expanding; a spinner requested before
		// the menu existed is started now that the item is available.
		if (needsRefresh)
        {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
            {
				startRefreshAnimation();
			}
		}
        else
        {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem)
    {
		// Cases that leave selected false fall through to the superclass below, which may still
		// claim the item.
		boolean selected = true;

		switch (menuItem.getItemId())
        {
		// This menu item always shows the no_current_track toast.
		case R.id.goto_current_track:
			selected = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			selected = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			selected = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items only apply and count as handled when a playlist exists; otherwise
			// the superclass gets the item.
			selected = false;
			if (playlist != null)
            {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_single:
			selected = false;
			if (playlist != null)
            {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_all:
			selected = false;
			if (playlist != null)
            {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				selected = true;
			}
			break;
        case R.id.share:
            selected = true;
            {
                String shareText = "";
                String playingTitle;
                Intent shareIntent;

                // Share text is built from the service's current track, with its link appended,
                // when the service has one; otherwise from the list's current item through
                // buildTrackLabel; failing both, a "listening to" line with the app name is used.
                if (audioService != null && audioService.hasTrack())
                {
                    playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                        !playingTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, playingTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0)
                {
                    String deviceName = DeviceUtils.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, deviceName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
            }
            break;
		case R.id.stop:
			selected = true;
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
			break;
		case R.id.refresh:
			selected = true;
			// The scroll position and player state are saved before the list is rebuilt, so
			// refreshList can scroll back afterwards.
			savePlaybackState();
			expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
			break;
		default:
			selected = false;
			break;
		}
		if (!selected)
        {
			if (super.onOptionsItemSelected(menuItem))
            {
				selected = true;
			}
		}
		return selected;
	}		

	public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem item;
		SubMenu subMenu;

		// Ticks the submenu item that matches the stored mode each time the menu is shown, so the
		// radio state follows changes made with the indicator buttons.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
        {
			subMenu = item.getSubMenu();
			if (subMenu != null)
            {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
                {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
        {
			subMenu = item.getSubMenu();
			if (subMenu != null)
            {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
                {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null)
                {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    protected void onToolbarSwatchReady(int barColor, int textColor)
    {
        // -1 means no bar colour was found; the music controls are only recoloured with a real
        // colour, but the theme is applied either way.
        if (barColor != -1)
        {
            toolbarColor = barColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Continues the sound request begun in setSoundWithPermission; pendingSoundType holds the
     * track index. An empty grantResults, which Android gives when the request was interrupted, is
     * treated as a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int permissionResult;

        switch (requestCode)
        {
        case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            if (grantResults.length > 0)
            {
                permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
                }
            }
            break;
        case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0)
            {
                permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
                }
            }
            break;
        case EXTERNAL_STORAGE_PERMISSION_ALARM:
            if (grantResults.length > 0)
            {
                permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, SOUND_TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot replay an
        // old selection.
        pendingRequest = -1;
        pendingSoundType = -1;
    }

	/**
	 * Hands list p to the playback service, carrying over the current index and player state. With
	 * no service or no p it does nothing; with a service list that is neither identical to the
	 * playlist field nor matching p it returns and leaves the service untouched; with no service
	 * list, p is handed over as is.
	 */
	private void syncPlaylist(Playlist p)
    {
		Playlist outerPlaylist;
		AudioItem item;
		int playListIndex;

		if (audioService == null || p == null)
        {
			return;
		}
		outerPlaylist = audioService.getPlaylist();
		if (outerPlaylist != null)
        {
            Playlist.reset();
            if (outerPlaylist.isIdenticalTo(playlist) == false)
            {
                if (outerPlaylist.matches(p))
                {
                    // The service list's own index is trusted only when its item is the one the
                    // service is playing; otherwise the service's current item is searched in p,
                    // first as an item and then by url.
                    playListIndex = outerPlaylist.getCurrentIndex();
                    if (playListIndex == -1 || !AudioItem.isSameItem(outerPlaylist.getItem(playListIndex), audioService.getCurrentItem()))
                    {
                        item = audioService.getCurrentItem();
                        // Example: the service is playing the track that now sits at position 5 of
                        // p; indexOf finds 5 and p's current index becomes 5. If neither search
                        // finds it, the index stays -1 and p keeps its own current index.
                        playListIndex = (item == null) ? -1 : p.indexOf(item);
                        if (playListIndex == -1 && item != null)
                        {
                            playListIndex = p.indexOf(item.url);
                        }
                    }
                    if (p.isValidIndex(playListIndex))
                    {
                        p.setCurrentIndex(playListIndex);
                    }
                }
                else
                {
                    return;
                }
            }
            // p takes the service's state, so the adapter shows the right playing or paused mark
            // before the list is handed over.
            p.playerState = audioService.getState();
        }
		audioService.setPlaylist(p);
		audioService.startIndex = 0;
	}


	public void onClick(View view)
    {
		if (view != null)
        {
			int id = view.getId();

            // Play hands the activity's list to the service and starts the play action at the
            // list's current index, or 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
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
				// While the service plays this list the service changes track; otherwise only the
				// list's current index moves and rows are redrawn, with no playback started.
				if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
				}
                else if (playlist != null)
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
            else if (id == R.id.next)
            {
				if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
				}
                else if (playlist != null)
                {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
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
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Tapping the shuffle indicator toggles between the two modes and shows a toast
                // naming the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			}
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Tapping the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast at each step.
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
			}
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem)
    {
		boolean selected = false;

		// The item id carries the track index set in onCreateItemContextMenu and the group id the
		// action; an id of -1 is left to the superclass.
		int index = menuItem.getItemId();
		if (index != -1)
        {
			int groupId = menuItem.getGroupId();
			switch (groupId)
            {
            case POPUP_ONLINE_PLAY:
            case POPUP_STREAM:
				selected = true;
				playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
			case POPUP_PAUSE:
				selected = true;
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track; otherwise the click is used up without effect.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
				break;
			case POPUP_STOP:
				selected = true;
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
				break;
			// Resetting the current track also seeks the player to 0; for any other track only the
			// cached progress is zeroed, which needs the bound cache service. Rows are redrawn
			// only when something was reset.
			case POPUP_RESET:
				selected = true;
                if (audioService != null && playlist != null)
                {
                    boolean reset;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        reset = true;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        }
                    }
                    else
                    {
                        reset = false;

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                            reset = true;
                        }
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			case POPUP_RINGTONE:
				selected = true;
				// On Android M and later, write-settings access is asked for first through the
				// system screen; the storage permission check in setSoundWithPermission follows
				// when it returns.
				if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                    }
				}
				break;
			case POPUP_NOTIFICATION:
				selected = true;
				if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                    }
				}
				break;
			case POPUP_ALARM:
				selected = true;
				if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                    }
				}
				break;
			case POPUP_SHARE:
				selected = true;
				// Shares the selected row, not the playing track; buildTrackLabel supplies title,
				// details and link.
				if (shareEnabled)
                {
                    int errorStrId;
					Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0)
                            {
                                String deviceName = DeviceUtils.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to, deviceName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            errorStrId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        errorStrId = R.string.error_no_playlist;
                        Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                    }

					if (shareIntent != null)
                    {
						startActivity(shareIntent);
					}
				}
				break;
			case POPUP_DOWNLOAD_ONLY:
				selected = true;
				// Only remote, non-live items are downloaded; a bound cache service is called
				// directly, otherwise it is started with an intent carrying the url and auto-play
				// false.
				if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_FILE, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
				}
				break;
			case POPUP_DOWNLOAD_PLAY:
				selected = true;
				if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // Builds a PendingIntent to PLAY_AUDIO with the track index, playlist id,
                        // title and a nested PendingIntent that loads the saved playlist file,
                        // then hands it to the cache service with the download request.
                        int autoPlayIntentId = IdGenerator.next();
                        Playlist autoPlayPlaylist = playlist;
                        String autoPlayName = audioItem.title;

                        Intent autoPlayIntent = new Intent(PLAY_AUDIO, null, this, AudioService.class);
                        autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (autoPlayPlaylist != null)
                        {
                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_ID, autoPlayPlaylist.id);
                        }
                        autoPlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio283364_PlaylistManager.getPackagePrefix());
                        if (autoPlayName != null && autoPlayName.isEmpty() == false)
                        {
                            autoPlayIntent.putExtra(EXTRA_TITLE, autoPlayName);
                        }
                        Intent playlistIntent = Audio283364_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, Android otherwise returns an existing matching PendingIntent
                        // with its old extras, which would carry another track's index.
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        autoPlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayIntentId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_FILE, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            int errorStrId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
			case POPUP_REMOVE:
				selected = true;
				if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent removeIntent = new Intent(CACHE_DELETE_FILE, null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(removeIntent);
                        }
                    }
				}
				break;
			// Cancelling a download works only through the bound service; with the cache service
			// unbound this choice does nothing.
			case POPUP_CANCEL:
				selected = true;
				if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case POPUP_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The item is stored for onPrepareDialog, which starts the metadata lookup
                        // when the progress dialog is shown.
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(METADATA_DLG);
                    }
                }
                selected = true;
                break;
			default:
				selected = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else
        {
			selected = super.onContextItemSelected(menuItem);
		}
		return selected;
	}

	void refreshList()
    {
		if (recyclerView == null)
        {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist.
		if (recyclerView.getAdapter() == null)
        {
			recyclerView.setAdapter(new AudioListAdapter(this,
									this,
									this,
									playlist,
									R.layout.audio_list_row_audio283364));
		}
        else
        {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
            {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by savePlaybackState, or to the top when nothing is saved.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
        {
			int position = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
            {
				layoutManager.scrollToPosition(position);
			}
        }

		if (playlist != null && audioService != null)
        {
            boolean play = false;

            // Example: with the service paused on another list, playIt is false and the requested
            // track starts; paused on this same list, or playing anything, the request is dropped
            // and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean playIt = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or while it is paused on a
                // different list; otherwise the request is dropped.
                if (audioService.isStopped())
                {
                    play = true;
                }
                else if (audioService.isPaused() && playIt == false)
                {
                    play = true;
                }
                if (play)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending == false)
            {
                return;
            }
            else
            {
                // Same rule as above, but for the generic pending request, which starts from track
                // 0.
                boolean playIt = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    play = true;
                }
                else if (audioService.isPaused() && playIt == false)
                {
                    play = true;
                }
                if (play)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
		}
	}

	/**
	 * Sets the list's current index first, then looks the item up through the adapter; with no
	 * adapter or no item it returns, leaving only the index changed.
	 */
	private void playTrack(int index)
    {
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        item = (adapter == null) ? null : (AudioItem)adapter.getItem(index);
        if (item == null)
        {
            return;
        }

        // The list goes to the service before the play intent, so the index in EXTRA_TRACK_INDEX
        // refers to this list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            // Clearing titleView makes refreshPlayerUi find the view again and overwrite the title
            // with the service's now-playing text.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

	private void setAsSound(int index, int type)
    {
        AudioItem audioItem;
        int errorStrId;

        // Checks in order: external storage mounted, playlist present, valid index, item not a
        // live stream, and for ringtones a phone radio; only then is SetRingtoneService started
        // with the item, folder and sound type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted)
        {
            if (playlist != null)
            {
                audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        errorStrId = R.string.unable_to_set_live_stream;
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(errorStrId, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == SOUND_TYPE_RINGTONE))
                    {
                        errorStrId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(RINGTONE_AUDIO_ITEM, audioItem);
                        setRingtoneIntent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                        setRingtoneIntent.putExtra(RINGTONE_TYPE, type);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    errorStrId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                errorStrId = R.string.error_no_playlist;
                Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
            }
		}
		else
        {
            errorStrId = R.string.unable_to_set_no_external_storage;
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(errorStrId, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the manager's expansion from the resource arrays and asks it to save the result to
	 * PLAYLIST_FILE; the spinner started here runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
    {
		Intent serviceIntent = new Intent(EXPAND_PLAYLIST, null,
                                          getApplicationContext(), Audio283364_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio283364/playlist_769302_679314_283364";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        // The manager's current playlist is first set to a list built with the same id, owner and
        // modes but without the resource arrays, which travel separately as resource ids in the
        // intent.
        Audio283364_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra(PM_FILES_RES_ID, R.array.Audio283364_track_files);
		serviceIntent.putExtra(PM_TITLES_RES_ID, R.array.Audio283364_track_titles);
		serviceIntent.putExtra(PM_DESCRIPTIONS_RES_ID, R.array.Audio283364_track_descriptions);
		serviceIntent.putExtra(PM_TRACK_TYPES_RES_ID, R.array.Audio283364_track_types);
		serviceIntent.putExtra(PM_FILENAME, PLAYLIST_FILE);
		serviceIntent.putExtra(PM_SAVE_AFTER_EXPANDING, true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMilliSecs)
    {
		// The manager reads PLAYLIST_FILE within the given max age and replies with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent(LOAD_PLAYLIST, null, this, Audio283364_PlaylistManager.class);
		serviceIntent.putExtra(PM_FILENAME, PLAYLIST_FILE);
		serviceIntent.putExtra(PM_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		startService(serviceIntent);
	}

	private void savePlaylist()
    {
		Intent serviceIntent = new Intent(SAVE_PLAYLIST, null, this, Audio283364_PlaylistManager.class);
		serviceIntent.putExtra(PM_FILENAME, PLAYLIST_FILE);
        // The list is set as the manager's current playlist before the service starts, because the
        // SAVE intent names only the file.
        Audio283364_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void savePlaybackState()
    {
		if (layoutManager != null)
        {
			// The first fully visible row is the scroll anchor; NO_POSITION, such as for an empty
			// list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
            {
				index = 0;
			}
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        // Player state and current index are written only when a playlist exists;
                        // the scroll position is written either way.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
		}
	}

	private boolean isPlayingThisPlaylist()
    {
		// False when either side is null; otherwise Playlist.matches decides.
		return ((audioService != null) &&
                (playlist != null)) ? playlist.matches(audioService.getPlaylist()) : false;
	}

	/**
	 * A null or empty url, or no cache service, gives false without touching storage.
	 */
	private boolean cachedFileExists(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getCachedPath(url)).exists();
	}

	private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android M no runtime write-settings grant exists, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
	}

    private void requestWriteSettings(final int requestCode, final int index)
    {
        DialogInterface.OnClickListener onClickListener;
        DialogInterface.OnCancelListener onCancelListener;
        String message;

        // The request is remembered before the dialog appears, because the answer comes back later
        // through onActivityResult.
        pendingRequest = requestCode;
        pendingSoundType = index;

        message = getString(R.string.write_settings_permission_request);

        onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                // OK opens the system write-settings screen for this package; the result returns
                // to onActivityResult with REQUEST_SYSTEM_PERMISSION. Cancel or any other button
                // forgets the request.
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(permissionIntent, REQUEST_SYSTEM_PERMISSION);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequest = -1;
                    pendingSoundType = -1;
                    break;
                default:
                    pendingRequest = -1;
                    pendingSoundType = -1;
                    break;
                }
            }
        };

        onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * With storage access already granted the sound is set at once; otherwise the runtime
     * permission is requested, first through an explanation dialog when Android says a rationale
     * should be shown, and the grant continues in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        pendingRequest = requestCode;
        pendingSoundType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener;
                DialogInterface.OnCancelListener onCancelListener;
                String message;

                message = getString(R.string.file_save_permission_request);

                onClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequest is read when the button is pressed, so it still holds
                            // the code stored at the top of this method unless another request
                            // replaced it.
                            ActivityCompat.requestPermissions(Audio283364.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequest = -1;
                            pendingSoundType = -1;
                            break;
                        default:
                            pendingRequest = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                };

                onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // An unknown request code sets nothing; the pending fields are cleared in every case.
            switch (requestCode)
            {
            case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                setAsSound(index, SOUND_TYPE_RINGTONE);
                break;
            case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                setAsSound(index, SOUND_TYPE_NOTIFICATION);
                break;
            case EXTERNAL_STORAGE_PERMISSION_ALARM:
                setAsSound(index, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart through the button argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

	private boolean hasTelephony()
    {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; a phone type of PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, does not.
		return (telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getSoundTypeName(int type)
    {
		int id;
		switch (type)
        {
		case SOUND_TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case SOUND_TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case SOUND_TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			// Only the three SOUND_TYPE_* values are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SYSTEM_PERMISSION)
        {
            // Returning from the settings screen resumes the stored request only when access was
            // granted and both pending values are set; otherwise the request is dropped.
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingSoundType != -1)
                {
                    setSoundWithPermission(pendingRequest, pendingSoundType);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the refresh item exists the spinner starts now and the flag is cleared; if not, the flag
	 * stays true. Example: a call during onCreate leaves it true, and onCreateOptionsMenu starts
	 * the spinner once it finds the item.
	 */
	void startRefreshAnimation()
    {
        refreshAnimating = true;

		if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation()
    {
		if (refreshItem != null)
        {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // start a spinner that was already stopped.
        refreshAnimating = false;
	}

	protected void setContentView()
    {
		setContentView(R.layout.audio_main);
	}
    
	/**
	 * Rebuilds the player area from the service: with this list in the service the seek bar is
	 * enabled and filled from duration and position, and the ticker starts if playing; otherwise
	 * everything resets to zero and the no_track title.
	 */
	private void refreshPlayerUi()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
        {
			if (audioService != null && isPlayingThisPlaylist())
            {
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
                {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached, no
					// text is set, or the placeholder is showing, so a broadcast text or error
					// message is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Example: position 83000 with a duration of 200000 sets progress 83000 of max
					// 200000, and TimeFormatter supplies the time labels; -1 for either value
					// gives 0:00.
					int position = audioService.getPosition();
					String time = "0:00";
					if (position != -1)
                    {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
                    else
                    {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					time = "0:00";
					if (duration != -1)
                    {
						time = TimeFormatter.format(duration);
					}
					setTotalTime(time);

					if (audioService.isPlaying())
                    {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
                else
                {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh; only user drags seek, and only
				// while the service still plays this list, though the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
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

					public void onStartTrackingTouch(SeekBar seekBar)
                    {
					}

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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
        {
			// The stored name defaults to SEQUENTIAL; valueOf throws on an unknown name. The
			// fallback to the list, then the service, then SEQUENTIAL is used only when no
			// preferences object is returned.
			String mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null)
        {
			shuffleMode = (playlist != null) ? playlist.shuffleMode :
                          (audioService != null) ? audioService.getShuffleMode() :
                          Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs()
    {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
    {
		// Example: the service is playing another list, so isPlaying becomes false here and the
		// play button shows while the pause button hides.
		isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	private void setCurrentTime(String time)
    {
		// Looked up lazily and cached, because the controls come from the inflated stub and may
		// not exist when the first call comes.
		if (currentTimeView == null)
        {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
        {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
    {
		if (totalTimeView == null)
        {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
        {
			totalTimeView.setText(time);
		}
	}

	void stopBlinking()
    {
		// Does nothing until the time view has been found, since it must restore the view's
		// visibility after stopping.
		if (blinker != null && currentTimeView != null)
        {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title)
    {
		// statusText is updated even when the title view cannot be found, so the text survives
		// until the view exists.
		statusText = title;

		if (titleView == null)
        {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
        {
			titleView.setText(title);
		}
	}

    @Override
    public void onItemClick(int position)
    {
        // A negative position such as RecyclerView.NO_POSITION is ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Entries use the action as the group id and the track index as the item id; the info
        // entry is added only for a real item, and the ringtone entry only on devices with a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem == null)
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(POPUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            }

            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(POPUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(POPUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(POPUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(POPUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	private boolean hasDifferentHtml(String url)
    {
        // False for a null url or one equal to lastBadHtml, true otherwise. Example: if
        // lastBadHtml holds a stream's url, that stream's info is shown without a remote lookup.
        return (url == null || url.equals(lastBadHtml)) ? false : true;
	}

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        Playlist serviceList;

        // The activity's list is shuffled when SHUFFLE is chosen; the service's list is shuffled
        // too unless hasSameOrder reports it already has the activity's order, so a list shared by
        // both is not shuffled twice.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isSameOrder = ((playlist == null) ? false : serviceList.hasSameOrder(playlist));
                if (isSameOrder == false)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The choice is stored in preferences, where getShuffleMode reads it and the playlist
        // receivers copy it onto newly loaded lists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
        {
            return;
        }
        switch (shuffleMode)
        {
        // SHUFFLE only changes the colour filter and keeps the current drawable; the other modes
        // also reset the drawable.
        case SHUFFLE:
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        // Both the service and the local list get the new mode, and it is stored in preferences
        // for getRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
        {
            return;
        }
        // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS keeps the plain drawable and is told
        // apart from OFF by the accent colour.
        switch (repeatMode)
        {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            repeatIndicator.setColorFilter(primaryColor);
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Defaults to OFF when nothing is stored; valueOf throws on an unknown name. The
            // fallback to list, service, then OFF applies only when no preferences object is
            // returned.
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            repeatMode = (playlist != null) ? playlist.repeatMode :
                         (audioService != null) ? audioService.getRepeatMode() :
                         Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }
    
	private void showToast(String msg)
    {
		if (msg != null && msg.length() > 0)
        {
			// One Toast instance is reused, so quick taps on the indicators replace the text of
			// the toast already showing.
			if (statusToast == null)
            {
				statusToast = Toast.makeText(Audio283364.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
            {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

    private void applyTheme(int textColor)
    {
        ImageView playImg;
        ImageView pauseImg;
        ImageView prevImg;
        ImageView nextImg;
        ImageView shuffleImg;
        ImageView repeatImg;
        TextView timeText;
        TextView titleText;

        // -1 takes the accent from the toolbar theme, or keeps the current accent if that theme
        // attribute is missing; the tint is then derived from the accent as the theme's inactive
        // colour.
        if (textColor == -1)
        {
            int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRef != 0)
            {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarThemeRef));
            }
        }
        else
        {
            accentColor = textColor;
        }

        tintColor = accentColor;
        int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeRef), accentColor);
        }

        // Play, pause, prev, next, title and time labels use the accent; the shuffle and repeat
        // indicators use the tint, which updateShuffleIcon and updateRepeatIcon replace with the
        // accent when a mode is on.
        playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null)
        {
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null)
        {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(accentColor);
        }

        timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(accentColor);
        }

        prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null)
        {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null)
        {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null)
        {
            shuffleImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
        {
            repeatImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null)
        {
            timeText.setTextColor(accentColor);
        }
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // The progress dialog runs while a metadata task works; cancelling it cancels the task and
        // removes the dialog so the next showDialog builds a fresh one.
        case METADATA_DLG:
        {
            final ProgressDialog progDialog;

            progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);

            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(METADATA_DLG);
                    }
                }
            });

            dialog = progDialog;
            break;
        }
        case TRACK_INFO_DLG:
        {
            android.support.v7.app.AlertDialog.Builder builder;
            DialogInterface.OnClickListener okListener;
            DialogInterface.OnCancelListener cancelListener;

            // The inflated view is kept in a field, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            okListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Both dismiss paths clear showingTrackInfo, so a recreated activity does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                }
            };

            cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, okListener);
            builder.setOnCancelListener(cancelListener);

            dialog = builder.create();
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Filled only while showingTrackInfo is set; each section's heading, line and text are
        // shown for non-empty values and hidden otherwise, and an empty title shows the
        // track_has_no_title text.
        if (id == TRACK_INFO_DLG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView title;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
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
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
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
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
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
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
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
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, because the dialog has
                            // no layout yet when it is prepared.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                        {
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
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == METADATA_DLG)
        {
            // Live streams use RemoteTrackInfoTask unless hasDifferentHtml rules the url out, in
            // which case an empty ShoutcastInfo is shown; assets and other files go to the asset
            // and file metadata tasks.
            if (pendingTrackItem != null)
            {
                if (pendingTrackItem.type.isLive())
                {
                    boolean needToLoad = hasDifferentHtml(pendingTrackItem.url);
                    if (needToLoad)
                    {
                        AudioItem trackToGetInfo = pendingTrackItem;

                        Audio283364_StreamInfoCallback taskListener = new Audio283364_StreamInfoCallback(this, trackToGetInfo);

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { trackToGetInfo.url });
                    }
                    else
                    {
                        showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    final AudioItem trackToGetInfo = pendingTrackItem;

                    Audio283364_TrackInfoCallback taskListener = new Audio283364_TrackInfoCallback(this, trackToGetInfo);

                    if (trackToGetInfo.isAsset())
                    {
                        AssetMetadataTask assetTask;

                        assetTask = new AssetMetadataTask(taskListener);
                        pendingTask = assetTask;
                        try
                        {
                            String url = trackToGetInfo.url;
                            String path = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the url alone.
                            path = (path != null && "".equals(path) != true) ? path + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio283364_ShowItemInfo(this, trackToGetInfo));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(taskListener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{trackToGetInfo.url});
                    }
                }
            }
            else
            {
                // With no pending item, for example after the METADATA_DLG was cancelled,
                // Audio283364_TrackInfoFailed is posted.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio283364_TrackInfoFailed(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo si)
    {
        final Runnable showDialogRunnable;

        // The lookup counts as finished as soon as this is called; the UI work is posted so it
        // runs on the main thread even when the call comes from a task callback.
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            showDialogRunnable = new Runnable()
            {
                public void run()
                {
                    String desc;
                    String lineSep;

                    removeDialog(METADATA_DLG);

                    // Without stream info, the title is the item's title and the stream section
                    // stays empty; with it, the current song follows after a blank line and the
                    // section lists status, listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (si == null || si == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        lineSep = System.getProperty("line.separator");

                        if (si.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSep + lineSep +
                                                si.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        desc = getString((si.online != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline);
                        trackInfoShoutcast = desc + lineSep +
                                             getString(R.string.metadata_current_listeners,
                                                       si.currentListeners,
                                                       si.uniqueListeners) + lineSep +
                                             getString(R.string.metadata_peak_listeners,
                                                       si.peakListeners) + lineSep +
                                             getString(R.string.metadata_max_listeners,
                                                       si.maxListeners) + lineSep +
                                             getString(R.string.metadata_bitrate,
                                                       si.bitrate);
                    }

                    // Artist, album and year are left empty, so onPrepareDialog hides those
                    // sections; the description comes from the item and the scroll position
                    // restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DLG);

                    hasDifferentHtml(audioItem.url);
                }
            };

            uiHandler.post(showDialogRunnable);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends the url when the
     * item has a link. Example: title "Song", artist "A", album "B" gives "Song (A, B)". A missing
     * title falls back to the url; everything is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String shareText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                shareText += audioItem.title;
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";
                    if (hasArtist)
                    {
                        shareText += audioItem.artist;
                        if (hasAlbum)
                        {
                            shareText += ", ";
                            shareText += audioItem.album;
                        }
                        if (hasYear)
                        {
                            shareText += ", ";
                            shareText += audioItem.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        shareText += audioItem.album;
                        if (hasYear)
                        {
                            shareText += ", ";
                            shareText += audioItem.year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += audioItem.year;
                    }
                    shareText += ")";
                }

                if (audioItem.hasLink())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }

                    shareText += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0)
            {
                shareText += audioItem.url;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's playlist and services through this
         * reference on its background thread.
         */
        Audio283364 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // With a service, cache status also follows playback: only the service's
                    // current item in this list may be PLAYING, STREAMING or PAUSED.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A cached flag without a readable file is cleared; a DOWNLOADED entry
                            // without the flag gets it when the file exists, or drops back to NONE
                            // when it does not.
                            if (cacheItem.cached)
                            {
                                if (!(storageReadable && activity.cachedFileExists(url)))
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                if (storageReadable && activity.cachedFileExists(url))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }

                            // The status comes from the cache item read before the updates above,
                            // so the checks below use the value as it was.
                            CacheItem.CacheItemStatus state = cacheItem.status;
                            // A queued download is started again when the network is connected,
                            // but only for remote items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheItemStatus.QUEUED)
                            {
                                if (audioItem.isRemote() && !audioItem.type.isLive())
                                {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) &&
                                     (!playingThis || !isCurrent))
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status is copied from the service even without a
                        // cache entry; a service that is neither playing nor paused leaves it
                        // unchanged.
                        if (playingThis && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ?
                                                                          CacheItem.CacheItemStatus.STREAMING :
                                                                          CacheItem.CacheItemStatus.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the files are reconciled: entries whose flag already
                    // agrees with storage are skipped, everything else is fixed and counts as a
                    // change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String url = audioItem.url;
                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached)
                            {
                                if (storageReadable && activity.cachedFileExists(url))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageReadable && activity.cachedFileExists(url))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed and the rows need
            // redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled, which
            // happens in onStop.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
