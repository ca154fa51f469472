/*
 * Shows an audio playlist in a RecyclerView with play, pause, skip, seek, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents. The service reports back
 * through local broadcasts, which AudioServiceReceiver turns into UI updates. The playlist is
 * either built straight from resource arrays, or loaded, expanded and saved by
 * Audio283379_PlaylistManager, which hands the list over through a static current-playlist slot
 * and announces each outcome with a broadcast. A second bound cache service is reconciled with the
 * files on disk by a background task each time it connects. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters. Shuffle and
 * repeat choices are kept in shared preferences and pushed to both the local playlist and the one
 * the service holds.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the adapter, so row taps reach onItemClick and row menus reach
 * onCreateItemContextMenu.
 */
public class Audio283379 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
	/**
	 * Holds -1 until onCreate fills it from DeviceUtils.getAppNameResId; both share paths later
	 * pass it to DeviceUtils.getAppName to build the fallback share text.
	 */
	int appColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then used as
	 * the background of the music controls.
	 */
	private int toolbarColor;

    /**
     * Request codes for the storage-permission step. applyRingtoneWithPermission passes them to
     * requestPermissions, and onRequestPermissionsResult maps each one back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from 1 to 3 so the result of the settings screen is never read as a storage-permission
     * result.
     */
    private static final int REQUEST_SYSTEM_PERMISSION_WRITE_SETTINGS = 50;

	private boolean retainingInstance;

	/**
	 * Shared by savePlaybackState, which reads the first fully visible row, and
	 * refreshPlaylistAdapter, which scrolls back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list the adapter shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own instance when onServiceConnected finds that the two
     * match.
     */
    private Playlist playlist;

	/**
	 * True when expandRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then expands the item late. It survives recreation through the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager. It gates loading in onCreate, re-expanding in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private MenuItem refreshItem;

	/**
	 * "Audio" lower-cased gives "audio", and appending "_" and "event" yields "audio_event" on
	 * every call.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Builds the share line for one track and passes it as the format argument of the listening_to
	 * string. With a title, any album, artist and year follow in parentheses, then a space and the
	 * URL when the item has a link. Without a title the bare URL is used, and with neither the
	 * argument is empty.
	 */
	private String describeItem(AudioItem item) {
        String text = "";
		if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Joins only the parts that are present. Album "A", no artist and year "1999" give
                // "Song (A, 1999)"; artist "B" alone gives "Song (B)"; with no album, artist or
                // year no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The URL is added only after a title, and only when hasLink is true. The no-title
                // branch below uses the URL without that check.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }

        return getString(R.string.listening_to, text);
	}

    /**
     * Stores the request type and the row first, because the rationale dialog,
     * onRequestPermissionsResult and onActivityResult all read them back from these fields instead
     * of from parameters.
     */
    private void applyRingtoneWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        // If storage is already writable, the sound is set at once and both pending values are
        // cleared, so no later callback repeats the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the request code to the matching RingtoneManager type. Any other value falls
            // through and sets nothing, but the pending values are still cleared.
            switch (type) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            return;
        }

        // When the platform asks for a rationale, the request waits for the user. OK requests the
        // permission with the stored code, while Cancel, any other button and dismissal all clear
        // the pending values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio283379.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;

                        // Covers button codes other than positive and negative; it clears the
                        // pending state the same way as Cancel.
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
        } else {
            // The request code is the type itself, so onRequestPermissionsResult can tell which
            // sound to set; the row stays in pendingTrackIndex for that callback.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing the age limit in milliseconds.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver. onCreate passes 0 when track info was showing or being fetched, and
	 * the 24-hour value otherwise.
	 */
	private void loadPlaylistService(long max_age) {

		Intent load_playlist = new Intent("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.LOAD",
                    null, this,	Audio283379_PlaylistManager.class);

		load_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		startService(load_playlist);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
	 * afterwards. The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast collapses it.
	 */
	private void expandPlaylistService() {

		Intent expand_playlist = new Intent("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio283379_PlaylistManager.class);

		// The expander carries this screen's id, origin, owner and the persisted shuffle and
		// repeat modes; the built list goes into the manager's static slot, the same slot the
		// receiver reads back after the broadcast.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio283379_PlaylistManager.setCurrentPlaylist(expander.build());

		// Only resource ids travel in the intent; the arrays are read on the service side.
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283379_track_files);
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283379_track_titles);
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283379_track_descriptions);
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283379_track_types);
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expand_playlist.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand_playlist);

		expandRefreshAction();
	}

	/**
	 * Puts this.playlist into the manager's static slot, then asks the manager to write it to
	 * PLAYLIST_FILENAME. It runs after each successful load and from onStop for expandable
	 * playlists.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.action.SAVE", null, this,
                Audio283379_PlaylistManager.class);

		intent.putExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio283379_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
	 * together with the player state name and current track index when a playlist exists. These go
	 * into the activity's own preferences, not the player preferences file. commit writes
	 * synchronously, so the values exist before onPause returns.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);

					if (this.playlist != null) {
						editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE; only a device that reports PHONE_TYPE_NONE gets false. It hides the
	 * ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu already exists. Otherwise it records
	 * the request so onCreateOptionsMenu can expand the item once it is created.
	 */
	void expandRefreshAction() {
		boolean start_when_ready = true;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			start_when_ready = false;
		}
		this.startProgressWhenReady = start_when_ready;
	}

	/**
	 * Always clears the deferred flag, even without a menu item, so a later onCreateOptionsMenu
	 * does not expand a finished refresh.
	 */
	private void collapseRefreshAction() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

    /**
     * Creates the list adapter once and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter. The scroll position saved by savePlaybackState is restored here. Autoplay
     * runs at most once per launch: the intent's track index, or track 0 when autoPlayPending is
     * set. It runs only if the service is stopped, or is paused on a different playlist, so this
     * playlist is never restarted while already loaded in the service.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    Audio283379.this, Audio283379.this,
                    Audio283379.this, this.playlist, R.layout.audio_list_row_audio283379);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; when either is missing both flags
        // stay set, and onServiceConnected checks the same flags once binding completes.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                // Cleared even when the service state blocked playback, so the intent's track is
                // never started later on its own.
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending)
                    return;

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's current index, then takes the row item from the adapter. It sends a
     * play intent only when that item exists and the service is bound, and it hands the service
     * this playlist first so the TRACK_INDEX extra refers to this list.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                // startIndex 0 and autoplay off keep the service from choosing its own track; the
                // intent's TRACK_INDEX alone picks the track.
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());

                intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", index);

                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi take the service's now-playing
                // text, and the next setTrackTitleText looks the view up again.
                this.trackTitleView = null;

                // If the service is not yet bound, it is bound with the same play intent and the
                // UI refresh waits for onServiceConnected; otherwise the UI is refreshed now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

	/**
	 * True whenever the bound service holds a playlist that matches this one, whether it is
	 * playing, paused or stopped. Broadcast handling, skip buttons and seeking use it to ignore
	 * state that belongs to another playlist.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;

		if (this.audioService != null && this.playlist != null) {
			playing = this.playlist.matches(this.audioService.getPlaylist());
		}
		return playing;
	}

    /**
     * Rebuilds the controls from the service's state. The seek bar is looked up again on each
     * call, because onStop clears the field. With no service, or with the service on another
     * playlist, everything resets to 0:00 and the no_track text, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is replaced only when the view has not been looked up yet, no text is
                // set, or it shows the no_track placeholder, so an error message or a cleared
                // title stays in place.
                if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }

                String progress = "0:00";
                int position = this.audioService.getPosition();
                // A position of -1 means the service has no position, so the bar shows 0 and the
                // label shows "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    progress = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTimeText(progress);

                int length = this.audioService.getDuration();
                setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second polling loop; progressUpdater reposts itself only
                    // while the service keeps playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each refresh. A user drag seeks only
            // when the service holds this playlist, but the time label follows the finger either
            // way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio283379.this.audioService != null) {
                        if (Audio283379.this.isPlaylistPlaying()) {
                            Audio283379.this.audioService.seekTo(progress);
                        }
                        Audio283379.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * A fixed file name, unlike getPreferences, so the shuffle and repeat modes stored here are
     * read from the same file by any code that opens this name.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.evnotro.kulbirjhinjer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name with SEQUENTIAL as the default. valueOf either returns a constant
     * or throws on an unknown name, so the fallbacks below are reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
               mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local list and then to the list the service holds. With SHUFFLE the
     * local list is always reshuffled, while the service list is reshuffled only when hasSameOrder
     * reports that its order differs from the local one. The icon, the stored preference and an
     * optional toast follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other mode
     * reset the drawable and take the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = this.activeTintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and the playlist, then the
     * service, then OFF as fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
               mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
		}
		return mode;
	}

	/**
	 * OFF and any unlisted mode show the plain repeat icon with the inactive tint. ALL_TRACKS
	 * shows the same icon with the active tint, and ONE_TRACK switches to the repeat-one icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            switch (mode) {
				default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
				case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service takes the mode through its own setter, and the local playlist
	 * field is set directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Shows pause only when isPlaying is true and the service holds this playlist, and shows play
     * otherwise, so when both buttons are found exactly one is visible. The buttons are looked up
     * lazily on the first call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playOrStopped = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playOrStopped) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playOrStopped) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast and updates its text; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

	/**
	 * REPEAT_MODE and PLAYLIST_MODE live in the player preferences file; listIndex, playerState
	 * and currentTrack live in the activity's own preferences, written by savePlaybackState.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * The file name given to the playlist manager for loading, saving and the reload intent built
	 * in the cache-and-play path.
	 */
	private static final String PLAYLIST_FILENAME = "Audio283379_playlist.json";
	/**
	 * The id given to every playlist this activity builds; the cache-and-play path sends the
	 * playlist's id to the service.
	 */
	private static final String PLAYLIST_KEY = "Audio283379/playlist_769302_679314_283379";

    /**
     * Both tints start equal and are replaced by applyToolbarColors, which onCreate calls and
     * onToolbarSwatchReady calls again.
     */
    private int activeTintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both hold -1 when no ringtone request is pending. They carry the chosen type and row through
     * the write-settings screen, the rationale dialog and the permission request, and every exit
     * path resets them to -1.
     */
    private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Mirrors the last text given to setTrackTitleText, even when the view is missing. Broadcast
	 * handling compares it with the no_track placeholder, and it is saved in the instance state.
	 */
	private String statusText;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Created on the thread that builds the activity; task callbacks post dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Records the display rotation at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for ringtones only, that the device has
	 * telephony. When all pass, it starts SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type. Each failed check shows its own long toast.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if(!( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(position)) {
				item = this.playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				} else if (this.hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
					Intent svc = new Intent(this, SetRingtoneService.class);
					svc.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_ITEM", item);
					svc.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					svc.putExtra("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_TYPE", type);
					startService(svc);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the user-facing name of a RingtoneManager type for the error toasts. Any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int message = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				message = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				message = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				message = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(message);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

        playTrackAt(position);
		getAnalyticsEventName();
		Audio283379.this.getActivityTitleForAnalytics();
	}

	/**
	 * Dispatches on the id of the tapped control.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play resumes at the playlist's current index, or at 0 without a playlist. The
			// service is given this playlist first, so pressing play moves the service onto this
			// list even if it held another one.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					intent.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the local current index moves and the rows are redrawn, so nothing starts
				// playing; without a playlist an error toast is shown.
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this,
							this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches back to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				switch (getRepeatMode()) {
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

	/**
	 * False without a bound cache service or with a null or empty URL; otherwise it checks that
	 * the file exists at the path the cache service reports for that URL.
	 */
	private boolean isCachedFilePresent(String url) {
		return this.cacheService != null && url != null && url.length() > 0
				&& new File(this.cacheService.getCachedPath(url)).exists();
	}

	/**
	 * Reconciles cache entries for every track with the files on disk and with the service's
	 * playback state, on a background thread. The activity field must be set before execute, as
	 * cacheServiceConnection does. The Boolean result is true when any entry changed, and only
	 * then are the rows redrawn.
	 */
	final class TrackCacheSyncTask extends AsyncTask {
        Audio283379 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
			boolean result = false;
            // Without both a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.matches(
                            this.activity.audioService.getPlaylist());
                    // currentItem comes from the service only when it plays this playlist; the
                    // status update further down also requires isSamePlaylist, so a track from
                    // another list never marks a row here.
                    AudioItem currentItem = isSamePlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = this.activity.playlist.getItem(ii);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (this.activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                // Flagged entries lose the flag when storage is unreadable or the cached
                                // file has gone. Downloaded entries without the flag gain it when
                                // storage is readable with the file present, and otherwise fall back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && this.activity.isCachedFilePresent(key))) {
                                        this.activity.cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFilePresent(key)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads start only when connected, and never for live streams
                                // or items that cannot be cached.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        this.activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                            status == CacheItem.CacheItemStatus.STREAMING) &&
                                            (!isSamePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(key,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's status is rewritten from the service even if it
                            // had no cache entry: STREAMING while playing a stream, PLAYING while
                            // playing, PAUSED while paused, and unchanged when stopped.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheItemStatus status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(key, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = this.activity.playlist.getItem(ii);
                        if (item != null) {
                            String key = item.url;
                            if (this.activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageReadable && this.activity.isCachedFilePresent(key)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFilePresent(key)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
			// Boxed for the raw AsyncTask, whose onPostExecute casts it back.
			return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Runs on the UI thread; a cancelled task or one with no changes leaves the rows as
            // they are.
            Boolean result = (Boolean) param;
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
        }
    }

	/**
	 * Looks the seek bar up again if onStop cleared it, then resets the bar and the current-time
	 * label to zero.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Registered through LocalBroadcastManager in onStart. Every broadcast is dropped unless the
	 * bound service holds this playlist, so state from another playlist never touches these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            } else if ("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.STATE");
                intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name an AudioService.PlaybackState constant.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    // Stopped clears the title to "" unless it already shows the no_track
                    // placeholder, so track names and errors disappear but the placeholder stays.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the once-per-second
                    // progress polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused makes the current-time label blink until another state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Preparing shows the new track's title and the pause button straight away and
                    // resets the progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evnotro.kulbirjhinjer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text is dropped when the
                // service is stopped and the title is not the placeholder; for example, "Song"
                // arriving from a stopped service while "Song" is shown leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean clear = false;

                    if (audioService != null && audioService
                            .getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            clear = true;
                        }
                    }
                    if (clear) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnotro.kulbirjhinjer.broadcast.ERROR".equals(action)) {
                // A null message is ignored; otherwise the error replaces the title.
                String errorMessage = intent.getStringExtra("com.evnotro.kulbirjhinjer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
		}
	}
    /**
     * Null while unregistered; onStart tests it so the receiver is registered only once per start.
     */
    private AudioServiceReceiver audioReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Hands a freshly loaded list to the service while keeping the service's place in it. Callers
	 * pass this.playlist itself, already replaced by the loaded list. If the service holds a
	 * different list that does not match the loaded one, the method returns and the service keeps
	 * its list.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					int new_index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item being
					// played; otherwise the playing item is searched in the loaded list, first as
					// an item and then by URL. For example, index 3 holding a stale item with the
					// playing track at 5 in the loaded list makes 5 current; a miss leaves the
					// loaded index unchanged.
					if (new_index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(new_index),
							this.audioService.getCurrentItem())) {
						AudioItem item_playing = this.audioService.getCurrentItem();
						if (item_playing != null) {
							new_index = loaded.indexOf(item_playing);
							if (new_index == -1) {
								new_index = loaded.indexOf(item_playing.url);
							}
						} else {
							new_index = -1;
						}
					}
					if (loaded.isValidIndex(new_index)) {
						loaded.setCurrentIndex(new_index);
					}
				}
				// The player state is copied so the loaded list reports the service's real state.
				loaded.playerState = this.audioService.getState();
			}

			// Reached also when the service held no playlist, so the service always ends up with
			// the loaded list.
			this.audioService.setPlaylist(loaded);
			this.audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Applies the outcomes of the playlist manager service. Loaded and expanded lists replace the
	 * local one, get the stored modes and go to the service; a missing file starts an expansion;
	 * an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced, so it compares the service's list
				// with the old local list; a service with no list also counts. It is false
				// whenever the service is unbound, which the later dereference relies on.
				boolean syncPlaylist = false;
				if (Audio283379.this.audioService != null) {
					Playlist servicePlaylist = Audio283379.this.audioService.getPlaylist();
					syncPlaylist = ((servicePlaylist == null) || servicePlaylist.matches(Audio283379.this.playlist));
				}
                // The stored modes are read first and put on the new list, so the user's current
                // choices win over any stored in the playlist file.
                Playlist.RepeatMode savedRepeatMode = Audio283379.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio283379.this.getShuffleMode();

				Playlist loadedPlaylist = Audio283379_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio283379.this.playlist = loadedPlaylist;
					Audio283379.this.playlist.repeatMode = savedRepeatMode;
					Audio283379.this.playlist.shuffleMode = savedShuffleMode;

					Audio283379.this.syncServicePlaylist(Audio283379.this.playlist);
					Audio283379.this.refreshPlaylistAdapter();
                    Audio283379.this.updateModeIcons();

					// Writes the loaded list back with the current modes applied.
					Audio283379.this.savePlaylist();

					if (syncPlaylist) {
						Audio283379.this.audioService.setPlaylist(Audio283379.this.playlist);
						Audio283379.this.audioService.startIndex = 0;
					}
                    // Refreshes the controls for the new list and restores the blinking when the
                    // service holds it paused.
                    Audio283379.this.refreshPlaybackUi();
                    if (Audio283379.this.audioService != null && Audio283379.this.isPlaylistPlaying()
                            && Audio283379.this.audioService
                                    .getState() == AudioService.PlaybackState.Paused) {
                        Audio283379.this.startBlinking();
                    }
				}
			} else if ("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio283379.this.expandPlaylistService();
			} else if ("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylist = false;
				if (Audio283379.this.audioService != null) {
					Playlist servicePlaylist = Audio283379.this.audioService.getPlaylist();
					syncPlaylist = ((servicePlaylist == null) || servicePlaylist.matches(Audio283379.this.playlist));
				}
                Playlist.RepeatMode savedRepeatMode = Audio283379.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio283379.this.getShuffleMode();

				Playlist loadedPlaylist = Audio283379_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio283379.this.playlist = loadedPlaylist;
					Audio283379.this.playlist.repeatMode = savedRepeatMode;
					Audio283379.this.playlist.shuffleMode = savedShuffleMode;

					Audio283379.this.syncServicePlaylist(Audio283379.this.playlist);
					Audio283379.this.refreshPlaylistAdapter();
                    Audio283379.this.updateModeIcons();

					if (syncPlaylist) {
						Audio283379.this.audioService.setPlaylist(Audio283379.this.playlist);
						Audio283379.this.audioService.startIndex = 0;
					}
				}
				Audio283379.this.collapseRefreshAction();
			} else if ("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING acts, collapsing the refresh progress; load and save errors
				// are ignored.
				String playlistStatus = intent.getStringExtra("com.evnotro.kulbirjhinjer.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio283379.this.collapseRefreshAction();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default: {
							break;
						}
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * statusText is set before the view lookup, so the saved state keeps the text even when the
	 * title view is absent.
	 */
	private void setTrackTitleText(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the view up lazily, and skips the update when the layout has no such view.
	 */
	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio283379_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Compared with a live item's URL before remote info is fetched; an equal URL skips the fetch
	 * and shows empty info. It survives recreation through the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * onContextItemSelected switches on these group ids and reads the row position from the menu
	 * item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE = 19;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (this.ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
			if (this.shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				default: {
					return super.onContextItemSelected(item);
				}

				// Stores the item and opens the progress dialog; onPrepareDialog reads pendingItem
				// and starts the metadata fetch.
				case MENU_GROUP_INFO: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							this.pendingItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME: {
					playTrackAt(position);
					getAnalyticsEventName();
					Audio283379.this.getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; for any other row nothing happens.
				case MENU_GROUP_PAUSE: {
					if (this.audioService != null && this.playlist != null) {
						boolean ready = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (ready) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);

							Intent playback_service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(playback_service);
						}
					}
					break;
				}
				case MENU_GROUP_STOP: {
					if (this.audioService != null && this.playlist != null) {
						boolean ready = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (ready) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);

							Intent playback_service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(playback_service);
						}
					}
					break;
				}
				// For the current track of the service's list, it seeks to 0 and resets the stored
				// progress. For other rows only the stored progress is reset, which needs a bound
				// cache service. The rows are redrawn when either path acted.
				case MENU_GROUP_START_OVER: {
					if (this.audioService != null && this.playlist != null) {
						boolean restart = false;
						boolean ready = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (ready) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
							}
							restart = true;
						} else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
							restart = true;
						}
						if (restart) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
                // On API 23 and later, write-settings access comes first;
                // requestWriteSettingsPermission opens the system screen, and onActivityResult
                // continues into the storage-permission step.
                case MENU_GROUP_RINGTONE: {
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
				// Shares the describeItem text for the row through ACTION_SEND, or shows an error
				// toast when the row or the playlist is missing.
				case MENU_GROUP_SHARE: {
					if (this.shareMenuEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, DeviceUtils.getAppName(this, this.appColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Only remote, non-live tracks can be downloaded. A bound cache service is called
				// directly, and otherwise the cache service is started with a DOWNLOAD intent that
				// does not autoplay.
				case MENU_GROUP_DOWNLOAD: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Needs a bound cache service; when the service is not bound nothing is cancelled.
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case MENU_GROUP_DELETE: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}
				// Queues a download whose completion fires a PendingIntent that starts
				// AudioService playing this row. The play intent carries the playlist id, the
				// manager's action prefix, an optional title and a nested PendingIntent that
				// reloads PLAYLIST_FILENAME through the playlist manager.
				case MENU_GROUP_CACHE_AND_PLAY: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
							int requestCode = IdGenerator.next();
							Playlist playlistCopy = this.playlist;
							String title = audioItem.title;
							Intent svc = new Intent("com.evnotro.kulbirjhinjer.audio.action.PLAY", null, this,
									AudioService.class);

							svc.putExtra("com.evnotro.kulbirjhinjer.extra.TRACK_INDEX", position);
							svc.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
							if (playlistCopy != null) {
								svc.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_ID", playlistCopy.id);
							}
							svc.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_MANAGER_PREFIX",
									Audio283379_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								svc.putExtra("com.evnotro.kulbirjhinjer.extra.TITLE", title);
							}

							// Each PendingIntent takes its own request code from
							// IdGenerator.next(); PendingIntents that differ only in extras are
							// matched by request code, so a reused code would return an earlier
							// PendingIntent.
							Intent intent = Audio283379_PlaylistManager.createLoadIntent(Audio283379.this,  PLAYLIST_FILENAME);
							svc.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio283379.this, IdGenerator.next(), intent, 0));

							PendingIntent autoplay_intent = PendingIntent.getService(Audio283379.this, requestCode, svc, 0);
							// Without a PendingIntent nothing is queued and an error toast is
							// shown.
							if (autoplay_intent != null) {
								if (this.cacheService != null) {
									this.cacheService.enqueueDownload(audioItem.url, false, true, autoplay_intent);
								} else {
									intent = new Intent("com.evnotro.kulbirjhinjer.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evnotro.kulbirjhinjer.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY", true);
									intent.putExtra("com.evnotro.kulbirjhinjer.extra.AUTOPLAY_INTENT", autoplay_intent);
									startService(intent);
								}
								getAnalyticsEventName();
								Audio283379.this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Connection to AudioService. On connect it refreshes the controls, restores blinking for a
	 * paused list, then settles which playlist object both sides use, and finally runs any pending
	 * autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder b) {
			audioService = (AudioService) ((AudioServiceBinder) b).serviceReference.get();
			Audio283379.this.serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no list, or an empty one, takes this activity's list.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(Audio283379.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(servicePlaylist)) {
						Audio283379.this.playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// The intent's track wins over the play-from-start request, and both are
					// cleared so autoplay runs once.
					if (autoPlayTrackIndex >= 0) {
						Audio283379.this.playTrackAt(Audio283379.this.autoPlayTrackIndex);
						Audio283379.this.autoPlayTrackIndex = -1;
						Audio283379.this.autoPlayPending = false;
					} else if (Audio283379.this.autoPlayPending) {
						Audio283379.this.playTrackAt(0);
						Audio283379.this.autoPlayPending = false;
					}
				}
			}

            Audio283379.this.updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio283379.this.serviceBound = false;
		}
	};
	/**
	 * Track index from the AUTOPLAY_TRACK intent extra, or -1 for none; it is cleared after its
	 * single use.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When true, track 0 starts once the playlist and the service are both ready; onCreate resets
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and left set until onStop, so onStart never issues a second
	 * bind while one is pending.
	 */
	private boolean serviceBinding = false;

	private AudioService audioService;

    /**
     * Connection to AudioCacheService. On connect it switches to the shared cache file, merges in
     * and deletes this screen's own cache file, then starts a sync task that reconciles entries
     * with the disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) b).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio283379_cache.dat");
            cacheSyncTask = new TrackCacheSyncTask();
            // The task reads the activity through this field, so it is set before execute.
            cacheSyncTask.activity = Audio283379.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
			cacheBinding = null;
        }
    };

	private CacheBinding cacheBinding;
	/**
	 * Holds bindService's return from onStart, so onStop unbinds only when the bind request was
	 * accepted, even before the connection arrives.
	 */
	private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private TrackCacheSyncTask cacheSyncTask;

	/**
	 * True while the track info dialog is open; onPrepareDialog fills the dialog only then, and
	 * onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

    /**
     * Each tick flips the current-time label between visible and invisible; the timing is left to
     * BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up; otherwise it stops the ticks
	 * and leaves the label visible.
	 */
	void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Stores the request like applyRingtoneWithPermission, then asks the user. OK opens the system
     * write-settings screen for this package, with the result arriving in onActivityResult; every
     * other answer clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.evnotro.kulbirjhinjer"));
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Below API 23 no runtime check exists, so access always counts as granted there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Delegates to the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}

    /**
     * Polls the service for the playback position once per second and updates the bar and label.
     * It reposts itself only while the service reports playing, so a pause ends the loop until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop clears seekBar and onDestroy clears audioService, so either one stops the
            // loop at its next tick.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
				setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                    DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Without stream info, whether null or identical by reference to ShoutcastInfo.empty(), the
	 * title is the item's own. Otherwise a non-empty song title follows after two line separators,
	 * so "Radio" and "News" give "Radio", a blank line, then "News", and the status and listener
	 * counts fill the stream section. Artist, album and year are always emptied, so those sections
	 * stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        String separator = System.getProperty("line.separator");
        if (shoutcast == null || (shoutcast == ShoutcastInfo.empty())) {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		} else {
			String songTitle = shoutcast.getSongTitle();
			if (songTitle.length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + songTitle;
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = getString((shoutcast.online != 0) ?
						R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator + getString(R.string.metadata_current_listeners,
						shoutcast.currentListeners, shoutcast.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator +
					getString(R.string.metadata_bitrate, shoutcast.bitrate);
		}

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending task and item immediately, then posts the dialog work to uiHandler. The
	 * posted work removes the progress dialog, fills the fields, resets the scroll to the top and
	 * opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio283379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					Audio283379.this.fillTrackInfo(item, shoutcastInfo);
					Audio283379.this.trackInfoScrollY = 0;
					Audio283379.this.showingTrackInfo = true;
					Audio283379.this.showDialog(DIALOG_TRACK_INFO);
					Audio283379.this.hasChangedHtml(item.url);
				}
			});
		}
	}

	/**
	 * Ids for the showDialog and onCreateDialog pair; onPrepareDialog uses the same ids to fill
	 * the dialog or to start the fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflator = LayoutInflater.from(this);
                this.trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onPrepareDialog and
                        // onSaveInstanceState know the dialog is closed.
                        Audio283379.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio283379.this.showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                    	.setPositiveButton(android.R.string.ok, onClick)
                    	.setOnCancelListener(onCancel);
                dialog = builder.create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and cleared; with none, cancelling just
						// closes the dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);

							pendingTask = null;
							pendingItem = null;
							Audio283379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
                    }
                };
                ((ProgressDialog)dialog).setOnCancelListener(onCancel);
                break;
            }
        }
        return dialog;
    }

	TrackInfoTask pendingTask;
	AudioItem pendingItem;

	/**
	 * True for any non-null value other than lastBadHtml, and false for null.
	 */
	private boolean hasChangedHtml(String html) {
		if (html != null) {
			if (!html.equals(this.lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                break;
            }
            case DIALOG_TRACK_INFO: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
						String text;
						// An empty or missing title shows the track_has_no_title text, so the
						// title line is never blank.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							text = getString(R.string.track_has_no_title);
						} else {
							text = trackInfoTitle;
						}
						titleView.setText(text);
					}

					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View endcap = this.trackInfoView.findViewById(R.id.artist_line);
					TextView field = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoArtist);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					endcap = this.trackInfoView.findViewById(R.id.album_line);
					field = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoAlbum);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					endcap = this.trackInfoView.findViewById(R.id.year_line);
					field = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoYear);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					endcap = this.trackInfoView.findViewById(R.id.shoutcast_line);
					field = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoShoutcast);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}

					// description
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					endcap = this.trackInfoView.findViewById(R.id.description_line);
					field = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoDescription);
							field.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out. trackInfoScrollY is 0 for a fresh dialog and the saved offset
							// after recreation.
							ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								final ScrollView scrollView = scroller;
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (endcap != null) {
							endcap.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
                }
                break;
            }
			// Preparing the progress dialog starts the metadata fetch. Live streams fetch remote
			// info, unless the URL equals lastBadHtml, in which case empty info is shown at once.
			// Assets are opened through the asset manager, and anything else goes to the file
			// task. Every path ends in showTrackInfo or an equivalent post.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (this.hasChangedHtml(item.url)) {
							this.pendingItem = item;
							final Audio283379_StreamInfoCallback listener = new Audio283379_StreamInfoCallback(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							this.pendingTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.pendingItem = item;
						final Audio283379_TrackInfoCallback listener = new Audio283379_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							this.pendingTask = task;

							try {
								String url = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// An asset path gets the playlist folder prefix when one is set,
								// so folder "audio" and URL "a.mp3" open "audio/a.mp3", and an
								// empty or missing folder opens "a.mp3".
								String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();

								this.pendingTask = null;
								this.pendingItem = null;
								if (this.uiHandler != null) {
									this.uiHandler.post(new Audio283379_ShowItemInfo(this, item));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							this.pendingTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// With no pending item, the failure runnable is posted so the progress dialog
					// is not left open.
					if (this.uiHandler != null) {
						this.uiHandler.post(new Audio283379_TrackInfoFailed(this));
					}
				}
				break;
			}
        }
	}

	/**
	 * Each flag gates both adding the matching context-menu entry and handling it;
	 * shareActionEnabled gates the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Inflates the control stub, wires the buttons, sets up the list and restores saved state,
	 * then takes any autoplay track from the intent. Expandable lists are loaded through the
	 * playlist manager, others are built from resources at once. If the manager is already
	 * loading, nothing new starts and only the refresh flags are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio283379_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout; a null inflation hides the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// setup media controls, if they exist:
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list has a fixed size, so adapter changes do not resize the RecyclerView.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appColor == -1) {
			this.appColor = DeviceUtils.getAppNameResId(this);
		}

		// Becomes true when the info dialog was open or a fetch was running at recreation; the
		// load then gets an age of 0 instead of the 24-hour limit.
		boolean foundPauseForInfo = false;

        if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			foundPauseForInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

			this.pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (this.pendingItem != null) {
				foundPauseForInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// A restored title is shown again at once, before any broadcast arrives.
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Every creation starts with no play-from-start request; only the intent's track index can
        // autoplay.
        this.autoPlayPending = false;

		if (!Audio283379_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283379_track_types, R.array.Audio283379_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long max_age = 0;
				if (!this.showingTrackInfo && !foundPauseForInfo) {
					max_age = SUGGESTED_MAX_PLAYLIST_AGE;
				}
				loadPlaylistService(max_age);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				expander = expander.fromResources(this, R.array.Audio283379_track_files,
						R.array.Audio283379_track_titles, R.array.Audio283379_track_descriptions,
						R.array.Audio283379_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				this.playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283379_track_types, R.array.Audio283379_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows refresh progress, deferred if the menu does not exist yet.
            if (Audio283379_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

		// -1 selects the toolbar theme colour until a swatch arrives.
		applyToolbarColors(-1);
    }

	/**
	 * Sets the active tint (buttons, time and title) and the inactive tint (shuffle and repeat
	 * when off). -1 means no swatch, so the toolbar theme colour is used; note that opaque white
	 * (0xFFFFFFFF) is also -1. The inactive tint equals the active one unless the theme resolves,
	 * in which case it is the theme's secondary text colour.
	 */
	private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeTintColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            this.activeTintColor = swatchColor;
        }
        this.inactiveTintColor = this.activeTintColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), this.activeTintColor);
        }
        // Play, pause, skip, title and both time labels get the active tint. Shuffle and repeat
        // start inactive, and updateShuffleIcon and updateRepeatIcon raise them when a mode is on.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(primaryTextColor);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (this.pendingItem != null) {
			out.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);
		}

		out.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);
		out.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					out.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
				}
			}
		}
		out.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
		out.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		out.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		out.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
		out.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		out.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		out.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
		out.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
		out.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		out.putString(STATE_STATUS_TEXT, this.statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			this.refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selected_id = 0;
                switch (mode) {
                    default:
                    case OFF: {
                        selected_id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selected_id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selected_id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedItem = subMenu.findItem(selected_id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            default:
                consumed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent playbackService = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(playbackService);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text plus the current item's link. Without a track
            // it uses describeItem for the local current item, and with nothing else the app name;
            // for example, "Song" with a link gives the listening_to text, a space, then the URL.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track
                            .equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DeviceUtils.getAppName(this, this.appColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // Saves the scroll position first, so refreshPlaylistAdapter can restore it after
                // the rebuilt list arrives.
                savePlaybackState();
                expandPlaylistService();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
					consumed = false;
				}
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
					consumed = false;
				}
                break;
        }
        return consumed ? true : super.onOptionsItemSelected(item);
    }

	@Override
    protected void onUserLeaveHint() {
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound) {
			if (!this.serviceBinding) {
				this.serviceBinding = true;

				Intent svc = new Intent("com.evnotro.kulbirjhinjer.audio.action.START", null, this, AudioService.class);
				svc.putExtra("com.evnotro.kulbirjhinjer.extra.PLAYER_TYPE", 0);
				bindService(svc, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!this.cacheServiceBound) {
			// The stored result lets onStop skip unbinding when the bind request was refused.
			this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnotro.kulbirjhinjer.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnotro.kulbirjhinjer.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evnotro.kulbirjhinjer.Audio283379.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback state on every pause.
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio283379_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistService();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(SUGGESTED_MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio283379_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBinding) {
			// A bind that is still pending is released too, because serviceBinding also counts
			// here.
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheService = null;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

        if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
        }

		this.trackTitleView = null;
		this.seekBar = null;
		collapseRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Maximum age passed to the playlist manager for normal loads and restarts.
     */
    private static final long SUGGESTED_MAX_PLAYLIST_AGE = 86400000; // (millisecs = 24 * 60 * 60 * 1000)

	/**
	 * Intent extra naming the track to autoplay; onCreate reads it with -1 as the default.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys shared by onSaveInstanceState and onCreate; each value is restored only if both use the
	 * same constant.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";
}
