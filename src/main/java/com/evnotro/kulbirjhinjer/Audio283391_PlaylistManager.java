/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also under the key STATUS in a private SharedPreferences file, so the static helpers
 * can read it from any ContextWrapper. A loaded or expanded playlist is kept in a static field
 * shared with the rest of the app, and an expand request works on whatever that field holds, so a
 * load must succeed first. A save can follow an expand when the intent asks for it. Cancel intents
 * are caught in onStartCommand, which runs on the main thread before queued work, and set flags
 * that the worker checks after loading or expanding.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283391_PlaylistManager extends IntentService {
	
	/**
	 * Returns UNKNOWN when the preferences hold no STATUS entry. Otherwise the stored string is
	 * turned back into a PlaylistStatus, and updateStatus only ever writes constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager",
																	 Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static, so it is shared by every instance of the service. It keeps the last loaded or
	 * expanded playlist after the service is destroyed, for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistFile storage; // The PlaylistFile currently being read or written.
	private volatile Playlist.PlaylistExpander expander; // Builds the expanded version of the loaded Playlist.
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why it
	 * is volatile. Once set, it is never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the value last passed to updateStatus. broadcastError and the not-loaded broadcast
	 * read it to report why something failed.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Creates an IntentService.
	 */
	public Audio283391_PlaylistManager() {
		super("Audio283391_PlaylistManager");
		// Only the field starts as UNKNOWN. The persisted STATUS keeps its earlier value until the
		// first updateStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix() {
		return "com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of LocalBroadcastManager:
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any asynchronous work that this Service thread is performing:
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
			this.storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.LOAD".equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to one day. createLoadIntent
				// sets it to zero, which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS",
																	86400000L); // One day
				
				// Begin loading the playlist (on this background thread) and return the result:
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked only after loadPlaylist returns. A cancel that
					// arrives during the load therefore yields CANCELLED_LOADING even if a
					// playlist was read, and the shared playlist is not replaced.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared field is set before the broadcast is sent, so receivers
							// that call getLoadedPlaylist see the new playlist.
							Audio283391_PlaylistManager.loadedPlaylist = playlist;
							
							broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report the status that loadPlaylist() has left behind:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is whatever loadPlaylist() last set: STALE, NOT_FOUND or
						// ERROR_LOADING, or FRESH if readPlaylist() returned null.
						broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename skips loading entirely and reports ERROR_LOADING
					// without a filename extra.
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.EXPAND".equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist left by an earlier load or expand. Without one, the
				// else branch at the end reports ERROR_EXPANDING with no ids.
				final Playlist playlist = Audio283391_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					
					// Each resource id defaults to zero when its extra is missing. The
					// getStringArray calls below need valid array ids, so callers must supply all
					// four.
					final int filesResID = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING after the expand has succeeded.
					final boolean saveAfter =    !"".equals(filename)
											  && intent.getBooleanExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// This check catches a cancel that arrived before expansion started. No
					// expander is created in that case.
					if (this.cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);

									// Copy the playlist's settings into the builder:
									this.expander.origin = playlist.origin;
									this.expander.shuffleMode = playlist.shuffleMode;
									this.expander.repeatMode = playlist.repeatMode;
									this.expander.ownerName = playlist.ownerName;
									
									// The four resource arrays are handed to expand, and the
									// result is built into a new Playlist. The original playlist
									// is left untouched.
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expand wins over success, even if build returned a playlist.
					// In that case the shared playlist is not replaced.
					if ((this.expander != null && this.expander.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						this.updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the loaded one in the shared field. A
							// later SAVE intent with no expand will then write the expanded
							// version.
							Audio283391_PlaylistManager.loadedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
			
						// The save runs on the same worker thread after the broadcast above.
						// PLAYLIST_EXPANDED is therefore sent before PLAYLIST_SAVED or the save
						// error.
						if (saveAfter) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.SAVE".equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME");
				// A SAVE writes whatever the shared field holds. If nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio283391_PlaylistManager.loadedPlaylist;
				this.savePlaylist(playlist, filename);
			} else if ("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before any queued intents are processed.
	 *
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.CANCEL".equals(action)) {
				// The flags set here are seen by the worker thread through the volatile fields.
				// Work that is already running stops only where storage or expander checks their
				// cancelled state.
				this.cancelled = true;
				if (this.storage != null) this.storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				
				this.stopSelf();
			}
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and the data is fresh
	 * enough. Every other outcome returns null and leaves a status behind for the caller to
	 * report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistFile();
		if (this.storage != null) {
			try {
				// The time is taken before reading, so time spent loading does not count toward
				// the data's age.
				final long start = System.currentTimeMillis();
				this.storage.load(this, filename);
				
				if (!this.storage.isCancelled() && !this.storage.isFailed()) {
					// First ensure that the Playlist metadata has recently been updated;
					// a non-positive maximum age accepts data of any age:
					long millisecondsSinceLastUpdate = start - this.storage.timestamp;
					// For example, with a one-day limit of 86400000 ms and a timestamp two days
					// before start, the difference is 172800000 ms, which is too old, so the
					// status is STALE. A timestamp later than start gives a negative difference
					// and is also STALE, unless the limit is zero or less.
					if (maxAgeMilliseconds <= 0L || (millisecondsSinceLastUpdate >= 0L && millisecondsSinceLastUpdate <= maxAgeMilliseconds)) {
						playlist = this.storage.toPlaylist(this);
						this.updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.updateStatus(PlaylistStatus.STALE);
					}
				} else if (this.storage.isFailed()) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Three cases reach the ERROR_SAVING broadcast at the end with the filename: a null playlist,
	 * a null or empty filename, or an IOException during save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.updateStatus(PlaylistStatus.SAVING);
			
			this.storage = new Playlist.PlaylistFile(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
				broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
				
				this.broadcastManager.sendBroadcast(broadcastIntent); // Notify listeners that the Playlist has been saved.
				
				return; // Don't set status to ERROR_SAVING below if it has been successfully saved above.
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		
		// Only if we haven't already returned because the Playlist has been successfully saved should we get to here:
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra is whatever updateStatus last set, so callers update the status before
	 * calling this. The FILENAME and PLAYLIST_ID extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) broadcastIntent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager",
				 												   Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes the value synchronously before it returns, so a later getStatus
				// call sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Gives other components access to the shared playlist that load and expand leave behind.
	 */
	static Playlist getLoadedPlaylist() {
		return Audio283391_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * Lets other components replace the shared playlist. The next EXPAND or SAVE will then use the
	 * new one.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio283391_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Create and return an Intent to load a Playlist from a given filename,
	 * ignoring the age of the data in the file.
	 * 
	 * @param context The Context from which the resulting Intent will be sent.
	 * 
	 * @param filename The name of the file that the Playlist will be loaded from.
	 * 
	 * @return An Intent that will prompt the receiving IntentService to load a Playlist from file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283391.PlaylistManager.action.LOAD", null, context, Audio283391_PlaylistManager.class);
		intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Zero or a negative value means ignore the age of the Playlist data in the file.
		
		return intent;
	}

}
