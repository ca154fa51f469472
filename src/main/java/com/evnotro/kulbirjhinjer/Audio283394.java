/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for downloads and per-track cache
 * state. The playlist is either built directly from resource arrays or, when those arrays need
 * expanding, loaded, expanded and saved by Audio283394_PlaylistManager. The manager hands its
 * result back through a static field and a local broadcast, which PlaylistManagerReceiver turns
 * into both the activity's playlist and the service's playlist. onStart binds both services and
 * registers three local receivers, and onStop undoes all of that, so service calls first check
 * audioService or audioCacheService for null. Shuffle and repeat modes are kept in a shared
 * preferences file and copied into each playlist. Context menu groups and managed dialogs 2 and 3
 * carry the ringtone, share, download and track information flows.
 */
package com.evnotro.kulbirjhinjer;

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
 * Acts as the click listener for the music control buttons and as the adapter's row click and row
 * context menu listener. The single playlist field it holds may be replaced by the service's own
 * instance when both describe the same list, so that both sides see one current index and order.
 */
public class Audio283394 extends AndromoActivity implements View.OnClickListener, AudioListAdapter
        .OnItemClickListener, AudioListAdapter.OnContextMenuListener
{

    private static boolean enabled = true;

    // Class for obtaining parent information
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Background color of the music controls
    private int toolbarColor;

    // The current status text
    private String statusText;

    // Audio service
    private AudioService audioService;

    // Audio service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Binding to the cache service
    private boolean cacheBound;

    // Audio cache service
    private AudioCacheService audioCacheService;

    // Set ringtone broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast receiver manager
    private LocalBroadcastManager localBroadcastManager;

    // Sync the cache after changes
    private CacheSyncTask cacheSyncTask;

    // Track information dialog view reference - Used by onCreateDialog()
    private View trackInfoView;

    // State information for track information display
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo or restored from the saved state bundle, then read by
     * onPrepareDialog for dialog 2; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text built in fillTrackInfo; it is empty when no stream info
     * was obtained, which hides the whole stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track information is being gathered for progress dialog 3. onSaveInstanceState
     * stores it under "GettingTrackInfo", so a recreated activity still counts the info dialog as
     * active, and showTrackInfo clears it once results arrive.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running for pendingItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, so its callback is not left pending after the user gives up or
     * the activity goes away.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that isNewHtml compares against: a live item with this URL skips the remote request and
     * shows empty stream info at once. It is volatile so a write from another thread is seen by
     * the UI thread, and it is kept in saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager; it decides whether onCreate loads through the manager, whether onRestart resumes
     * expanding or reloading, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first bind or adapter refresh with both a playlist and a service starts track
     * 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    // Whether we're retaining the instance when changing device orientation
    private boolean retainingInstance;

    // Fields related to recycler view
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved as "listIndex" in savePlaylistState and scrolled
     * back to in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // Reference to the refresh action menu item
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has captured the menu item, so
     * the progress view is expanded once the menu exists; it is also kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is true for expandable
     * playlists.
     */
    private boolean refreshAvailable;

    // Whether the track information dialog is showing
    boolean showingTrackInfo;

    // Current audio playlist handled by this activity
    private Playlist playlist;

    private CacheBinding cacheBinding;

    // Audio control references
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not set yet; onCreate fills it from DeviceUtils.getAppNameResId, and both share
     * paths pass it to DeviceUtils.getAppName for the fallback text.
     */
    int defaultColor = -1;

    /**
     * Together with pendingPermissionCode this remembers a ringtone request while a permission
     * dialog or the settings screen is open. The value is the kind (1 ringtone, 2 notification, 3
     * alarm), the other field holds the playlist position, and -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    // Current player
    private PlayerType playerType = PlayerType.STREAM;

    // Reusable toast
    private Toast toast = null;

    // Colors
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Whether we're bound to the audio service
    private boolean serviceBound = false;

    // Whether we've called bindService()
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which context actions
     * onContextItemSelected honours, and whether the share action sits in the action bar or is
     * removed from the menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable on each run, so currentTimeView alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; track info results
     * are routed through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, either on service connection or in refreshPlaylistAdapter, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Runs on the main thread after bindService succeeds. It takes the service from the
        // binder, refreshes the controls, and then reconciles the service's playlist with the
        // activity's before any pending auto-play starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's AudioServiceBinder, so the service comes from its
            // serviceReference; the result may be null, so every use below checks audioService
            // first.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service that is playing this playlist gets the blinking time label straight
            // away, since no STATE_CHANGED broadcast arrives for a state that already exists.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startStatusBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list either keeps it, if it matches
                // ours, or keeps playing its own, which is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {

                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        // Each place that hands the service a playlist, or adopts its list, resets
                        // startIndex to 0 and turns auto-play off, so the service only plays on an
                        // explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The intent's track takes priority over autoPlayPending; both are cleared
                // afterwards so the request runs only once even if the service reconnects.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes when no preferences are available.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it, so the null checks elsewhere do not catch a disconnected service.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // The binder is shared with the player service type, so the cache service is read from the
        // same serviceReference.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this activity's own cache file is merged
            // into it afterwards; the sync task then runs against the result.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio283394_cache.dat");
            // A new CacheSyncTask starts on every connection and onStop cancels it, so at most one
            // task started here is tracked at a time.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio283394.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private BlinkController blinkController = new BlinkController(new Runnable()
    {

        // Runs each time BlinkController fires. It does nothing until currentTimeView has been
        // looked up, so blinking needs setCurrentTime or a state update to have run first.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable only reposts itself while the service reports playing, so a
                    // pause or stop ends the chain; updatePlayerUi and the reconnect path restart
                    // it.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Builds the "listening to" text for sharing an item
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are only added when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A title can't be empty here, so a linked item always gets "title url" with a
                // single space between them.
                text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, after write-settings access is known to be granted.
     * requestCode is the kind (1, 2 or 3) and doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map its result back to the same kind. The position is stored
     * in pendingPermissionCode for that callback.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied the permission before, an explanation dialog appears first,
            // and only its OK button fires the runtime request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283394.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    // The Cancel button comes through the same listener, so any
                                    // button other than OK drops the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                return;
            }
            // First request, or the rationale is not needed: the runtime dialog is shown directly
            // and the result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // The permission is already held, so the ringtone is set immediately; the kinds match the
        // context menu group ids 1 to 3.
        switch (requestCode)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared because the request has been handled synchronously and no callback will read it.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Asks Audio283394_PlaylistManager to load the saved JSON playlist. maxAge is in milliseconds,
     * e.g. 86400000 = 24 × 60 × 60 × 1000, one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.action.LOAD", null, this,
                Audio283394_PlaylistManager.class);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283394_playlist.json");
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track information fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;
        // The check uses !=, so only the exact object returned by ShoutcastInfo.empty() counts as
        // no info; any other instance is formatted.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title gets two line breaks before it, e.g. "Radio One",
            // blank line, "Current Song"; otherwise it is the item title alone.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so those rows are hidden in the dialog
        // whatever was shown before.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the gathered info. Clearing pendingTask and pendingItem first means a later
     * cancel of the progress dialog or a state save no longer treats the lookup as running. The UI
     * work is posted to the main-thread handler because the caller's thread is not fixed.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Progress dialog 3 is removed rather than dismissed, so onCreateDialog builds
                    // it fresh next time; the scroll position restarts at the top for each new
                    // item.
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable and the inactive tint, SHUFFLE keeps the current
     * drawable with the active tint, and any other mode returns after applying the inactive tint
     * itself.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * and persists the mode. Shuffling the service's copy is skipped when its order already equals
     * the activity's list. A null or empty message, as the menu path passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist the service's copy is always reshuffled; otherwise only when
            // the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit() writes synchronously, so getShuffleMode, which reads the preference
                // back, sees the new value immediately.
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
     * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both in the active tint; any other mode returns early
     * with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so that playback already running follows the new mode, then the
     * local playlist, the icon and the "REPEAT_MODE" preference; the mode applies to later
     * playlists through getRepeatMode.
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
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one listener, so callers tell them apart by the which argument;
     * dismissing the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when
     * playing is true and the service is playing this activity's playlist, so another list playing
     * in the service shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for an unbound cache service or a null or empty url, so the cache sync treats such
     * entries as missing files.
     */
    private boolean cachedFileExists(String url)
    {
        // The path comes from the cache service's mapping of the url; this runs on the
        // CacheSyncTask background thread, so it reads the file system directly.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedPath(url)).exists();
    }

    /**
     * Returns false for null and for the URL that last failed to give stream info; onPrepareDialog
     * uses it to skip a remote request that would fail again.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of setting a ringtone when the app may not write system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues with the
     * stored kind and position if access was granted. Any other button or a dismiss clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnotro.kulbirjhinjer"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    // Makes the service and the loaded playlist agree on the current track
    private void syncLoadedPlaylist(Playlist loadedPlaylist)
    {
        // When the service's list is the activity's current list it simply receives the loaded
        // list and keeps its playback state. Otherwise a list matching the loaded one passes its
        // current index across, and a non-matching list makes the method return before the service
        // is touched.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.reset();
                if (!serviceList.isIdenticalTo(playlist))
                {
                    if (!serviceList.matches(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's index is only trusted if it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the loaded
                    // list, first as an item and then by URL alone.
                    int listIndex = serviceList.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(listIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem updateItem = audioService.getCurrentItem();
                        if (updateItem != null)
                        {
                            listIndex = loadedPlaylist.indexOf(updateItem);
                            if (listIndex == -1)
                            {

                                // Item moved, but we still have a valid URI
                                listIndex = loadedPlaylist.indexOf(updateItem.url);
                            }
                        } else
                        {
                            listIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end of the loaded list is ignored, so the
                    // loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(listIndex))
                    {
                        loadedPlaylist.setCurrentIndex(listIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist yet, which gives a fresh service the
            // loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored so that callers can pass an optional message straight through.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the active colour from the toolbar theme attribute; if that attribute
     * resolves to 0, activeColor keeps its previous value. The inactive colour is derived from the
     * theme and the active colour, and equals the active colour when there is no theme. Play,
     * pause, prev, next and the text views get the active colour, and shuffle and repeat start
     * inactive until their update methods run.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeRes));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeRes), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and telephony for the ringtone kind; each failure shows a long toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back by broadcast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio can only get notification and alarm sounds,
                    // which matches onCreateItemContextMenu hiding the ringtone entry there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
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

    /**
     * The playlist's current index moves even if nothing can be played, so the list highlight
     * follows the tap. Playback starts only when the adapter has an item at that position and the
     * service is connected. The service receives the playlist and a play intent carrying the track
     * index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached view makes updatePlayerUi replace the title with the service's
            // now-playing text, since it only rewrites the title when this view is null or the
            // status is empty or "no track".
            trackTitleView = null;
            // A service reference left over after a disconnect is rebound with the same intent;
            // the UI refresh then happens in onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Builds the analytics event name
    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; types other than ringtone,
     * notification and alarm throw IllegalArgumentException, so callers must pass one of these
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, because onSaveInstanceState stores it
     * and several paths compare it with the "no track" string.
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
     * The manager receives a playlist shell with this activity's id, the current modes and the
     * owner class name through a static setter before the service starts. The intent carries the
     * resource array ids and asks the manager to save after expanding. The refresh progress view
     * stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio283394_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio283394/playlist_769302_679314_283394";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio283394_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283394_track_files);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283394_track_titles);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283394_track_descriptions);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283394_track_types);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283394_playlist.json");
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * back to the saved "listIndex", 0 by default. Auto-play only starts when the service is
     * stopped, or paused on a different playlist; for example a paused service on this same
     * playlist keeps its place and autoPlayTrack is still cleared.
     */
    void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio283394));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playing), since && binds tighter than
                // ||.
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Nothing is pending, so the method returns without touching autoPlayPending.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A preferences file named after the package, not this class, so any code that opens the
        // same name reads and writes the same mode values.
        return getSharedPreferences("com.evnotro.kulbirjhinjer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name must be a RepeatMode constant name, because valueOf throws
     * IllegalArgumentException otherwise; a missing key yields OFF. The playlist and service
     * fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible or the list is
     * empty, in this activity's private preferences, together with the playlist's player state and
     * current index. refreshPlaylistAdapter reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * Most UI updates are gated by this test, so the controls stay idle while the service plays a
     * different playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is checked only from API 23 (M) on; earlier versions count it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // rules it out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, the
     * request is remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {

            // Menu isn't ready yet, so show it once it is
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Puts the seek bar and elapsed time back to zero for a stopped track, looking the seek bar up
     * if it was cleared in onStop.
     */
    private void resetSeekBar()
    {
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
     * Collapses the progress view and drops any deferred request, so a later menu creation won't
     * expand it again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up again on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track only the progress is reset, but the bar stays enabled and the
                // play or pause buttons still follow the service.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is left alone if it already shows something, so a message from an
                    // ERROR broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only within this playlist; the elapsed label
                        // follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The service is absent or playing another list, so the controls show "no track",
            // blinking stops and the rows are redrawn without a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist through the static setter, so this must be called with the
     * playlist field already set; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.action.SAVE", null, this,
                Audio283394_PlaylistManager.class);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283394_playlist.json");
        Audio283394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startStatusBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Stopping only happens once currentTimeView exists, and the label is forced visible so it
     * can't stay hidden mid-blink.
     */
    void resetStatusBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Plays the tapped track
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
     * null item gets a generic header and no track info entry, and the ringtone entry needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio283394_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // "material" is passed as it stands to the parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes back from the system write-settings screen. Access granted moves on to
        // the storage permission step with the stored kind and position; otherwise the pending
        // request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts its current index, or 0
            // without a playlist, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // When the service is playing this list, prev is delegated to it; otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
                switch (getRepeatMode())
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // The item id carries the row position set in onCreateItemContextMenu.
        int position = item.getItemId();

        // Context menu items with position -1 are in a different handler
        if (position != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                AudioItem audioItem;

                // The groupId member of the item is the corresponding context menu type
                switch (groupId)
                {
                    // The ringtone kinds first need write-settings access; if it is missing, the
                    // settings flow runs and resumes here by way of onActivityResult with the same
                    // kind and position.
                    case 1:
                        if (showRingtoneOption)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(1, position);
                            } else
                            {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (showNotificationOption)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(2, position);
                            } else
                            {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (showAlarmOption)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(3, position);
                            } else
                            {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;

                    // Share builds the text from the row's item, with the app name as fallback,
                    // and hands it to whatever app handles a plain-text ACTION_SEND.
                    case 4:
                        if (showShareOption)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String chooserText = describeItem(audioItem);
                                    if (chooserText.length() == 0)
                                    {
                                        chooserText = getString(R.string.listening_to,
                                                DeviceUtils.getAppName(Audio283394.this, defaultColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, chooserText);
                                } else
                                {
                                    Toast.makeText(Audio283394.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else
                            {
                                Toast.makeText(Audio283394.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Download then play: only remote, non-live items qualify. A PLAY intent for
                    // AudioService carries the position, playlist id, manager prefix, optional
                    // title and a pending reload of the playlist. It is wrapped in a PendingIntent
                    // that the cache service fires after the download.
                    case 11:
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                            {
                                // A fresh request code per PendingIntent matters because
                                // PendingIntent.getService returns an existing one when the
                                // request code and intent match, and extras are not part of that
                                // match; reusing a code could deliver an earlier track's extras.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String trackTitle = audioItem.title;

                                Intent downloadAndPlay = new Intent(
                                        "com.evnotro.kulbirjhinjer.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                downloadAndPlay.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", position);
                                downloadAndPlay.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);

                                if (playlist != null)
                                {
                                    downloadAndPlay.putExtra(
                                            "com.evnotro.kulbirjhinjer.extra.PLAYLIST_ID", playlist.id);
                                }

                                // Set the playlist manager action prefix so the service knows which one we're using
                                downloadAndPlay.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio283394_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty())
                                {
                                    downloadAndPlay.putExtra("com.evnotro.kulbirjhinjer.extra.TITLE", trackTitle);
                                }

                                // Add a PlaylistManager LOAD intent so playlist will be reloaded if necessary before playing
                                Intent playlistLoad = Audio283394_PlaylistManager.buildLoadIntent(
                                        this, "Audio283394_playlist.json");

                                PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), playlistLoad, 0);
                                downloadAndPlay.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        this, requestCode, downloadAndPlay, 0);

                                if (autoPlayIntent != null)
                                {
                                    // A bound cache service queues the download directly;
                                    // otherwise the service is started with the same url and the
                                    // auto-play PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload(
                                                audioItem.url, false, true, autoPlayIntent);
                                    } else
                                    {

                                        // Cache service isn't bound, so start it
                                        Intent downloadIntent = new Intent(
                                                "com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);

                                        // Download then play immediately
                                        downloadIntent.putExtra(
                                                "com.evnotro.kulbirjhinjer.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                                "com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                    // Download only, for remote, non-live items; the AUTOPLAY extra is false, so
                    // nothing plays when the download completes.
                    case 12:
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.url);
                                    return true;
                                }

                                // Cache service isn't bound, so start it
                                Intent downloadIntent = new Intent(
                                        "com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;

                    // Cancelling needs the bound cache service; without it the entry falls through
                    // to the final return true.
                    case 13:
                        if (playlist != null && audioCacheService != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop, in the next case, only act on the row that is the current
                    // track of the list the service is playing.
                    case 16:
                        if (audioService != null && playlist != null)
                        {
                            boolean playing = playlist.matches(audioService.getPlaylist());
                            if (playing && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(
                                        audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null)
                        {
                            boolean playing = playlist.matches(audioService.getPlaylist());
                            if (playing && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(
                                        audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;

                    // Restart from the beginning: the current track seeks to 0, and the stored
                    // progress for the row's url is reset to 0 when the cache service is bound, so
                    // a later play starts at the top.
                    case 18:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean success = false;
                            boolean playing = playlist.matches(audioService.getPlaylist());
                            if (playing && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                                }
                                success = true;
                            } else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                                success = true;
                            }
                            if (success)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                    // Deletes the cached file, either through the bound cache service or by
                    // starting it with a DELETE intent for the url.
                    case 19:
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(audioItem.url);
                                    return true;
                                }

                                // Cache service isn't bound, so start it
                                Intent deleteIntent = new Intent(
                                        "com.evnotro.kulbirjhinjer.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null)
            {

                // Track information
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Every entry with a real position counts as handled here, even one whose conditions
            // were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state, and reads the auto-play
     * extra before the playlist is chosen. Once the manager is idle, an expandable playlist is
     * loaded asynchronously and a fixed one is built at once from resources. While the manager is
     * busy, its result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio283394_activity_title);

        // Music controls view stub is replaced here
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = DeviceUtils.getAppNameResId(this);
        }

        // Whether the track info dialog is showing or being prepared
        boolean trackInfoActive;
        // A restored bundle brings back the track info fields, refresh flags and status text; a
        // saved pendingItem alone marks the info dialog as active, even if it was not yet showing.
        if (savedInstanceState != null)
        {

            // We are re-creating the activity (likely due to configuration change)
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoActive = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else
        {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio283394_PlaylistManager.isLoading(this))
        {

            // Playlist manager is idle, so proceed normally
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283394_track_types,
                    R.array.Audio283394_track_files);
            // A playlist loaded for a track info dialog gets a max age of 0 instead of one day.
            if (playlistExpandable)
            {

                // Expandable playlist, so signal that we need refresh
                refreshAvailable = true;

                // Only limit the playlist age when no track info dialog is involved
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else
            {

                // Non-expandable playlist, so create and use it
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio283394/playlist_769302_679314_283394";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Audio283394_track_files,
                        R.array.Audio283394_track_titles,
                        R.array.Audio283394_track_descriptions,
                        R.array.Audio283394_track_types);
                loadedExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerName = getClass().getName();
                playlist = loadedExpander.build();

                // Refresh the adapter
                refreshPlaylistAdapter();

            }
        } else
        {
            // Playlist manager is busy right now
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283394_track_types,
                        R.array.Audio283394_track_files);
                refreshAvailable = playlistExpandable;
            }

            // Show refresh progress if we know playlist is expanding
            if (Audio283394_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Explicitly volume control to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation of this activity
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is stored once in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a real foreground.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 is the track info summary; its view is inflated on each creation and kept
            // in trackInfoView for onPrepareDialog and for saving the scroll position. OK and
            // cancel both clear showingTrackInfo, so it is not restored after recreation.
            case 2:
            {
                // Inflate the view for the track information summary that we show with onPrepareDialog()
                LayoutInflater factory = LayoutInflater.from(Audio283394.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case 3:
            {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // lookup and removes the dialog so a new one is built next time; with no task
                // running, the cancel only closes it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            }
            break;
        }
        if (dialog != null)
        {
            return dialog;
        } else
        {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Move the optional share option to the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Will cause app to crash if icon reference isn't valid drawable
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here, and a refresh requested before the menu existed is
        // replayed now.
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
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
        // The lookup is cancelled and the service reference dropped, so callbacks that arrive
        // later find nothing to act on.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // This entry always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio283394.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the refreshed adapter can
                // scroll back to the same row.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                Intent shareIntent;

                String shareText = "";
                // The service's now-playing text is used when it has a track and the text is not
                // "no track", followed by the current item's link. Otherwise the current playlist
                // item is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, DeviceUtils.getAppName(Audio283394.this, defaultColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The shuffle items leave handled false, so the result comes from
            // super.onOptionsItemSelected after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            } else
            {
                return true;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved whenever the activity leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        // Sections of dialog 2 with empty text are hidden together with their heading and divider
        // line.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set all the text fields
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title falls back to a "no title" string, unlike the other
                        // sections, which are hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        } else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll to the saved position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content; scrolling earlier would have no height to move within.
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
                    } else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // Live items fetch stream info from their URL unless that URL already failed,
                    // in which case empty info is shown at once.
                    if (item.type.isLive())
                    {
                        if (isNewHtml(item.url))
                        {
                            // Request the information for the dialog
                            pendingItem = item;
                            final Audio283394_StreamInfoCallback listener = new Audio283394_StreamInfoCallback(this, item);

                            // Get shoutcast info for the dialog
                            RemoteTrackInfoTask task =
                                    new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else
                        {

                            // This URL already failed to return shoutcast info (quick return path)
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else
                    {

                        // We have an asset or file URI
                        pendingItem = item;

                        // We will be using a listener for all asset and file URI tasks
                        final Audio283394_TrackInfoCallback listener = new Audio283394_TrackInfoCallback(this, item);
                        // Asset items are opened through the AssetManager, prefixed with the
                        // playlist folder when it is not empty; e.g. folder "tracks" and url
                        // "a.mp3" give "tracks/a.mp3".
                        if (item.isAsset())
                        {

                            // We have an asset URI, so use the AssetManager to get a file descriptor for it
                            AssetMetadataTask task = new AssetMetadataTask(listener);

                            // Save as pending
                            pendingTask = task;

                            // Execute the task
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            try
                            {
                                AssetFileDescriptor afd = Audio283394.this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                // We won't get track info, so show what we have
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio283394_ShowItemInfo(this, item));
                                }
                            }
                        } else
                        {

                            // Anything else should have a file URI
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;

                            // Execute the task
                            task.execute(new String[]{item.url});
                        }
                    }
                } else
                {

                    // No item to show, so just close the progress dialog
                    if (handler != null)
                    {
                        handler.post(new Audio283394_TrackInfoFailed(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                int repeatModeRes = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        repeatModeRes = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeRes = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatModeRes = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeRes);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone kinds sent in setRingtoneWithPermission; a grant
        // sets the sound for the stored position, and a denial leaves it unset.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case so a later permission result can't reuse a stale position.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is resumed: a manager that had only expanded continues
        // expanding, and a saved playlist is reloaded if it is at most one day old.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio283394_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {

                // Continue expanding playlist
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED)
            {

                // Reload the saved playlist
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Key names match those read in onCreate, so changing one side alone would lose that piece
        // of state.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent(
                    "com.evnotro.kulbirjhinjer.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Holds bindService's return value, which is true when the bind request was accepted;
            // onServiceConnected sets it again once connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio broadcast receiver in onStart(); will unregister in onStop()
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Update the player ui
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        // Saves the expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache sync, unbinds both services, unregisters the receivers and drops view
        // references that may change before the next start.
        super.onStop();

        // Save the playlist if it's expandable and not already saving or expanding
        if (playlistExpandable && !Audio283394_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind and don't receive broadcasts while stopped
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view references while we're stopped
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        // -1 means no background colour, so only the foreground is applied; a foreground of -1
        // makes applyThemeColors fall back to the theme.
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it with the service and refresh the list, NOT_LOADED starts an
     * expansion, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its list matches the old one, which means the service should be
                // moved onto the new instance. With no service it is false.
                boolean initialized = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Sync the loaded playlist with corresponding member objects
                Playlist loaded = Audio283394_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with the playlist the service is playing
                    syncLoadedPlaylist(playlist);

                    // Refresh the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (initialized)
                    {

                        // Make sure service points to loaded playlist instance
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the player ui
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startStatusBlink();
                        }
                    }
                }
            } else if ("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved playlist, so expand it
                startPlaylistExpand();

            } else if ("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same rule as the LOADED branch; the expanded list is not saved here because the
                // expand request already asked the manager to save.
                boolean initialized = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Sync the loaded playlist with corresponding member objects
                Playlist loaded = Audio283394_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with the playlist the service is playing
                    syncLoadedPlaylist(playlist);

                    // Refresh the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the service with the new playlist
                    if (initialized)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Clear the refresh progress action
                hideRefreshAction();
            } else if ("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            } else if ("com.evnotro.kulbirjhinjer.Audio283394.PlaylistManager.broadcast.ERROR".equals(action))
            {

                String value = intent.getStringExtra(
                        "com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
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
     * Updates the player controls from audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't update if we aren't playing the current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED".equals(action))
            {

                // The state extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                String stateString = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.STATE");
                intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing already shows the pause button and resets the progress, so the
                    // controls react before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping blanks the title unless it already reads "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position uses the same units as the seek bar and the time
                    // formatter.
                    int seekPosition = intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". When the service is stopped and the title shows
                // anything other than "no track", the new text is blanked instead, e.g. stale text
                // arriving after a stop.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.evnotro.kulbirjhinjer.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title until the next title update.
                String message = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Runs on a background thread with the activity reference set by its creator before execute.
     * It reconciles each playlist item's cache flag and status with the files on disk and the
     * service's playback, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio283394 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {

            // Brings the cache status of the playlist items up to date
            boolean needUpdate = false;
            // Nothing happens without a playlist and a bound cache service; the task then reports
            // no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheAvailable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands for the
                    // playing item; the checks below also require playing, so no row is marked as
                    // playing.
                    AudioItem playingItem =
                            playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;
                            boolean isTrackPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)
                                {

                                    // Item is supposed to be cached; if it isn't, clear the flag
                                    if (!(cacheAvailable && activity.cachedFileExists(fromUri)))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                fromUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {

                                    // Downloaded item; flag it as cached if the file exists
                                    if (cacheAvailable && activity.cachedFileExists(fromUri))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheItemStatus downloadStatus = cacheItem.status;
                                // Queued downloads resume only with a network connection, and only
                                // for remote, non-live items.
                                if (downloadAllowed && downloadStatus == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((downloadStatus == CacheItem.CacheItemStatus.PLAYING
                                        || downloadStatus == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playing || !isTrackPlaying))
                                {

                                    // Item is no longer playing; clear the status
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheItemStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            if (playing && isTrackPlaying)
                            {

                                // Item is playing; set status
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.
                                            setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else
                {

                    // No audio service, so just sync cache flags
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;
                            if (activity.audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    if (cacheAvailable && activity.cachedFileExists(fromUri))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(
                                            fromUri, false);
                                } else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(fromUri))
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null)
            {

                // Update the recycler view adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
