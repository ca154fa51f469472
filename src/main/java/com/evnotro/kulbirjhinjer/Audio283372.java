/*
 * Shows a list of audio tracks with play, pause, previous and next controls, a seek bar, shuffle
 * and repeat modes, and per-track context actions such as setting a ringtone, sharing, downloading
 * and showing track info. The track list is built directly from resource arrays, or a playlist
 * manager service is asked to load or expand it; the manager's reply arrives as a local broadcast.
 * Playback runs in a bound AudioService, and cache state comes from a bound AudioCacheService.
 * onStart binds both services and registers local receivers for service state, ringtone results
 * and playlist results, and onStop saves, unbinds and unregisters them in turn. The fields
 * playlist, audioService and cacheService are the shared state that nearly every handler reads,
 * and each handler checks them for null first, because a broadcast or a user tap can arrive before
 * the binding has finished.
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
 * Handles three kinds of user input: taps on the transport buttons (View.OnClickListener), taps on
 * list rows (onItemClick), and long-press menus on rows (onCreateItemContextMenu and
 * onContextItemSelected). Its state also changes in response to service connections and local
 * broadcasts. All of these callbacks run on the main thread and share the instance fields below.
 */
@SuppressWarnings("unused")
public class Audio283372 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Dialog ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog shown while a task fetches
     * metadata, and showTrackInfo swaps it for DIALOG_TRACK_INFO once the result is ready.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can
     * tell by the code whether the user was setting a ringtone, a notification sound or an alarm
     * sound. setSoundWithPermission maps them to the matching RingtoneManager type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Context menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * track index in the item id, and onContextItemSelected reads them back the same way:
     * getGroupId() picks the action and getItemId() gives the track.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_ENQUEUE_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_DO_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_DELETE_FILE_ID = 19;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_QUEUE_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REPLAY_ID = 18;

    /**
     * -1 means "not resolved yet". onCreate fills it from DeviceUtils.getAppNameResId, and the
     * share code passes it to DeviceUtils.getAppName when it needs a fallback message.
     */
    int appThemeIndex = -1;
    /**
     * pendingTrackType and pendingTrackIndex carry a set-sound request across the permission
     * rationale dialog, the runtime permission callback and the write-settings screen (request
     * code 50). A value of -1 means no request is pending, and every completion or cancel path
     * resets both fields to -1.
     */
    private int pendingTrackType = -1;
    private int pendingTrackIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's own track list. The manager broadcasts can replace it with a loaded or
     * expanded list, and onServiceConnected can replace it with the service's instance when the
     * two lists match.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playbackConnection, and cleared in onDestroy. It stays null until the
     * first connection arrives, which is why the UI methods check it before use.
     */
    private AudioService audioService;
    /**
     * Set by CacheConnection when the cache service connects, and cleared in onStop when the
     * service is unbound.
     */
    private AudioCacheService cacheService;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the visible text instead of queuing another
     * toast behind it.
     */
    private Toast toast = null;
    private View infoView;
    /**
     * The metadata task in flight and the item it was started for. pendingItem is also written to
     * the saved state, so a recreated activity can show the progress dialog again and restart the
     * fetch.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Declared volatile so that a write from any thread is seen by the main thread. isNewErrorHtml
     * compares a stream URL against it to decide whether to query that stream again, and it is
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Both tints are replaced by applyToolbarColors in onCreate and again in onToolbarSwatchReady.
     * normalTint colours active controls and text; accentTint colours the shuffle and repeat
     * indicators when they are in their off state.
     */
    private int normalTint = -1 & (~Intent.FLAG_RECEIVER_REPLACE_PENDING);
    private int accentTint = -1 & (~Intent.FLAG_RECEIVER_REPLACE_PENDING);
    /**
     * serviceBinding becomes true as soon as bindService is called, and serviceBound becomes true
     * once the connection arrives. onStart checks both flags to avoid binding twice, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Background pass that reconciles cache entries with the files on disk. It is started by
     * CacheConnection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private boolean cacheBound;
    /**
     * The texts shown in the track info dialog. They are filled by showTrackInfo and saved to and
     * restored from the instance state, so an open dialog survives recreation. showingTrackInfo is
     * true while the dialog is up, and infoScrollY is the scroll offset of the description.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    int infoScrollY;

    private CacheBinding cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate both the context menu entries that onCreateItemContextMenu adds and the actions in
     * onContextItemSelected. showShareAction decides whether the share item stays in the options
     * menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Null until onCreateOptionsMenu runs, or when the menu has no refresh item.
     * startRefreshAnimation checks it to decide whether to start the spinner now or later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The title text shown most recently. Several methods compare it with the no_track string to
     * decide whether the title should be replaced or cleared.
     */
    private String statusText;
    /**
     * Set when startRefreshAnimation is called before the refresh item exists; onCreateOptionsMenu
     * then starts the spinner.
     */
    private boolean startProgressWhenReady;
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 if there is none.
     * It is used once, by refreshPlaylistView or onServiceConnected, whichever first finds both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Views looked up lazily and cached. onStop and playTrack set titleView and seekBar back to
     * null so that the next use looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int swatchColor;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop, and it is kept in
     * the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Asks for playback from track 0 once both the playlist and the service are ready. onCreate
     * clears it, and refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean startPlayPending;

    /**
     * Builds the share text "title (album, artist, year)", including only the parts that are
     * non-empty, then appends the item's URL when hasLink() is true. The year field is held in a
     * local named genre. For example, title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". An item with no title falls back to its URL alone. Whatever the result,
     * it is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String playMessage = "";
        if ((item != null) &&
            (item.title != null) &&
            (item.title.length() > 0))
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String genre = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasGenre = ((genre != null) && (genre.length() > 0));
            if (hasAlbum || hasArtist || hasGenre)
            {
                playMessage = title + " (";
                if (hasAlbum)
                {
                    playMessage += album;
                    if (hasArtist)
                    {
                        playMessage += ", " + artist;
                    }
                    if (hasGenre)
                    {
                        playMessage += ", " + genre;
                    }
                }
                else if (hasArtist)
                {
                    playMessage += artist;
                    if (hasGenre)
                    {
                        playMessage += ", " + genre;
                    }
                }
                else if (hasGenre)
                {
                    playMessage += genre;
                }
                playMessage += ")";
            }
            else
            {
                playMessage = title;
            }
            if (item.hasLink())
            {
                if (playMessage.length() > 0)
                {
                    playMessage += " ";
                }
                playMessage += item.url;
            }
        }
        else if ((item != null) &&
            (item.url != null) &&
            (item.url.length() > 0))
        {
            playMessage = item.url;
        }
        return getString(R.string.listening_to, playMessage);
    }

    /**
     * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. If the permission is
     * granted, the ringtone service starts at once and the pending fields are cleared. If not,
     * either a rationale dialog or the system prompt is shown, and onRequestPermissionsResult
     * finishes the job using pendingTrackIndex. This method is also re-entered from
     * onActivityResult after the write-settings screen.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingTrackType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingTrackType is used as the request code so the result
                                    // routes to the matching case in onRequestPermissionsResult.
                                    // pendingTrackIndex is left set for that handler to read.
                                    ActivityCompat.requestPermissions(Audio283372.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Cancel, or any other button, drops the pending request so
                                    // that a later permission result cannot act on stale values.
                                    pendingTrackType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingTrackType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Dismissing with back or an outside touch also drops the pending
                            // request.
                            pendingTrackType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the permission code to its RingtoneManager type: 1 gives TYPE_RINGTONE, 2 gives
            // TYPE_NOTIFICATION and 3 gives TYPE_ALARM. Any other value starts nothing.
            switch (type)
            {
                case PERMISSION_SET_RINGTONE:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_SET_NOTIFICATION_SOUND:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_SET_ALARM_SOUND:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The service was started synchronously, so nothing is left pending.
            pendingTrackType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service with the JSON file name and a maximum
     * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled in PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 ms,
     * which is one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.action.LOAD",
            null, this, Audio283372_PlaylistManager.class);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283372_playlist.json");
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * May be called off the main thread, so the dialog work is posted to handler. The pending
     * fields are cleared at once so that a cancel of the progress dialog does not cancel a task
     * that has already finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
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
                    // removeDialog discards the progress dialog instance, so the next request
                    // creates a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Uses == against the value returned by ShoutcastInfo.empty(), so only null or
                    // that exact object counts as having no stream metadata.
                    if (info == null ||
                        info == ShoutcastInfo.empty())
                    {
                        infoTitle = item.title;
                    }
                    else
                    {
                        // Puts the stream's current song under the item title after a blank line.
                        // For example, "Radio One" and song "Tune" give "Radio One", an empty
                        // line, then "Tune".
                        final String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // Builds five status lines: online or offline (decided by whether
                        // info.online is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate. Each line except the last ends with the
                        // platform line separator.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                                                 R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that nothing from an earlier item
                    // carries over; onPrepareDialog hides any section whose text is empty.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time, but onPrepareDialog on
                    // every showing, which is where these fields are copied into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, draws the shuffle icon in accentTint, the off look.
     * SHUFFLE keeps the current drawable and switches to normalTint, the active look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling when SHUFFLE
     * is chosen. Then it updates the icon, saves the mode under "PLAYLIST_MODE" (read back by
     * getSavedShuffleMode) and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // onServiceConnected can make both fields point to the same list. When
                // hasSameOrder reports that the service list already matches, it is not shuffled a
                // second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a getSavedShuffleMode call straight
                // afterwards, such as from onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF, and any unexpected mode, shows the plain repeat icon in accentTint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS shows the plain icon, both in normalTint. The later
     * setColorFilter call is the one that stays on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated first so that playback in progress follows the new mode. Then the
     * local list, the icon and the "REPEAT_MODE" preference are updated, and the optional toast is
     * shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener is attached to OK and Cancel, and it tells them apart by the which
     * argument. The cancel listener covers back and outside-touch dismissal, which trigger neither
     * button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when isPlaying is true and the service is working on this
     * activity's list; in every other case the play button is shown. Both buttons are looked up
     * lazily because this method can run before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            // Change play button to pause button.
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Change pause button to play button.
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Null and empty messages are ignored. The toast is created once with empty text and then has
     * its text replaced for each message.
     */
    private void showToast(final String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio283372.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Start the {@link SetRingtoneService} to set device ringtone, notification sound or alarm sound.
     *
     * @param trackIndex correct {@link AudioItem} index.
     * @param type {@link RingtoneManager#TYPE_RINGTONE},
     *         {@link RingtoneManager#TYPE_NOTIFICATION} or
     *         {@link RingtoneManager#TYPE_ALARM}.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        // Setting a sound needs mounted external storage; otherwise the user gets a toast naming
        // the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // The index is validated before getItem, so a stale index from a context menu or
                // permission round trip reports an error toast instead of looking up a missing
                // item.
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null)
                {
                    // Live streams cannot become a sound. A ringtone also needs a device that
                    // isPhoneDevice accepts, while notification and alarm sounds are allowed on
                    // any device.
                    if (track.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Hands the item, the playlist's asset folder and the RingtoneManager type to
                    // SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts are listened for
                    // by the receiver registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request as pending, then asks for confirmation before opening the system
     * write-settings screen for this package with request code 50. onActivityResult re-checks
     * canWriteSettings and continues through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingTrackType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evnotro.kulbirjhinjer"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingTrackType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingTrackType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingTrackType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Looks up the total time view lazily; if the layout has no such view, the call does nothing.
     */
    private void setTotalTimeText(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Apply the toolbar colors to the music controls.
     * @param toolbarColor
     *          Color to apply, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // When toolbarColor is -1 and the theme's toolbar_theme attribute resolves to 0,
        // normalTint keeps its previous value.
        if (toolbarColor == -1)
        {
            // Read the toolbar theme's primary color instead.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                normalTint = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            normalTint = toolbarColor;
        }
        // Use the same color for accented items, adjusted by the toolbar theme if possible.
        accentTint = normalTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), normalTint);
        }
        
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null)
        {
            btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null)
        {
            btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(normalTint);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(normalTint);
        }

        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        // These starting tints are overridden by updateShuffleIcon and updateRepeatIcon, which set
        // the indicator tint according to the current mode.
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null)
        {
            txt.setTextColor(normalTint);
        }
    }

    private void setCurrentTimeText(String currentTimeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Moves the list's cursor to the index and checks through the adapter that the row exists. It
     * then gives the service this list and starts the play action with TRACK_INDEX. Starting the
     * service as well as binding it keeps playback going after the activity unbinds. If not yet
     * bound, it binds, and playbackConnection refreshes the UI on connect; otherwise it refreshes
     * the UI at once. recyclerView must already be set, because it is used without a null check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio283372.this, audioService.getClass());
                intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so that the next setTrackTitle looks the view up again.
                titleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Get the name of the analytics event.
     * 
     * @return
     * The analytics event name.
     */
    private static String analyticsEventName()
    {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the label for an Android sound type.
     * @param type
     *  {@link RingtoneManager#TYPE_RINGTONE},
     *  {@link RingtoneManager#TYPE_NOTIFICATION} or
     *  {@link RingtoneManager#TYPE_ALARM}
     * @return
     *  "ringtone", "notification sound" or "alarm sound"
     *  or throws {@link IllegalArgumentException} for other options.
     */
    private String getSoundTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons with no_track
     * still reflect the title that was requested.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Expand the playlist (again).
     */
    private void expandPlaylist()
    {
        // Registers a new playlist built from the saved shuffle and repeat modes as the manager's
        // current playlist before sending EXPAND with the ids of the four resource arrays.
        // SAVE_AFTER_EXPANDING asks for the file to be written afterwards. The spinner runs until
        // a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, stops it.
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283372_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio283372/playlist_769302_679314_283372";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerName = getClass().getName();
        Audio283372_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283372_track_files);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283372_track_titles);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283372_track_descriptions);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283372_track_types);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283372_playlist.json");
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the scroll position saved by savePlaybackState, and finally consumes any
     * pending auto-play request.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283372));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list. A
                // paused track from this same list is left paused. In both cases the request is
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            }
            else if (startPlayPending)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                startPlayPending = false;
            }
        }
    }

    /**
     * Named preference file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnotro.kulbirjhinjer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name. The chain that falls back to the list, then the service,
     * then OFF runs when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, using the "PLAYLIST_MODE" key and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under "listIndex" (0 when none is fully visible) and, when
     * a playlist exists, its player state name and current index. Called from onPause and before a
     * refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Get current scroll position.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION)
            {
                firstItemPosition = 0;
            }

            // Save current scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemPosition);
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
     * Checks only that the service holds a matching list, not that anything is playing, so it
     * stays true while playback is paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The write-settings permission exists from API 23 (M); earlier releases grant it
     * automatically, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Check whether the device type is phone.
     * @return
     * True on phone devices, false on any other device type.
     */
    private boolean isPhoneDevice()
    {
        // A missing telephony service is treated as a phone. Otherwise any phone type other than
        // PHONE_TYPE_NONE counts.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phone;
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. When the item does not
     * exist yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    void startRefreshAnimation()
    {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or with the service working on another list, the controls are reset
            // to 0:00, the no_track title is shown and blinking stops. The rows are redrawn so
            // that no row stays marked as current.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is applied only when no title has been set yet,
                // or when the title is still no_track, so a title set by a broadcast is not
                // overwritten.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String timeString;
                // A position of -1 means the position is unknown, so the bar and the time text
                // show 0. The duration is treated the same way.
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    timeString = TimeFormatter.format(seekPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                int duration = audioService.getDuration();
                timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeString);

                if (audioService.isPlaying())
                {
                    // Starts the once-per-second progressUpdater; it keeps rescheduling itself
                    // only while the service reports that it is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Reacts only to drags by the user. A seek is sent only when the service plays
                    // this list, but the time text follows the thumb either way.
                    if (fromUser && (Audio283372.this.audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            Audio283372.this.audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Save the playlist. */
    private void savePlaylist()
    {
        // Registers the activity's list as the manager's current playlist, then asks the manager
        // to write it to the JSON file.
        Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.action.SAVE",
                null, this, Audio283372_PlaylistManager.class);
        intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", "Audio283372_playlist.json");
        Audio283372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void stopBlinking()
    {
        // Restores visibility after stopping, because the blink may have left the time hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Let the service play the given playlist, keeping the service's current track if the lists match.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // If the service holds a different list that does not match newList, the method returns
        // and keeps the service on its own list. For a matching but different instance, the
        // current track is carried over: the service's index is kept if its item is the item being
        // played, and otherwise the item is looked up in newList, first as an item and then by
        // URL. For example, if the service sits at index 3 but its current item is at 5 in
        // newList, index 5 becomes current. The player state is copied and newList is handed to
        // the service.
        if (audioService != null && newList != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                Playlist.reset();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new list.
                if (!service.isIdenticalTo(playlist))
                {
                    if (!service.matches(newList))
                    {
                        return;
                    }
                    // Make same track the current track ...
                    // first trust service playlist if valid.
                    int trackIndex = service.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(service.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newList.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex))
                    {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() 
    { 
        return getString(R.string.Audio283372_activity_title); 
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() 
    { 
        return false; 
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the shared static checker this activity and the "material" key.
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
        switch (requestCode)
        {
            // Return from the write-settings screen. resultCode is not consulted; canWriteSettings
            // re-checks the permission itself, and a pending request continues only when the
            // permission is granted.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingTrackType != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingTrackType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingTrackType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // region [View.OnClickListener implementation]
    @Override
    public void onClick(View v)
    {
        // Play gives the service this list and plays its current index (0 when there is no list)
        // with PLAYER_TYPE 0. Pause and stop send the service's matching action. Previous and next
        // go to the service only while it plays this list; otherwise they just move the list's
        // cursor and redraw the rows, without starting playback.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio283372.this, audioService.getClass());
                    intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(
                            new Intent(audioService.getPauseAction(), null, Audio283372.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(
                            new Intent(audioService.getStopAction(), null, Audio283372.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(
                            new Intent(audioService.getPrevAction(), null, Audio283372.this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist())
                {
                    startService(
                            new Intent(audioService.getNextAction(), null, Audio283372.this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
                // list's field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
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
    // endregion

    // region [AudioListAdapter.OnItemClickListener implementation]
    /**
     * Handle a {@link RecyclerView} item click.
     * @param position
     * The position of the item clicked by the user.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    // endregion

    // region [AudioListAdapter.OnContextMenuListener implementation]
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected decodes. The ringtone entry is added only on devices that
        // isPhoneDevice accepts.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption &&
                    isPhoneDevice())
            {
                menu.add(CONTEXT_MENU_SET_RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(CONTEXT_MENU_SET_ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(CONTEXT_MENU_SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 marks an entry that is
        // not one of these, and it goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_TRACK_INFO_ID:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        // Only the item is recorded here. onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the matching metadata task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE_ID:
            {
                if (showRingtoneOption)
                {
                    // Without the write-settings permission, the user is first sent to the system
                    // screen; the storage check follows once onActivityResult returns.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_ID:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_ID:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE_ID:
            {
                if (showShareOption)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Broadcast action: Android share string.
                            String playMessage = buildNowPlayingText(audioItem);
                            // The fallback uses the app name when the built message is empty.
                            if (playMessage.length() == 0)
                            {
                                playMessage = getString(R.string.listening_to, DeviceUtils.getAppName(this, appThemeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playMessage);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ENQUEUE_DOWNLOAD_ID:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only remote, non-live items can be downloaded.
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLive())
                    {
                        // A fresh request code from IdGenerator keeps each download's
                        // PendingIntent separate. PendingIntent treats intents that differ only in
                        // their extras as the same one, so a shared code would reuse the earlier
                        // intent's extras.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String localTitle = audioItem.title;

                        // Playback intent handed to the download.
                        Intent playIntent = new Intent("com.evnotro.kulbirjhinjer.audio.action.PLAY", null, Audio283372.this, AudioService.class);
                        playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                        {
                            playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio283372_PlaylistManager.getActionPrefix());
                        if (localTitle != null && !localTitle.isEmpty())
                        {
                            playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.TITLE", localTitle);
                        }
                        // Intent to reload the playlist.
                        Intent loadIntent = Audio283372_PlaylistManager.createLoadIntent(this,
                                "Audio283372_playlist.json");
                        playIntent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set to true and the same PendingIntent
                            // starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DO_DOWNLOAD_ID:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && 
                            audioItem.isRemote() &&
                            !audioItem.type.isLive())
                    {
                        // Same route as the queued download, but with no play intent and AUTOPLAY
                        // set to false.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
            {
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null &&
                        cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_ID:
            case CONTEXT_MENU_QUEUE_ID:
            {
                playTrack(trackIndex);
                logEvent = true;
                break;
            }
            case CONTEXT_MENU_PAUSE_ID:
            {
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track, so a menu opened on another row does nothing.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio283372.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP_ID:
            {
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio283372.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_REPLAY_ID:
            {
                if (audioService != null &&
                        playlist != null)
                {
                    boolean changed = false;
                    // On the current track, replay seeks to 0 and resets the stored progress. On
                    // any other track only the stored progress is reset, and that needs the cache
                    // service. Rows are redrawn only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_FILE_ID:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Like downloads, deletion goes to the bound service directly or is sent
                        // as a DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        if (logEvent)
        {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the music controls, wires the buttons, sets up the list, restores the track
        // info and menu state from the bundle, and then gets the playlist in one of three ways: it
        // waits for a manager job already running, asks the manager to load, or builds the list
        // from resources right away.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio283372_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking the stub's id.
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appThemeIndex == -1)
        {
            appThemeIndex = DeviceUtils.getAppNameResId(this);
        }
        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the activity was interrupted
            // while getting track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog, or a fetch that was in progress, means the playlist load below
            // passes a maximum age of 0 instead of one day.
            getTrackInfo = showingTrackInfo || pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Reading extras here happens before any playlist exists, so the auto-play index waits
            // in autoPlayTrack until a list and the service are both available.
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // Load the playlist from storage, or build it from the resource arrays.
        if (Audio283372_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is still busy, no new request is sent and the running job's
            // broadcast delivers the list. The expandable flag is computed only on a fresh start;
            // after recreation it comes from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283372_track_types, R.array.Audio283372_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio283372_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283372_track_types, R.array.Audio283372_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // For a list that needs no expanding, it is built synchronously from the four
                // resource arrays, with the saved modes applied.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio283372/playlist_769302_679314_283372";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio283372_track_files,
                        R.array.Audio283372_track_titles,
                        R.array.Audio283372_track_descriptions,
                        R.array.Audio283372_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // The toolbar theme's colour is used until onToolbarSwatchReady supplies the real toolbar
        // colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the metadata task, so no track info
                        // dialog follows. If the task has not been created yet, nothing is
                        // cleared.
                        if (pendingTask != null) 
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog clears the flag, so it is not reopened after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its share icon; when share is disabled
        // it is removed.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If a refresh started before the
        // menu existed, its spinner starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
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
        // Cancels a running metadata task so that its callback cannot show a dialog on a destroyed
        // activity.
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
        int resId = item.getItemId();
        switch (resId)
        {
            // The shuffle cases leave handled false, so these items are also passed to the base
            // class.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat items are consumed only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                handled = true;
                // Saves the scroll position first, since the expanded list will be rebound to the
                // adapter.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                handled = true;
                String playMessage = "";
                // If the service has a track, the message comes from its now-playing text (unless
                // that is no_track) plus the link of the current item. Otherwise it is built from
                // the list's current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Broadcast action: Android share string.
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        if (title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            playMessage = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (playMessage.length() > 0)
                        {
                            playMessage += " ";
                        }
                        playMessage += currentItem.url;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    playMessage = buildNowPlayingText(currentItem);
                }
                if (playMessage.length() == 0)
                {
                    playMessage = getString(R.string.listening_to, DeviceUtils.getAppName(this, appThemeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playMessage);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio283372.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here stores the scroll position and current track even if the activity is later
        // killed without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden otherwise, so the views reused from an earlier item show
                // no stale sections.
                if (showingTrackInfo && (infoView != null))
                {
                    // Display title.
                    TextView txt = (TextView) infoView.findViewById(R.id.title_text);
                    if (txt != null)
                    {
                        txt.setText(
                                (infoTitle != null && infoTitle.length() > 0) ?
                                        infoTitle : getString(R.string.track_has_no_title));
                    }
                    // Display artist(s).
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    txt = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null)
                        {
                            txt.setText(infoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null)
                        {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    // Display album name(s).
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    txt = (TextView) infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null)
                        {
                            txt.setText(infoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null)
                        {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    // Display release year.
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    txt = (TextView) infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null)
                        {
                            txt.setText(infoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null)
                        {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    // Display information from Shoutcast servers.
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null)
                        {
                            txt.setText(infoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null)
                        {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    // Display track description and restore its scroll position.
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    txt = (TextView) infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null)
                        {
                            txt.setText(infoDescription);
                            txt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting defers the scroll until after the pending layout pass;
                                // before that the description has no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null)
                        {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses how to fetch metadata. A live stream is queried with RemoteTrackInfoTask
                // unless its URL equals lastBadHtml, in which case empty info is shown at once. An
                // asset is read through a file descriptor. Any other item is read by
                // FileMetadataTask from its URL. The callbacks receive this activity and the item.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    boolean isStream = item.type.isLive();
                    if (isStream)
                    {
                        if (isNewErrorHtml(item.url))
                        {
                            pendingItem = item;
                            Audio283372_StreamInfoCallback infoCall = new Audio283372_StreamInfoCallback(this, item);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCall);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    Audio283372_TrackInfoCallback infoCall =
                        new Audio283372_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask =
                            new AssetMetadataTask(infoCall);
                        pendingTask = assetTask;
                        try {
                            String filePath = item.url;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder. For example,
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder uses the URL unchanged.
                            if ((folderPath != null) && !"".equals(folderPath))
                            {
                                filePath = folderPath + "/" + filePath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and
                            // Audio283372_ShowItemInfo is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio283372_ShowItemInfo(this, item));
                            }
                            return;
                        }
                    }
                    FileMetadataTask metadataTask =
                        new FileMetadataTask(infoCall);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{item.url});
                    return;
                }
                // With no pending item, such as after a restore without one,
                // Audio283372_TrackInfoFailed is posted.
                if (handler != null)
                {
                    handler.post(new Audio283372_TrackInfoFailed(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the shuffle and repeat submenu entries that match the saved modes; any repeat mode
        // other than ONE_TRACK or ALL_TRACKS ticks the off entry.
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null)
        {
            SubMenu shuffleModeMenu = subMenu.getSubMenu();
            if (shuffleModeMenu != null)
            {
                int menuId = R.id.shuffle_mode_off;
                if (getSavedShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleModeMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null)
        {
            SubMenu repeatModeMenu = subMenu.getSubMenu();
            if (repeatModeMenu != null)
            {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem item = repeatModeMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
            {
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared for every request code, including codes passed on to the
        // base class.
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reload, and if needed, expand the playlist.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus result = Audio283372_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate show the progress dialog again and restart the
        // fetch.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // saved value is left out and onCreate restores 0.
        if (showingTrackInfo && (infoView != null))
        {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Get the {@link AudioService} instance on startup. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, then brings the UI up to date and starts
        // the blink if playback is paused. It then reconciles the lists: an empty service list
        // receives this activity's list, while a matching one is adopted by the activity and the
        // adapter, so both share one instance with its index and state. Any pending auto-play runs
        // last, and the icons are refreshed from the saved modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    boolean sameList = playlist.matches(serviceList);
                    if (sameList)
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its reference, and serviceBinding
            // stays as it was.
            serviceBound = false;
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on every start, so a preference changed elsewhere takes effect on return.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action, together with BIND_AUTO_CREATE, creates the service if it is not
            // running; the connection callback then sets audioService.
            Intent intent = new Intent("com.evnotro.kulbirjhinjer.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra(
                "com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE",
                0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //<editor-fold desc="Receivers">
        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent inside this process. Each
            // receiver is registered once and is unregistered and nulled in onStop.
            IntentFilter intentFilter = new IntentFilter(
                "com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        //</editor-fold>
        updatePlaybackUi();
    }

    // region [Save playback state/restore it]
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // cancels the cache pass, unbinds both services and unregisters the receivers. titleView
        // and seekBar are nulled so they are looked up again after the next start.
        super.onStop();
        if (playlistExpandable && !Audio283372_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // serviceBinding is checked too, so a bind whose connection has not arrived yet is
            // still released.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        //<editor-fold desc="Receivers">
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //</editor-fold>
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    // endregion

    private CacheConnection cacheConnection = new CacheConnection();
    /**
     * Class for interacting with the main interface of the service.
     */
    private final class CacheConnection implements ServiceConnection
    {

        /**
         * The cache service is switched to the shared audio_cache.dat file, and the per-activity
         * Audio283372_cache.dat is merged into it and deleted. Then a PlaylistCacheTask reconciles
         * the entries against this activity's list. The activity field must be set before execute,
         * because the task reads everything through it.
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Merge audio_cache with Audio283372_cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio283372_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio283372.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // wasPlaying is computed before the list is replaced. It is true when the service has
            // no list or its list matches the old one.
            if ("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = (audioService != null) &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio283372_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The saved shuffle and repeat modes override whatever the loaded file
                    // carried, so the user's current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A loaded list is written straight back to the file.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved copy exists, the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = (audioService != null) &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expanded = Audio283372_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // No savePlaylist call here; the EXPAND request was sent with
                    // SAVE_AFTER_EXPANDING set.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.evnotro.kulbirjhinjer.Audio283372.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String serviceStatus = intent.getStringExtra(
                        "com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS");
                if (serviceStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about some other list are ignored so they do not disturb this screen.
            boolean playingCurrentList = isPlayingCurrentPlaylist();
            if (!playingCurrentList)
            {
                return;
            }
            if ("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.STATE");
                intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch(state)
                {
                    // Preparing shows the pause button and the new title and resets the position.
                    // Playing runs the full UI refresh, which also restarts the progress updater.
                    // Paused shows the play button and starts blinking the time. Stopped resets
                    // the position and clears the title unless it already reads no_track.
                    case Preparing:
                    {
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
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the row marked as playing follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra(
                            "com.evnotro.kulbirjhinjer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives after playback has
                // stopped blanks the title instead, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.evnotro.kulbirjhinjer.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } 

    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the seek bar's thread, the main thread, and reschedules itself every 1000 ms
        // only while the service is playing, so pausing or stopping ends the loop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        // ProgressBar clamps progress into its range, so -1 shows as 0.
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread and walks the playlist, stopping early if cancelled. For each URL
     * that has a cache entry, it reconciles the cached flag and status with the files on disk.
     * When the service is bound, it also starts QUEUED downloads while connected and keeps
     * PLAYING, STREAMING and PAUSED in line with the service. It returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio283372 activity;
        
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean hasChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Cached files count only while storage is readable. Otherwise fileExists is always
                // false, so flagged entries lose their flag and DOWNLOADED entries fall back to NONE.
                boolean canUseCachedFile = NetworkState.isStorageReadable();
                boolean canDownloadFile = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean trackIsCurrentTrack = 
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // and trackIsCurrentTrack, which is false in that case, gates every use of
                    // playThis.
                    AudioItem currentTrack = trackIsCurrentTrack ?
                        activity.audioService.getCurrentItem() : 
                        AudioItem.empty();
                    int count = activity.playlist.size();
                    AudioItem trackItem;
                    CacheItem cacheItem;
                    boolean playThis = false;
                    for (int trackIndex = 0;
                        trackIndex < count && !isCancelled();
                        trackIndex++)
                    {
                        trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem == null)
                        {
                            continue;
                        }
                        String url = trackItem.url;
                        playThis = trackItem.isSameAs(currentTrack);
                        if (activity.cacheService.hasEntry(url))
                        {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            // A cached entry whose file is gone loses its flag. A DOWNLOADED entry
                            // is flagged when its file exists and reset to NONE when it does not.
                            // For example, if the file for a DOWNLOADED URL was deleted, its
                            // status becomes NONE and hasChanged becomes true.
                            if (cacheItem.cached)
                            {
                                boolean fileExists = canUseCachedFile &&
                                    activity.cacheService != null &&
                                    url != null && 
                                    url.length() > 0 && 
                                    new File(activity.cacheService.getCachedPath(url)).exists();
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    hasChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                boolean fileExists = canUseCachedFile &&
                                    activity.cacheService != null &&
                                    url != null && 
                                    url.length() > 0 && 
                                    new File(activity.cacheService.getCachedPath(url)).exists();
                                if (fileExists)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                                hasChanged = true;
                            }
                            // The status is read from the cacheItem fetched at the start of this
                            // iteration.
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (canDownloadFile &&
                                (status == CacheItem.CacheItemStatus.QUEUED))
                            {
                                if (trackItem.isRemote() && !trackItem.type.isLive())
                                {
                                    activity.cacheService.downloadFile(trackItem.url);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING) ||
                                     (status == CacheItem.CacheItemStatus.STREAMING))
                            {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item is marked STOPPED, so only one row can show as playing.
                                if (!trackIsCurrentTrack || !playThis)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while it plays, depending on isStreaming, and PAUSED while it is paused.
                        if (trackIsCurrentTrack && playThis)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                }
                                hasChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the file checks run. An existing cached file, or
                    // an entry in any other status, moves on without marking a change.
                    int count = activity.playlist.size();
                    AudioItem fromItem;
                    CacheItem cacheItem;
                    for (int trackIndex = 0;
                        trackIndex < count && !isCancelled();
                        trackIndex++)
                    {
                        fromItem = activity.playlist.getItem(trackIndex);
                        if (fromItem == null)
                        {
                            continue;
                        }
                        String url = fromItem.url;
                        if (activity.cacheService.hasEntry(url))
                        {
                            cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = canUseCachedFile &&
                                    activity.cacheService != null &&
                                    url != null && 
                                    url.length() > 0 && 
                                    new File(activity.cacheService.getCachedPath(url)).exists();
                                if (fileExists)
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                boolean fileExists = canUseCachedFile &&
                                    activity.cacheService != null &&
                                    url != null && 
                                    url.length() > 0 && 
                                    new File(activity.cacheService.getCachedPath(url)).exists();
                                if (fileExists)
                                {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            hasChanged = true;
                        }
                    }
                }
            }
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled()
        {

        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so the unboxing here cannot meet
            // null.
            Boolean hasChanged = (Boolean)result;
            // Refresh list when cached files have changed.
            if (!isCancelled() && hasChanged)
            {
                if (activity.recyclerView != null)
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

    /** Blinks the current time while playback is paused. */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        // Each tick flips the time text between visible and invisible. AudioServiceReceiver and
        // onServiceConnected start the timer on pause, and stopBlinking stops it and leaves the
        // text visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ?
                        View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // Set the background color of the music_controls layout.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout; onCreate expects it to contain the music_controls stub
        // and the recycler view.
        setContentView(R.layout.audio_main);
    }
}
