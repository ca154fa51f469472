/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome to in-process receivers through LocalBroadcastManager.
 * Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context without binding.
 * Load and expand publish their result in the static currentPlaylist, which a later expand or save
 * request uses as its input. A cancel intent is caught in onStartCommand on the main thread, so it
 * can flag and stop the running loader or expander while onHandleIntent is still busy.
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
 * This is a service that runs off the UI thread to manage saving, loading and expanding of
 * {@link Playlist}s. It broadcasts notifications for major events.
 *
 */
public class Audio283379_PlaylistManager extends IntentService {

    static final String ACTION_CANCEL = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS";
    /**
     * Key for the age limit of a load; when absent, onHandleIntent falls back to
     * MAX_AGE_MILLIS_DEFAULT, and a value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PREFS_NAME_PLAYLISTMANAGER = 
            "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    static final long MAX_AGE_MILLIS_DEFAULT = 86400000; // default is 1 day = 24 hours = 86,400,000 milliseconds

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so a status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for every
     * later request this instance handles.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; 
    
    public Audio283379_PlaylistManager() {
        super("Audio283379_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio283379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the freshness check, so a load started through this intent accepts
        // a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file. Only a fresh file
     * yields a playlist. A failed read sets ERROR_LOADING; a cancelled one leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from when the
                // load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled()) && !(loader.isFailed())) {
                    long currentAgeMilliSecs = now - loader.timestamp;
                    // Example with the one-day default: a file stamped two hours ago gives
                    // 7,200,000, which is within 86,400,000, so it is fresh; a timestamp in the
                    // future gives a negative age and counts as stale.
                    if (maxAgeMilliSecs <= 0 || (currentAgeMilliSecs >= 0 && currentAgeMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); 
                                
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                else if (loader.isFailed()) {
                    // A cancelled read falls through without a status change, leaving LOADING for
                    // onHandleIntent to replace.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted value, so it answers even when no service instance is running; it
     * returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_KEY_STATUS)) {
                String statusString = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                retVal = PlaylistStatus.valueOf(PlaylistStatus.class, statusString);
            }
        }
        return retVal;
    }
    
    /**
     * Shared prefix of the ACTION_ and BROADCAST_ names; the EXTRA_ keys use a different prefix
     * and do not match it.
     */
    public static String getActionPrefix() {
        return "com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; an IOException from the write ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean failed = true;
        Intent intent;
        
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    failed = false;
                    // SAVED is set only after save returns, so isSaving reports true for the whole
                    // write.
                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                                        
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
       }
    }

    /**
     * Uses commit, which writes synchronously; since most calls run on the worker thread, the
     * persisted value is in place before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PREFS_KEY_STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the error status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every outcome is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        
        /* If in the middle of actually saving the playlist to disk, lets give it time to finish...
         * kill off playlist loader if still running, or in incomplete state, in background...
         */
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Skipped while status is SAVING, so a write already under way can complete; otherwise
            // a running or pending loader is marked CANCELLED.
            if (loader.isRunning() || loader.isPending()) {
                
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        
        /* kill off playlist expander if still running, or in incomplete state, in background...
         */
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean failed;
        Intent wakeIntent;
        String fileName;
        long maxAgeMilliSecs;
        Playlist playlist;
        
        if (intent != null) {
            wakeIntent = null;
            final String action = intent.getAction();
            // A cancelled load leaves failed true and gets an error broadcast carrying
            // CANCELLED_LOADING; a stale, missing or unreadable file instead gets the not-loaded
            // broadcast; only a null or empty file name yields ERROR_LOADING with an error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                failed = true;
                playlist = null;
                maxAgeMilliSecs = MAX_AGE_MILLIS_DEFAULT;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any of three signals counts as cancellation: the flag set by onStartCommand,
                    // a loader marked cancelled, or a cancelled expander left from an earlier
                    // request.
                    if (!cancelled 
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            failed = false;

                            if (playlist != null) {

                                
                                wakeIntent = new Intent();
                                wakeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                wakeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                wakeIntent.putExtra(EXTRA_FILENAME, fileName);
                                wakeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                
                                broadcastManager.sendBroadcast(wakeIntent);
                            }
                        }
                        else {
                            // Not treated as a failure: receivers learn the reason from the status
                            // extra, which is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist.
                            failed = false;

                            wakeIntent = new Intent();
                            wakeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            wakeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            wakeIntent.putExtra(EXTRA_STATUS, status.name());
                            wakeIntent.putExtra(EXTRA_FILENAME, fileName);
                            
                            broadcastManager.sendBroadcast(wakeIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                
                if (failed) {
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                failed = true;
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion works on whatever currentPlaylist holds, so a load or
                // setCurrentPlaylist must come first; without one the request ends at once with
                // ERROR_EXPANDING.
                final Playlist unExpandedPlaylist = currentPlaylist;
                if (unExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding;

                if (unExpandedPlaylist != null)
                    playlistId = unExpandedPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name forces no save; a null name still reads the extra, and a save
                // attempted with it ends in ERROR_SAVING.
                saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unExpandedPlaylist.id);
                    playlist = null;
                    return;
                }
                else {
                    if (unExpandedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                           expander = new Playlist.PlaylistExpander(this, unExpandedPlaylist.id, unExpandedPlaylist.name);
                           if (expander != null) {
                               // Each of the four extras names a string-array resource; they
                               // default to 0 when the intent does not carry them.
                               String[] files = res.getStringArray(filesResId);
                               String[] titles = res.getStringArray(titlesResId);
                               String[] descriptions = res.getStringArray(descriptionsResId);
                               String[] trackTypes = res.getStringArray(trackTypesResId);
                               
                               /* copy audio service related settings from unexpandedPlaylist...
                                */
                               expander.origin = unExpandedPlaylist.origin;
                               // These settings are copied so the built playlist keeps the source
                               // playlist's playback modes and owner.
                               expander.shuffleMode = unExpandedPlaylist.shuffleMode;
                               expander.repeatMode = unExpandedPlaylist.repeatMode;
                               expander.ownerName = unExpandedPlaylist.ownerName;
                               playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                           }
                        }
                    }
                }
                // A cancelled expander takes priority over any built result and leaves failed
                // true, so an error broadcast with the playlist id follows.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                }
                else if (playlist != null) {
                    failed = false;
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist and the broadcast carry the expanded one.
                    AudioService.onPlaylistExpanded(unExpandedPlaylist);
                    
                    if (playlist != null) {
                        wakeIntent = new Intent();
                        wakeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        wakeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        wakeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(wakeIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs only after EXPANDED has been broadcast, and reports its own SAVED
                        // or error broadcast.
                        savePlaylist(playlist, fileName);
                    }
                }
               else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
               }
               if (failed) {
                   broadcastError(null, playlistId);
               }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist, which is the expanded playlist if an expand has run since
                // the last load.
                odSaveIntent(intent, currentPlaylist);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        if ((intent != null)) {
            action = intent.getAction();
            // Handled here on the main thread because onHandleIntent only sees an intent after the
            // current request finishes; this intent then reaches onHandleIntent too, where it does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                /* kill off playlist loader if still running, or in incomplete state, in background...
                 */
                if (loader != null) {
                    
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                /* kill off playlist expander if still running, or in incomplete state, in background...
                 */
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service; onDestroy then repeats the loader and expander cancellation
                // checks.
                stopSelf();
            }
        }
        // Passing the intent to the superclass queues it for onHandleIntent as usual, including
        // cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    private void odSaveIntent(Intent intent, final Playlist unexpandedPlaylist) {
        // The file name may be null or empty; savePlaylist turns either into ERROR_SAVING.
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(unexpandedPlaylist, fileName);
    }

}
