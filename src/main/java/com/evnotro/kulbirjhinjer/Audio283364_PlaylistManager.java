/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions and extras are built from the
 * prefixes below. Progress is kept both in the volatile status field and, through setStatus, in
 * private shared preferences, so static helpers such as isLoadingOrExpanding can read it from any
 * ContextWrapper. The static currentPlaylist links the steps: a successful load or expand replaces
 * it, and expand and save work on it, so an expand or save needs a prior load or
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the calling thread, where it
 * flags and cancels the work in progress.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

public class Audio283364_PlaylistManager extends IntentService {
	/**
	 * Extra keys use their own prefix, separate from PACKAGE_PREFIX, so senders and receivers must
	 * use these constants rather than rebuild the strings.
	 */
	private static final String 
			PACKAGE_PREFIX = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager.", 
			SHARED_PREFS = "com.evnotro.kulbirjhinjer.Audio283364.PlaylistManager", 
			ACTION_PREFIX = PACKAGE_PREFIX + "action.",
			EXTRA_PREFIX = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.", 
			BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.",
			ACTION_LOAD = ACTION_PREFIX + "LOAD",
			ACTION_SAVE = ACTION_PREFIX + "SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME", 
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS", 
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Shared by all instances and static callers; replaced only by a successful load or expand, or
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist ;
	/**
	 * In-memory copy of the last status set; broadcasts read it to report why a step ended as it
	 * did.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
	 * is never reset, so once set, later loads and expands in this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file worker of the current load or save so onStartCommand and onDestroy can mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio283364_PlaylistManager() {
		super("Audio283364_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
	 * without that extra gets 24 hours.
	 */
	static Intent 
		createLoadIntent(
			final android.content.Context context, final String filename) 
	{		
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio283364_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null, with status telling why: NOT_FOUND, STALE or
	 * ERROR_LOADING; a cancelled load returns null without changing status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// The start time, taken before reading, is what the file's timestamp is measured
				// against.
				final long startMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long ageMillisecs = startMillisecs - loader.timestamp;
				// Example: with the default 86,400,000 ms (24 h), a file stamped 25 h before start
				// has age 90,000,000 and is STALE; a timestamp later than the start gives a
				// negative age, which is STALE as well.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist loadedPlaylist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent checks for cancellation.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
				return loadedPlaylist;
			} catch(java.io.FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(java.io.IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // end if
		return null;
	}
	
	/**
	 * Reads the status last committed by setStatus in any instance; UNKNOWN when none was ever
	 * stored.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences 
			sharedPreferences = contextWrapper.
				getSharedPreferences(
					SHARED_PREFS, 
					android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				statusRead = PlaylistStatus.valueOf(
						sharedPreferences.
							getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusRead;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// Null or empty input is reported as ERROR_SAVING without touching a file.
		if (playlistToSave == null || 
				filename == null || 
				"".equals(filename)) 
		{			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy leaves it alone while status is SAVING, though a
			// CANCEL intent still marks it cancelled.
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch(java.io.IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} // end if
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and readers in other components see the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final android.content.SharedPreferences 
			sharedPreferences = getSharedPreferences(
					SHARED_PREFS, 
					android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
					editor.commit();
			}
		} 
	}
	
	/**
	 * Sends the current status name as the reason, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // end if
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // end if
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * a running instance.
	 */
	static boolean isExpanding(final android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}
///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because broadcastError and savePlaylist use it from onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The unbraced if covers only the loader block: a loader still running or pending is
		// marked CANCELLED unless a save is in progress, while a running or pending expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING)
			// <editor-fold defaultstate="collapsed" desc="makes sure to discard playlist if it was being loaded">
			if (loader != null && 
					(loader.isRunning() || 
					loader.isPending()))
			{
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			} // end if
			// </editor-fold>
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
		
	} // end onDestroy()
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a loaded file older than 24 hours (86,400,000 ms) counts as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation by the CANCEL flag or by either worker wins over the load
					// result and is reported as CANCELLED_LOADING.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) 
					{
						// The NOT_LOADED broadcast carries the status loadPlaylist set, such as
						// NOT_FOUND or STALE, as its reason.
						if (result == null) {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						} else {
							if (result != null) {
								final Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current before the broadcast, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = result;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(successIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local so a later setCurrentPlaylist call cannot change the
				// source mid-run.
				final Playlist withoutExtrasPlaylist = currentPlaylist;
				if (withoutExtrasPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
								
				final String 
						progenitorPlaylistId = withoutExtrasPlaylist.id;
				// A missing resource id extra gives 0, which is passed to getStringArray as is.
				final int 
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a non-empty filename with the flag set asks for a save; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanded = 
						!"".equals(filename) && intent.
							getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, withoutExtrasPlaylist.id);
					return;
				} else if (withoutExtrasPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so a CANCEL arriving meanwhile can
						// reach it.
						expander = new Playlist.PlaylistExpander(this, withoutExtrasPlaylist.id, withoutExtrasPlaylist.name);
						if (expander != null) {
							final String[] 
									files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist carries over the source playlist's origin,
							// modes and owner.
							expander.origin = withoutExtrasPlaylist.origin;
							expander.shuffleMode = withoutExtrasPlaylist.shuffleMode;
							expander.repeatMode = withoutExtrasPlaylist.repeatMode;
							expander.ownerName = withoutExtrasPlaylist.ownerName;

							result = expander.
										expand(files, titles, descriptions, trackTypes).build();	
						} // end if
					} // end if
				} // end if
				
				// A cancellation during expand overrides any result.
				if (expander != null && 
						expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, progenitorPlaylistId);
					return;
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(withoutExtrasPlaylist);
					if (result != null) {
						final Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast, and the
						// optional save follows the broadcast.
						currentPlaylist = result;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(successIntent);
					} // end if
					if (saveAfterExpanded) {
						savePlaylist(result, filename);
					} // end if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, progenitorPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes currentPlaylist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		} // end if
	} // end onHandleIntent(Intent)
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent runs queued intents one after another
			// and would not reach it until the current one ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// <editor-fold defaultstate="collapsed" desc="makes sure to discard any loaded playlist">
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
					}
				// </editor-fold>
				
				stopSelf();
			} // end if
		} // end if
		
		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand(Intent, int, int)
}
