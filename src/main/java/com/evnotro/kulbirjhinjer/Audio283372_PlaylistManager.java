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
 * IntentService that loads, expands and saves playlists on a background thread.
 * Sends custom Intent messages (Actions) over LocalBroadcastManager to notify
 * listeners of state changes and status updates ('Playlist loaded', 'Playlist
 * not loaded', etc).
 */
public class Audio283372_PlaylistManager extends IntentService {

    // Current playlist
    private static Playlist currentPlaylist = null;
    
    // Manager for broadcasting Intents to notify listeners of state changes
    private LocalBroadcastManager broadcastManager;
    
    // Current playlist file and expander 
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    
    // Default status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * Shared prefix for every action, broadcast and extra in this class. With its trailing '.'
     * removed it is also the SharedPreferences file name used by readStatus and setStatus, so
     * changing it orphans any stored status.
     */
    public static String getActionPrefix() {
        return "com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.";
    }
    
    /**
     * Creates a LOAD Intent to send to the service manager which will then be passed into the
     * onHandleIntent method by IntentService
     * @param context - context
     * @param filename - file to load
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action must equal the LOAD string compared in onHandleIntent. The explicit class
        // makes the intent reach this service only.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
                                   Audio283372_PlaylistManager.class);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist (cutoff > 0), so loads started
        // here never end as STALE.
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    
    public Audio283372_PlaylistManager() {
        super("Audio283372_PlaylistManager");
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the file being written is not marked cancelled, so a save already in
        // progress is not interrupted; pending or running loads and expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is caught here, on the main thread, because onHandleIntent handles intents
            // one at a time and would only see it after the running job finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Never reset in this instance, so every LOAD or EXPAND still queued here reports
                // as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Reads the status from the shared preference variable
     * @param contextWrapper
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Default status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Access the playlist manager shared preferences file
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws on a name that is not a PlaylistStatus. setStatus only ever
                // stores name() values.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    
    /**
     * Broadcasts error notification messages
     * @param filename - filename
     * @param id - playlist id
     */
    private void broadcastError(String filename, String id) {
        // Declare error message that will be sent back to the listeners
        Intent intent = new Intent();
        // Carries the status current at send time, so callers must call setStatus before
        // broadcastError.
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Attach status and filename to intent as extras
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Saves the current playlist with the given filename with a result of 
     * SAVED upon success or ERROR_SAVING upon failure, and sends a 
     * broadcast message to the listeners.
     * @param playlist - the playlist to save
     * @param filename - the filename to save as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or "" gives ERROR_SAVING. A null filename is left out of
        // the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set before playlistFile is replaced, so onDestroy leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
            return;
        try {
            // Only IOException is handled here; any other exception escapes with the status still
            // SAVING.
            playlistFile.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the status and saves it to a shared preferences file to keep synchronized with UI.
     * Allows separate threads to get the current status and act on it.
     * @param aStatus - the new status
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The volatile field serves this instance. The committed preference serves readStatus
        // callers. commit() writes synchronously, so the stored value is current once this
        // returns.
        status = aStatus;
        
        // Access the playlist manager shared preferences file
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // store the status
                editor.putString("STATUS", aStatus.name());
                // apply changes
                editor.commit(); 
            }
        }
    }
    
    /**
     * Returns the current playlist
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance and stays set after the service is destroyed,
        // for as long as the process lives.
        return currentPlaylist;
    }
    
    /**
     * Static method to set the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns true if the stored status is EXPANDING
     * @param contextWrapper
     * @return true while the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true if playlist is loading or expanding
     * @param contextWrapper
     * @return true while the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true if playlist is saving or expanding
     * @param contextWrapper
     * @return true while the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // Processes an Intent from a client, which is queued by the IntentService
        // and handled on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD reads the playlist file named in the extras
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set first, so every later outcome, including bad input, overwrites
                // it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME");
                // 24 hours millisecs
                long cutoffMillisecs = intent.getLongExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        60 * 60 * 24 * 1000);

                // Return an error message if filename is null or empty
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, cutoffMillisecs);
                // Checked before the null test because a cancelled read also returns null. This
                // keeps a cancel reported as CANCELLED_LOADING, not NOT_LOADED.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    // Send error message
                    Intent reply = new Intent();
                    reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS", status.name());
                    reply.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(reply);
                    return;
                }
                else {
                    // Send loaded playlist
                    if (playlist != null) {
                        Intent reply = new Intent();
                        reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after a successful load, and before the broadcast, so
                        // receivers that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        reply.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", filename);
                        reply.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    return;
                }
            }
            
            // EXPAND extends the current playlist with the lists from the given resources
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // Snapshot of the static playlist, so all later steps use the same one even if it
                // is swapped meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = oldPlaylist.id;

                // Get the resource IDs from the intent to read the Expander list resource files 
                int filesResId = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME");
                // Only "" is excluded here. A null filename with the flag set gets to
                // savePlaylist, which ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && 
                        intent.getBooleanExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    // Read the files and titles from the resource file to expand the playlist
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(this, oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] paths = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            // Carry over the settings of the original playlist
                            expander.origin = oldPlaylist.origin;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.ownerName = oldPlaylist.ownerName;
                            playlist = expander.expand(paths, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Gets the playlist from before expansion, because currentPlaylist is replaced
                    // only further down.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // Broadcast the expanded playlist
                    if (playlist != null) {
                        Intent reply = new Intent();
                        reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers reading currentPlaylist see
                        // the expanded playlist.
                        currentPlaylist = playlist;
                        reply.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    
                    // Save the playlist that was just expanded, if requested
                    if (saveAfterExpanding) {
                        // Runs after EXPANDED is broadcast. The status then moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
            }
            
            // SAVE writes the current playlist to the file named in the extras
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Save the file
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME"));
            }
            
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Reads a playlist file. Sets STALE and returns null if the file is older than the
     * cutoff (a cutoff of 0 or less disables the age check).
     * @param filename
     * @param cutoffMills
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long cutoffMills) {
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
            return playlist;
        try {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long clock = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // Returns null; a failed read sets ERROR_LOADING. The caller checks for cancellation
            // itself.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            
            // Check the age of the file, set status for listeners
            long date = playlistFile.timestamp;
            long diff = clock - date;
            // A timestamp in the future (diff < 0) also counts as stale. Example: a cutoff of
            // 86,400,000 and a file written 25 h ago gives diff 90,000,000 > cutoff, so STALE and
            // null.
            if (cutoffMills > 0 && (diff < 0 || diff > cutoffMills)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // Called only for fresh loads, never for stale or failed ones.
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

}
