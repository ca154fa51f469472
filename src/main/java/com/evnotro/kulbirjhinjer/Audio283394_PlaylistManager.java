/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one at a time
 * on the IntentService worker thread, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus in memory and in SharedPreferences, so static helpers such as
 * readStatus and isLoading can query progress from any context. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save actions read as their input. A
 * cancel request is caught in onStartCommand on the main thread, so it can reach a job that is
 * already running on the worker thread.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283394_PlaylistManager extends IntentService 
{	
	private final static String PREFIX = "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.";
	
	private final static String CATEGORY = Intent.CATEGORY_DEFAULT;
	
	private final static String EXTRA_PREFIX = "com.evnotro.kulbirjhinjer.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_FAILED = BROADCAST_PREFIX + "ERROR";
	
	
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * PREFIX with its trailing dot removed, used as the SharedPreferences file name.
	 */
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

	private static final String PREFS_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	volatile private Playlist.PlaylistFile store;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;
	
	/**
	 * Shared across service instances, so a playlist loaded by one job stays available to a later
	 * expand or save job.
	 */
	static private Playlist currentPlaylist;
	
	public Audio283394_PlaylistManager() 
	{
		super("Audio283394_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent i;
		
		if((i = new Intent(ACTION_LOAD, null, context, Audio283394_PlaylistManager.class)) != null)
		{
			i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
			// extra gets 86400000 ms (24 hours) instead.
			i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		}
		
		return i;
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled and passes the age check.
	 * Otherwise it returns null and leaves the reason in status, which the NOT_LOADED broadcast
	 * then carries.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist list = null;
		PlaylistStatus failure = null;
		
		// Assigned to the field rather than a local so that onStartCommand or onDestroy can mark
		// this load cancelled while it runs.
		store = new Playlist.PlaylistFile();
		
		if(store != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				long diff;
				
				store.load(this, filename);
				
				// A cancelled or failed load returns null; only a failed one sets a status here
				// (ERROR_LOADING). onHandleIntent decides what to broadcast.
				if(store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(store.isCancelled() || store.isFailed()) return null;
				
				// Example: with maxAge 86400000 and a file stamped 90000000 ms ago, diff is
				// 90000000, which exceeds maxAge and gives STALE.
				diff = now - store.timestamp;
				
				// a positive maxAge rejects files older than maxAge or dated in the future
				if(maxAge > 0 && (diff < 0 || diff > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				list = store.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only after the FRESH status is recorded, and before
				// onHandleIntent broadcasts the result.
				AudioService.onPlaylistLoaded(list);
			}
			catch(FileNotFoundException e)
			{
				failure = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			
			// A FileNotFoundException gives NOT_FOUND, any other IOException gives ERROR_LOADING,
			// and list stays null in both cases.
			if(failure != null) setStatus(failure);
		}

		return list;
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored value comes only from setStatus, which
	 * writes s.name(), so valueOf gets back the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(settings != null)
		{
			if(settings.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static public String getActionPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Rejects a null playlist or an empty or null path before touching the file. The SAVED
	 * broadcast goes out only after store.save returns without an IOException.
	 */
	private void savePlaylist(Playlist p, String filePath)
	{
		if(p == null || filePath == null || "".equals(filePath))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		
		PlaylistStatus s = PlaylistStatus.ERROR_SAVING;
		
		// SAVING is recorded first so that onDestroy leaves this store running instead of marking
		// it cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistFile(p);
		
		if(store == null) return;
		
		try 
		{
			store.save(this, filePath);
			
			s = PlaylistStatus.SAVED;
			setStatus(s);
			
			Intent i = new Intent();
			
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(CATEGORY);
			i.putExtra(EXTRA_PLAYLIST_FILENAME, filePath);
			
			broadcaster.sendBroadcast(i);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			s = PlaylistStatus.ERROR_SAVING;
		}
		
		if(s == PlaylistStatus.ERROR_SAVING)
		{
			setStatus(s);
			broadcastError(filePath, null);
			return;
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows. Callers therefore set the status before calling broadcastError, which reads it.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null)
			{
				editor.putString(PREFS_STATUS, s.name());
				
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_FAILED);
		i.addCategory(CATEGORY);
		// Receivers tell failure causes apart by this status name, for example NOT_FOUND versus
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(filename != null)
		{
			i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		
		if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, so callers see an expand as a load still in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load or expand still running or pending is cancelled when the service is destroyed,
		// but a save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before validation so isLoading reports true from the start of
				// the job.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist list = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load returns, and CANCELLED_LOADING replaces
				// whatever status loadPlaylist set.
				if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					if(list != null)
					{
						if(list != null)
						{
							Intent i = new Intent();
							
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(CATEGORY);
							currentPlaylist = list;
							i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, list.id);
							
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(CATEGORY);
						i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion takes the playlist from the static field, which a prior load or
				// setCurrentPlaylist must have filled.
				Playlist source = currentPlaylist;
				Playlist expanded = null;
				boolean save = false;
				
				if(source != null)
				{
					String id = source.id;
					
					Resources r;
					// Each extra names a string-array resource. The four arrays are read from the
					// app's resources and passed together to the expander.
					int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					
					final String file = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// The save flag is read only when a file name is present and not empty. A null
					// name still allows it, and savePlaylist then turns that into ERROR_SAVING.
					if(!"".equals(file)) save = intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
					
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{		
						if(source != null && (r = getResources()) != null)
						{
							this.expander = new Playlist.PlaylistExpander(this, source.id, source.name);
							
							if(this.expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] types = r.getStringArray(typesResId);
								
								// Copies the source playlist's playback and ownership settings so
								// the expanded playlist keeps them.
								this.expander.origin = source.origin;
								this.expander.shuffleMode = source.shuffleMode;
								this.expander.repeatMode = source.repeatMode;
								this.expander.ownerName = source.ownerName;
								
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}	
					}
					
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the source playlist, and only after that is
						// currentPlaylist switched to the expanded one.
						AudioService.onPlaylistExpanded(source);
						
						if(expanded != null)
						{
							Intent i = new Intent();
							
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(CATEGORY);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcaster.sendBroadcast(i);
						}	
						
						if(save)
						{
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// so receivers learn of the expansion before the save result.
							savePlaylist(expanded, file);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was most recently loaded, expanded or set, so an earlier
				// job must have filled currentPlaylist.
				final Playlist p = currentPlaylist;
				final String filePath = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				
				savePlaylist(p, filePath);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				// Sets the flag on the main thread while the worker may be busy. The load and
				// expand paths check it, along with the store and expander states, to report a
				// cancellation.
				cancelled = true;
				
				if(store != null) store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				
				if(expander != null) expander.cancel();
				
				// Stopping the service triggers onDestroy, which also cancels any store or
				// expander still running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
