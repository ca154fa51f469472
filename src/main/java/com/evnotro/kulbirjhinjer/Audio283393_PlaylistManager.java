package com.evnotro.kulbirjhinjer;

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
 * Runs each LOAD, EXPAND or SAVE intent one at a time on the IntentService worker thread. The
 * status is also written to SharedPreferences so that the static queries below can read it without
 * a service instance.
 */
public class Audio283393_PlaylistManager extends IntentService {

	/** Current state of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** File I/O object */
	private volatile Playlist.PlaylistFile playlistIo;

	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/** Last loaded playlist */
	private static Playlist loadedPlaylist;

	/** True if cancelled */
	private volatile boolean cancelled;

	/** Android's local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create LOAD intent for the service
	 *
	 * @param context
	 *            Application context
	 * @param inFilename
	 *            Filename of playlist file
	 * @return Intent to LOAD
	 */
	static Intent createLoadIntent(final Context context, final String inFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio283393_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
		// onHandleIntent only applies when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Load actions */
	private static final String ACTION_LOAD = "com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.LOAD";
	/** Save actions */
	private static final String ACTION_SAVE = "com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.SAVE";
	/** Expand actions */
	private static final String ACTION_EXPAND = "com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.EXPAND";
	/** Cancel actions */
	private static final String ACTION_CANCEL = "com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.action.CANCEL";

	/** Filename of Playlist file to load intent extra */
	private static final String EXTRA_FILENAME = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME";
	/** Maximum age allowable of Playlist stored data before reload from web intent extra */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Playlist layout files XML resource ID */
	private static final String EXTRA_FILES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID";
	/** Playlist layout track titles XML resource ID */
	private static final String EXTRA_TITLES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID";
	/** Playlist layout track descriptions XML resource ID */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Playlist layout track types XML resource ID */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Save after expanding flag */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Playlist loaded */
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Playlist not loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist saved */
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Playlist expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Error broadcast */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/** Error status intent extra */
	private static final String EXTRA_STATUS = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS";
	/**  Playlist ID intent extra */
	private static final String EXTRA_PLAYLIST_ID = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Constructor
	 */
	public Audio283393_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio283393_PlaylistManager");
	}

	/**
	 * Load playlist
	 * @param filename Filename to load playlist from.
	 * @param newestTimestamp Maximum age of the stored playlist, in milliseconds. If positive and the timestamp stored in playlist file is older, it's stale.
	 * @return Playlist loaded, or null on error
	 */
	private Playlist loadPlaylist(final String filename, final long newestTimestamp) {

		Playlist playlist = null;

		// A new file object for each load, so a cancel from onStartCommand or onDestroy only
		// reaches the most recent load.
		playlistIo = new Playlist.PlaylistFile();

		if (playlistIo != null) {
			try {
				// The time is taken before the load, so the time spent loading is not counted in
				// the playlist's age.
				final long now = System.currentTimeMillis();

				playlistIo.load(this, filename);
				// On cancel the status is left as the caller set it; an error sets ERROR_LOADING.
				// Both return null.
				if (playlistIo.isCancelled()) {
					// cancelled
					return playlist;
				} else if (playlistIo.isFailed()) {
					// failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					final long playlistLoadedTimestamp = playlistIo.timestamp;
					final long deltaOfLoadedTimestamp = now - playlistLoadedTimestamp;
					// Stale if the stored time is in the future or older than the max age.
					// Example: now=1000000, stored=900000, max=86400000 gives a delta of 100000,
					// so it is fresh. A stale file returns null with the status set to STALE.
					if (newestTimestamp > 0 && (deltaOfLoadedTimestamp < 0 || deltaOfLoadedTimestamp > newestTimestamp)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before onHandleIntent stores it as
						// the loaded playlist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get status of playlist manager
	 *
	 * @return Status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match setStatus.
		final SharedPreferences preferences = context.getSharedPreferences("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager",
		                                                                   MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return "com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager.";
	}

	/**
	 * Set singleton pointer to loaded playlist
	 *
	 * @param playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save playlist
	 *
	 * @param playlist
	 *            Playlist to save
	 * @param filename
	 *            Filename to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
		// IOException falls through to the same path.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistIo = new Playlist.PlaylistFile(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// notify success
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set state of playlist manager
	 *
	 * @param status New state
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy. The preference is for getStatus callers.
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.evnotro.kulbirjhinjer.Audio283393.PlaylistManager",
		                                                           MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error notification
	 *
	 * @param filename File being loaded or saved (could be null)
	 * @param playlistId ID of playlist being expanded (could be null)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status most recently set, so callers set the error status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return pointer to playlist loaded or last saved
	 *
	 * @return Loaded or saved playlist; null if none yet
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Return flag to indicate expanding
	 *
	 * @return True if expanding or about to expand
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return flag to indicate if a load or expand in progress
	 *
	 * @return True if load or expand is running or about to run
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return flag to indicate if a save or expand in progress
	 *
	 * @return True if a save or expand is running or about to run
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this, so nothing may send before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so it can finish. An expand is always cancelled.
		if (status != PlaylistStatus.SAVING
		    && playlistIo != null
		    && (playlistIo.isRunning() || playlistIo.isPending())) {
			playlistIo.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 h, used only when the extra is missing.
			final long playlistFileMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, playlistFileMaxAge);
			// Cancellation is reported as an ERROR broadcast with CANCELLED_LOADING, not as
			// NOT_LOADED.
			if (cancelled
				|| (playlistIo != null && playlistIo.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				return;
			} else {
				if (playlist != null) {
					{
						// notify success
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio283393_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// singleton
							Audio283393_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(Audio283393_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio283393_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					return;
				} else  {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio283393_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(Audio283393_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio283393_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// get extras
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;
			// make local copy of loaded playlist
			Playlist loadedPlaylist = getLoadedPlaylist();
			// Kept so error broadcasts can name the playlist even after the expander runs.
			final String loadedPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;

			// check for valid loaded playlist
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// cancelled before now?
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
				return;
			} else if (loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descriptions = resources.getStringArray(descriptionsResID);
						final String[] trackTypes = resources.getStringArray(trackTypesResID);
						// copy playlist properties to the expander
						expander.origin = loadedPlaylist.origin;
						expander.shuffleMode = loadedPlaylist.shuffleMode;
						expander.repeatMode = loadedPlaylist.repeatMode;
						expander.ownerName = loadedPlaylist.ownerName;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
						                           .build();
					}
				}
			}

			// cancelled at end?
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist from before expansion. The stored playlist is replaced
				// with the expanded one just after.
				AudioService.onPlaylistExpanded(loadedPlaylist);

				if (expandedPlaylist != null) {
					// notify success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio283393_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// singleton
					Audio283393_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(Audio283393_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast and overwrites the status with
				// SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no loaded playlist this ends in ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// a cancel action stops the current task
		if (intent != null) {
			final String action = intent.getAction();
			boolean doCancel = ACTION_CANCEL.equals(action);
			if (doCancel) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a task already running on the worker thread.
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, so intents still queued behind the running one are not
				// handled. The CANCEL intent itself is a no-op in onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
