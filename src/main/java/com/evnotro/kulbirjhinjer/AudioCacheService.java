/*
 * Keeps an in-memory map of downloaded audio files (an AudioCacheMap keyed by source URI) and runs
 * the helper services that load, save, update and download for it: AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader. Callers reach it through start intents
 * handled by onStartCommand, or by binding and calling the public methods. The helpers report back
 * through local broadcasts to four inner receivers, which update the cache and send
 * AudioCache.broadcast.* actions to the rest of the app. currentFilename, savingFilename,
 * loadingFilename and queuedFilename track which cache file is open or busy. pendingUrls and the
 * activeDownloads counter decide when the service leaves the foreground. Unsaved changes are found
 * by comparing lastChangeTime with lastSaveTime.
 */
package com.evnotro.kulbirjhinjer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two entry paths lead into one state: start intents go through onStartCommand, and bound clients
 * call the public final methods through the binder made in onBind. Both act on the same cache
 * field and counters, and receivers registered with LocalBroadcastManager deliver their callbacks
 * on the main thread.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Name of the cache file that the active cache belongs to. It is empty until openCache sets
     * it. SAVE_CACHE and LOAD_CACHE use it as their default file name. enqueueDownload passes it
     * as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a broadcast belongs to
     * the current cache.
     */
    private String currentFilename = "";
    /**
     * File name to load once the running save ends. The saver receiver starts a loader for it
     * after SAVED, CANCELLED or ERROR and then empties it. startLoader and a matching LOADED
     * broadcast also empty it when that same file is loaded.
     */
    private String queuedFilename = "";

    /**
     * Set to the receipt time of the saver's SAVED broadcast for savingFilename. It only takes
     * part in hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped by itemListener on every item status change, and after a load or merge completes.
     * Example: a change at 2000 with the last save at 1500 makes hasUnsavedChanges true, and a
     * SAVED received at 2500 makes it false again.
     */
    private long lastChangeTime;

    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. It is created
     * lazily and set back to null once emptied, and isPending treats null as empty. A URI found
     * here is what lets a finish broadcast lower activeDownloads.
     */
    private Set<String> pendingUrls;
    /**
     * Number of download requests holding the service in the foreground. enqueueDownload raises it
     * once per request that is not already pending. Finish, cancel and error handling lower it.
     * Each lowering clamps it at zero, and reaching zero saves a dirty cache and calls
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Set first in onCreate, because the receiver registrations and every broadcast helper below
     * depend on it.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file a saver service is currently running for, or empty when none is. startSaver skips
     * a second start for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file a plain load is running for, or empty when none is. startLoader will not restart
     * the same name while it is set, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR handling
     * acts only when the reported name matches it.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built on first use by getNotificationBuilder and then reused. Both the foreground
     * notification and the progress updates come from this one builder, so they share title, icon
     * and channel.
     */
    private NotificationCompat.Builder notificationBuilder;

    // keys: cache file names
    // values: AudioCacheMap objects containing the metadata
    private static Map<String, AudioCacheMap> caches;
    /**
     * Delete listener given to every AudioCacheMap this service adopts as current. It turns a
     * delete result into a DELETED broadcast, or an ERROR broadcast carrying the localized "unable
     * to delete" text for the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = (uri, path, result) -> {
        if (result) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at construction with the delete listener. onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and only then attaches itemListener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    private ItemStatusListener listener;
    /**
     * Status listener attached to the current cache. Stamping lastChangeTime first makes every
     * status change count as an unsaved change. It then broadcasts STATUS_CHANGE with the enum
     * name and the URI, and finally forwards the change to the optional listener field when that
     * field is set.
     */
    private ItemStatusListener itemListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.STATUS", status.name());
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onItemStatusChanged(uri, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, and before any status change can
        // reach itemListener.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Points AudioCacheMap at a folder named audio_cache inside the app's private files
        // directory. enqueueDownload creates the folder on demand with mkdirs.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or the foreground notification has no channel there. The
        // channel is low importance, hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Catches the case where the field has been nulled or holds the shared EMPTY instance, so
        // the listener assignment below never writes into EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Without this, item status changes would not stamp lastChangeTime, and saveCurrentCache
        // would never find anything to save.
        cache.statusListener = itemListener;

        // The null checks make each receiver register once per instance. onDestroy unregisters
        // each one and sets it back to null, which pairs every registration with one
        // unregistration.
        if (downloaderReceiver == null) {
            // Set up receiver for file download broadcasts
            IntentFilter filter = new
                    IntentFilter("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.DOWNLOADED");
            // These five actions are exactly the ones FileDownloaderReceiver branches on. An
            // action left out here would never reach it.
            filter.addAction("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Set up receiver for cache save broadcasts
            IntentFilter filter = new
                    IntentFilter("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the guard together with the registration ensures no stale name blocks
                // the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up receiver for cache load/merge broadcasts
            IntentFilter filter = new
                    IntentFilter("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load guard, so the first startLoader call is not mistaken for
                // a repeat.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Set up receiver for cache update broadcasts
            IntentFilter filter = new
                    IntentFilter("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This receiver gets the updater's result for downloads recorded into a cache file
            // other than the current one.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string decides the work. START and SET_ITEM only cause onCreate to run on the
        // first start, and an unknown action falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            boolean saveIfChanged = intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.ONLY_IF_CHANGED",
                    false);
            // An absent or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty or null, and startSaver then does nothing.
            String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED false the cache is saved unconditionally. With it true, the
            // cache is saved only when lastChangeTime is newer than lastSaveTime.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
            // Same fallback to currentFilename as for saving. An empty result makes startLoader a
            // no-op.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false);
            // The pending intent travels with the download and is sent once the file arrives, if
            // AUTOPLAY is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evnotro.kulbirjhinjer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
            // The delete only goes ahead when a network connection is reported and the URI is
            // cached. See deleteCachedFile.
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending, so every request has to arrive as a fresh intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // bind after all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. Helper results that arrive from here
        // on reach no receiver, so saver callbacks are no longer handled.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache before we go
        saveCurrentCache();

        // Detaching both listeners matters because the same instance can stay reachable through
        // the static caches registry. Its later changes must not call back into a destroyed
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Static registry keyed by cache file name. A null map removes the entry, an empty or null
     * name is ignored, and the map is created on first use. The null checks keep null keys and
     * values out of ConcurrentHashMap, which rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name is unknown. openCache treats null as "start a loader".
     */
    public static AudioCacheMap lookupCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Does nothing unless there are unsaved changes. It saves under currentFilename, so when no
     * cache file has been opened, startSaver drops the request.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /*
     * Saves the current cache under the given file name.
     */
    private void saveCache(String filename) {
        // Unlike saveCurrentCache, this ignores the change timestamps and saves whatever the
        // current map holds.
        startSaver(filename, cache);
    }

    /*
     * Starts the service which loads the cache from a file, then broadcast a message.
     */
    final void startLoader(String filename) {
        // Example: with loadingFilename "a", startLoader("a") returns at once, while
        // startLoader("b") starts a loader and moves loadingFilename to "b". From then on,
        // CANCELLED and ERROR reports for "a" no longer match. A queued request for the same name
        // is dropped because it is now being served.
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(svcIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Writes a "notfound_" + filename flag into the private AudioCacheService preferences.
     * mergeAndDeleteCache reads the same key and refuses to merge that file again. apply writes
     * asynchronously, so the flag is visible in memory immediately but on disk only later.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    String key = "notfound_" + filename;
                    prefsEd.putBoolean(key, true);
                    prefsEd.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the file name and not the map. Repeat requests for a name already being saved are
     * dropped until the saver reports back. startForegroundService is required when the start
     * happens while the app is in the background on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent svcIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, svcIntent);
                }
            }
        }
    }

    /**
     * Built once on the application context. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again, and setOngoing stops the user from swiping the notification away while
     * downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            String channelId = "audio_cache";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * ERROR broadcast carrying a message and the URI it concerns. Used for failed deletes.
     */
    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with no message and an empty FILE extra, sent when there is no specific URI
     * or text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file's contents are now in the current cache, either by plain
     * load or by merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Starts the service which loads the specified cache, merges its metadata into the
     * current cache, and deletes the file.
     */
    public final void mergeAndDeleteCache(String filename) {
        // A null filename is not handled here, since length() is called on it directly. Files
        // flagged by markNotFound and the current file are skipped. The loader is started with
        // MERGE_AND_DELETE, and the loader receiver finishes the merge. loadingFilename is left
        // untouched, so this load neither blocks nor is blocked by a plain load.
        boolean ok = (filename.length() > 0);
        if (ok) {
            boolean notFound = false;
            int len = filename.length();
            if (len > 0) {
                SharedPreferences prefs;
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    // The flag is set after a successful merge, or when a merge load reported
                    // FILE_NOT_FOUND. It stops repeated attempts on a file that is already gone.
                    notFound = prefs.getBoolean(key, false);
                }
            }
            ok = !notFound;
            if (ok) {
                ok = !filename.equals(currentFilename);
                if (ok) {
                    Intent svcIntent = new Intent(this, AudioCacheLoader.class);
                    svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
                    svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.MERGE_AND_DELETE", true);
                    startService(svcIntent);
                }
            }
        }
    }

    /*
     * Switches the current cache to the one stored under the given file name.
     */
    public final void switchCache(String filename) {
        // Requesting the already-current name does nothing. When no file is open yet, the target
        // is opened with clear true, so items gathered so far carry over into it. Otherwise the
        // current map is registered and saved under its own name before switching, without
        // merging. With no current map at all, the target is opened directly.
        boolean ok = (filename.length() > 0);
        if (ok) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // No cache open yet: open the new one and keep the current items
                    openCache(filename, true);
                    return;
                }
                // Save cache for later
                registerCache(currentFilename, cache);
                // startSaver ignores this if a save for the same name is still running.
                saveCache(currentFilename);
            }
            openCache(filename, false);
        }
    }

    /*
     * filename: [In] Name of the cache file to open.
     * clear: [In] true = merge the current cache's items into the opened cache. false = don't.
     */
    private void openCache(String filename, boolean clear) {
        // A registry hit adopts that instance directly. A miss creates an empty map, registers it
        // and starts a loader. Setting currentFilename in both cases is what lets a later LOADED
        // broadcast for this name pass the currentFilename check in the loader receiver.
        AudioCacheMap newCache = lookupCache(filename);
        if (newCache == null) {
            // The new empty map needs both listeners right away, so that status changes made while
            // the loader runs are tracked and broadcast.
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = itemListener;
            registerCache(filename, cache);
            // Start the loader, which will open the new cache.
            startLoader(filename);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = itemListener;
            // The clear flag means merge here, despite its name. The identity check keeps a map
            // from being merged into itself when the registry returns the current instance.
            if (clear && (cache != null) && (newCache != cache)) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /*
     * Returns true if the main list has unsaved changes, or false if not.
     */
    private boolean hasUnsavedChanges() {
        // Strictly greater than: a change stamped in the same millisecond as the last save counts
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /*
     * Broadcast listener that handles the cache saver's broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only when the reported name equals savingFilename, then frees the
            // guard and starts any queued load. Clearing the guard first lets that load, or a
            // following save of the same name, proceed.
            String action = intent.getAction();
            if ("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped when the broadcast is received, not when the saver started. A status
                    // change made while the saver was running is therefore older than this stamp
                    // and counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A failed save sends the generic error broadcast without the file name, and
                    // lastSaveTime is left alone, so the changes still count as unsaved.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /*
     * Broadcast listener that handles receiving the loaded cache broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A plain LOADED is accepted only for currentFilename. A merge LOADED is accepted only
            // for any other name, and only when the map for that name is in the registry. If
            // neither holds, nothing changes.
            String action = intent.getAction();
            if ("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                // Because loaded has already checked the name, the null and empty checks repeated
                // inside this branch always pass.
                boolean loaded = ((filename != null) && (filename.length() > 0));
                if (loaded) {
                    if (intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap mergeCache = lookupCache(filename);
                                if (mergeCache != null) {
                                    if (mergeCache != null) {
                                        mergeCache.deleteListener = cacheListener;
                                        mergeCache.statusListener = itemListener;
                                        // The current items are merged into the loaded map, and
                                        // that map replaces the current one. Registering it under
                                        // currentFilename makes a later save or switch use the
                                        // merged instance rather than the old one.
                                        if ((mergeCache != cache) && (cache != null)) {
                                            mergeCache.mergeFrom(cache);
                                        }
                                        // Replace the previous cache instance
                                        cache = mergeCache;
                                        registerCache(currentFilename, cache);
                                    }

                                    /* Now, delete the file that was just loaded.
                                     */
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs in FileDeleteTask, and its
                                    // result is ignored.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // Try to delete file, but don't care if it fails.
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean deleted) {
                                                    }
                                                });
                                        task.execute(path);
                                    }
                                    // After the merge, the source file is flagged as not found and
                                    // dropped from the registry, so mergeAndDeleteCache will not
                                    // start it again and lookupCache no longer returns it.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                                        caches.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the merged map is written out on the
                            // next saveCurrentCache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Load into current cache
                        openCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only a successful plain load frees the loading guard here. A LOADED for
                        // a name other than currentFilename leaves it set.
                        loadingFilename = "";
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                // A missing file during a merge is only flagged, so later merge requests skip it.
                // No error broadcast is sent for it.
                if (intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FILENAME");
                // Errors during merge loads are dropped without a broadcast or any state change.
                if (!intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /*
     * Broadcast listener that handles the file downloader's broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // enqueueDownload sets this extra to currentFilename at request time. If the user has
            // switched caches since then, isCurrent is false even for a download this service
            // started.
            String filename = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((filename != null) && filename.equals(currentFilename));
            // This is a separate if, not part of the else-if chain below, but a single action can
            // only match one branch. Downloads for another cache file are still tracked when the
            // current map has an entry for the URI.
            if ("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // The download belongs to the current cache or to a known item.
                        String toPath = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marking the URI pending here is what makes the later DOWNLOADED,
                        // CANCELLED or ERROR lower activeDownloads.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.hasEntry(url)) {
                        // The downloaded file was requested for the current cache.
                        String localPath = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH");
                        boolean downloadPending = false;
                        // The flag is set true on arrival, and deleteCachedFile sets it back to
                        // false.
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // CanceledException means the pending intent's owner cancelled
                                    // it. The download still counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing.
                                }
                            }
                        }
                        // With isCurrent true the counter is lowered even if the URI was never
                        // marked pending, because the request came from enqueueDownload for this
                        // cache file.
                        if (isCurrent || isPending(url)) {
                            downloadPending = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, localPath);
                        if (downloadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was requested for another cache file, so AudioCacheUpdater
                    // records it in that file. All of the downloader's extras, including AUTOPLAY
                    // and AUTOPLAY_INTENT, are copied on, and the updater's SAVED broadcast then
                    // reaches AudioCacheUpdaterReceiver. When the current map also has the URI,
                    // both this branch and the one above run for the same broadcast.
                    if (!isCurrent) {
                        // Record the download in the cache file it was requested for.
                        String toPath = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty()
                                && (url != null) && !url.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent svcIntent = new Intent("com.evnotro.kulbirjhinjer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                // The three puts after this line overwrite any extras with the
                                // same keys copied from the downloader intent.
                                svcIntent.putExtras(extras);
                            }
                            svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUDIO_CACHE_FILENAME", filename);
                            svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.KEY", url);
                            svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.hasEntry(url)) {
                        // The byte counts are cast to int for setProgress, which expects int
                        // values.
                        long progressBytes = intent.getLongExtra("com.evnotro.kulbirjhinjer.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evnotro.kulbirjhinjer.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH");
                        // Keeps only the last path segment. Example: "x/y/song.mp3" gives
                        // "song.mp3", "c:\y\song.mp3" gives "song.mp3" through the backslash
                        // fallback, and "song.mp3" is kept whole.
                        String contentText = "";
                        if (path != null) {
                            contentText = path;
                            int index = contentText.lastIndexOf('/');
                            if (index < 0) {
                                index = contentText.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                contentText = contentText.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so each progress update replaces
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrent || cache.hasEntry(url)) {
                        // A cancelled item keeps its cache entry with status CANCELLED. The
                        // counter is lowered only for downloads of the current cache file or for
                        // pending URIs.
                        cache.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // A non-empty ERROR_MESSAGE is passed on with the URI. Otherwise the
                        // generic error broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String msg = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE");
                        if ((msg != null) && (msg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE", msg);
                            errorIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Broadcast listener that handles the cache updater's broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // KEY holds the source URI. The DOWNLOADED branch above already removes a URI from
            // pendingUrls when the current map knows it, so the updater lowers the counter only
            // for pending downloads that branch skipped, and never twice for one download.
            String action = intent.getAction();
            if ("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String localPath = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.PATH");
                    boolean downloadPending = false;
                    if (intent.getBooleanExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing.
                            }
                        }
                    }
                    if (isPending(url)) {
                        downloadPending = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, localPath);
                        if (downloadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    } else {
                        // A download that is not pending is still announced, so listeners learn
                        // that the other cache file now holds it.
                        broadcastDownloaded(url, localPath);
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only settle the pending bookkeeping. No broadcast is sent to
                // listeners.
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    boolean downloadPending = false;
                    if (isPending(url)) {
                        downloadPending = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (downloadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    boolean downloadPending = false;
                    if (isPending(url)) {
                        downloadPending = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (downloadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    final boolean isPending(String url) {
        // A null URI or a null set both count as not pending.
        boolean pending = ((pendingUrls != null) && (url != null) && (pendingUrls.contains(url)));
        return pending;
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // ArraySet keeps each URI once, so a repeated DOWNLOADING for the same URI does not
            // need a second removal.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * These setters forward to the current map and do nothing while it is null.
     */
    public final void setItemProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    public final void setItemFlag(String path, boolean flag) {
        if (cache != null) {
            cache.setFlag(path, flag);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * With no current map, getCacheItem returns CacheItem.empty(), getCachedPath returns "", and
     * isInCache and hasEntry return false.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getCachedPath(String uri) {
        String path = "";
        if (cache != null) {
            return cache.getPath(uri);
        }
        return path;
    }

    public final boolean isInCache(String uri) {
        boolean exists = false;
        if (cache != null) {
            return cache.isCached(uri);
        }
        return exists;
    }

    public final boolean hasEntry(String uri) {
        boolean exists = false;
        if (cache != null) {
            return cache.hasEntry(uri);
        }
        return exists;
    }

    /**
     * A plain download: no overwrite, no autoplay, no pending intent.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /*
     * fromUri: [In] URL of the file that is the subject of the download.
     * overwrite: [In] true = download even if the file already exists. false = don't
     *     download if already exists.
     * autoplay: [In] true = autoplay after downloading. false = don't play after download.
     * autoplayIntent: [In] Pending intent to send after download completes, if autoplay is
     *     set to true.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true with nothing done. Otherwise the service
        // enters the foreground and raises the counter before any validation. ok turns false for a
        // missing cache, an empty URI or no network. An existing cached file without overwrite
        // returns true, after an ALREADY_IN_CACHE broadcast and no download.
        boolean ok = true;

        boolean pending = isPending(fromUri);
        if (!pending) {
            Notification notification = (getNotificationBuilder().setContentText(""))
                    .build();

            // The service enters the foreground before any validation or service start. The
            // counter is lowered by the downloader and updater receivers once a download runs.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            ok = (cache != null) && (fromUri != null) && (fromUri.length() > 0);
            if (ok) {
                boolean start = true;
                // The file is checked on disk because the map can list a path whose file is gone.
                // In that case the download goes ahead and replaces it.
                if (!overwrite && cache.isCached(fromUri)) {
                    String path = cache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        start = false;
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.evnotro.kulbirjhinjer.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", fromUri);
                        intent.putExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
                if (start) {
                    connectAndStart:
                    {
                        // Without a connection, the labeled break skips the whole start, so the
                        // URI never becomes pending and is settled by the counter check below.
                        if (!NetworkState.isConnected()) {
                            ok = false;
                            break connectAndStart;
                        }
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                        File dir = new File(cache.getDirectory());
                        dir.mkdirs();
                        // The generated path is stored in the map and then read back for TO_PATH,
                        // so the downloader writes to exactly the path the cache records.
                        String filename = cache.generatePath(fromUri);
                        cache.setPath(fromUri, filename);
                        Intent svcIntent = new Intent(this, FileDownloader.class);
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", fromUri);
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TO_PATH", cache.getPath(fromUri));
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.ACCEPT_HEADER", "audio/*");
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", autoplay);
                        // The current file name is stamped into the request so the receivers can
                        // later tell whether the cache has been switched meanwhile.
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always receives OVERWRITE false. The overwrite argument
                        // only decides whether the cached-file check above is skipped.
                        svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        svcIntent.putStringArrayListExtra("com.evnotro.kulbirjhinjer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(svcIntent);
                        // Marked pending only after the downloader start. Leaving the counter
                        // raised for this URI depends on this line.
                        addPendingUrl(fromUri);
                    }
                }
            }
            // Only a started download is lowered by the receivers, so any other request is
            // lowered here.
            if (!isPending(fromUri)) {
                // Example: with the counter at 0, a request for an already cached file raises it
                // to 1, is never marked pending, and comes back to 0 here, which saves a dirty
                // cache and drops the foreground notification. A started download keeps its 1
                // until a receiver lowers it.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
        return ok;
    }

    public final boolean deleteCachedFile(String uri) {
        // A delete goes ahead only with a network connection reported and the URI marked cached.
        // The return value means the delete was attempted. The real outcome arrives later through
        // the callback as a DELETED or ERROR broadcast.
        boolean ok = ((cache != null) && (uri != null) && (uri.length() > 0)
                          && NetworkState.isConnected() && cache.isCached(uri));
        if (ok) {
            String path = cache.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The flag and status are reset only after a confirmed delete. A
                                // failed delete leaves the item marked cached.
                                cache.setFlag(uri, false);
                                cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                String msg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(uri, msg);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the item is reset immediately and no DELETED
                    // broadcast is sent.
                    cache.setFlag(uri, false);
                    cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                }
            }
        }
        return ok;
    }

    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheItemStatus status = cache.getStatus(uri);
            // Only queued or downloading items can be cancelled. Any other status makes this a
            // no-op.
            boolean ok = (status == CacheItem.CacheItemStatus.QUEUED)
                    || (status == CacheItem.CacheItemStatus.DOWNLOADING);
            if (ok) {
                Intent svcIntent = new Intent("com.evnotro.kulbirjhinjer.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", uri);
                svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TIMESTAMP", System.currentTimeMillis());
                svcIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The downloader's CANCELLED broadcast, handled by FileDownloaderReceiver, then
                // sets the status and lowers activeDownloads.
                startService(svcIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioServiceBinder wrapping this service, and bound clients call
        // the public methods through it.
        return new AudioServiceBinder<>(this);
    }
}
