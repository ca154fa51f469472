/*
 * A started and bound Service that owns at most one MediaPlayer and plays tracks of the Playlist
 * it holds. Commands arrive as start intents, or as direct calls through the binder. Results go
 * out as local broadcasts for state, track, text, position and error. A PLAY for a list the
 * service doesn't hold waits in pendingPlaylistId until onPlaylistLoaded brings a matching list to
 * the main thread, or a manager broadcast or a cancelled PendingIntent ends it with ERROR. Every
 * track change goes through play(), which releases the old player, announces TRACK_CHANGED and
 * Preparing, and leaves the next state to onPrepared, onCompletion or onError.
 */
package com.evnotro.kulbirjhinjer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer. Screens bind to it with START, command it with
 * PLAY, PAUSE, STOP, PREV and NEXT intents, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.evnotro.kulbirjhinjer.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY", ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
			ACTION_STOP = PREFIX + "audio.action.STOP", ACTION_PREV = PREFIX + "audio.action.PREV",
			ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
			POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
			NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED", ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE", EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
			EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
			EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT",
			EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE", EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
			EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
			EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX",
			EXTRA_TITLE = PREFIX + "extra.TITLE", EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** The cache index that the screens keep their downloads in. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, so the playlist managers' hooks can reach it. */
	private static volatile AudioService instance;

	/** Start offset in ms for the next track that starts; consumed by it. */
	public int startIndex;
	/**
	 * Set through setAutoPlay and cleared by the setPlaylist call that acts on it, so it starts
	 * one track at most.
	 */
	private volatile boolean autoPlay;
	private volatile Playlist playlist;
	/**
	 * The item the current player was made for. play compares it by reference to decide whether a
	 * paused track resumes.
	 */
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile String nowPlayingText = "";
	/**
	 * True only while the player reads a remote url directly; assets, files and remote urls served
	 * from the cache set it false.
	 */
	private volatile boolean streaming;
	/**
	 * Sent with every STATE_CHANGED. onBind keeps the old value when the extra is absent; each
	 * PLAY intent resets it to 0 when the extra is absent.
	 */
	private int playerType;
	/**
	 * Null when no track is loaded. It is always released before a new one is made.
	 */
	private MediaPlayer player;
	/**
	 * Bound to the main looper, so onPlaylistLoaded can move its work off the manager's worker
	 * thread.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	/** A play request that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * The track to play once the awaited list arrives; only read while pendingPlaylistId is set.
	 */
	private int pendingIndex;
	/**
	 * Listens for the manager's failure broadcasts while a request waits; registered and
	 * unregistered only through waitForPlaylist and clearPending.
	 */
	private BroadcastReceiver pendingReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Published last, once handler and broadcaster are ready for onPlaylistLoaded to use.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so onPlaylistLoaded calls made after this point find no service.
		instance = null;
		clearPending();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding without the extra keeps the player type already set.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new AudioServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action and falls through every branch.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: an id of "a" while holding list "a" plays at once; an id of "b" waits for
			// list "b" to load; no id plays from the list already held.
			if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
				play(index);
			} else {
				waitForPlaylist(playlistId, index, intent);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			// PREV and NEXT do nothing without a list. Otherwise they move the list's index and
			// play whatever index it lands on; play stops when that index is invalid.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Asks the playlist's manager to load it and plays the track once it arrives; a list that
	 * can't be loaded ends in ERROR.
	 */
	private void waitForPlaylist(String playlistId, int index, Intent intent) {
		// Only one request waits at a time; a new one drops the old id and its receiver.
		clearPending();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			// The title is shown while the list loads, before any track is known.
			setNowPlayingText(title);
		}
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// Any broadcast with these actions ends the wait, whichever list it concerns.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pendingReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					clearPending();
					broadcastError(getString(R.string.error_no_playlist));
				}
			};
			broadcaster.registerReceiver(pendingReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			// Without a load intent nothing is requested; the request waits until a matching list
			// arrives or a later request replaces it.
			if (loadIntent != null) {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			clearPending();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		// The null check makes repeated calls harmless, as happens from onDestroy and the
		// receiver.
		if (pendingReceiver != null) {
			broadcaster.unregisterReceiver(pendingReceiver);
			pendingReceiver = null;
		}
	}

	/** Called on a playlist manager's worker thread with each playlist it loads. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// Posted to the main thread, where the commands also run, so the pending fields and
			// play are not touched from the worker.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Lists other than the awaited one are ignored, so another screen's load
					// doesn't change playback; a null id never matches.
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
						int index = service.pendingIndex;
						service.clearPending();
						service.playlist = playlist;
						service.play(index);
					}
				}
			});
		}
	}

	/**
	 * Called on a playlist manager's worker thread with the list an expansion started from. The
	 * expanded list reaches the service through its screen's setPlaylist, so nothing is done here.
	 */
	public static void onPlaylistExpanded(Playlist source) {
	}

	/** Plays track index of the playlist; the paused current track resumes. */
	private void play(int index) {
		Playlist list = playlist;
		// No list, or an index outside it, stops playback instead of throwing.
		if (list == null || !list.isValidIndex(index)) {
			stop();
			return;
		}
		AudioItem item = list.getItem(index);
		// Resumes only when paused on the same AudioItem object; an equal item from a reloaded
		// list starts over.
		if (state == PlaybackState.Paused && player != null && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the index moves and TRACK_CHANGED goes out, then
		// Preparing follows, so screens learn the new row before its state.
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		setNowPlayingText(item.title);
		broadcaster.sendBroadcast(broadcast(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Chosen before the data source: a cached copy below turns it off again.
		streaming = item.isRemote();
		try {
			if (item.isAsset()) {
				// Example: folder "music" and url "a.mp3" give "music/a.mp3"; an empty folder
				// gives "a.mp3".
				String path = TextUtils.isEmpty(list.folder) ? item.url : list.folder + "/" + item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				descriptor.close();
			} else if (streaming && cachedPath(item.url) != null) {
				streaming = false;
				player.setDataSource(cachedPath(item.url));
			} else {
				player.setDataSource(item.url);
			}
			// Returns at once; onPrepared or onError moves the state on from Preparing.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/** The downloaded copy of a url in the shared cache index, if its file is there. */
	private static String cachedPath(String url) {
		// Only the index registered under CACHE_FILE is consulted; if it isn't loaded, every
		// remote url streams.
		AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILE);
		if (cache == null || !cache.isCached(url)) {
			return null;
		}
		String path = cache.getPath(url);
		// A recorded path whose file is gone counts as not cached, so the url is streamed.
		return new File(path).exists() ? path : null;
	}

	private void pause() {
		// Only a playing track pauses; Preparing, Paused and Stopped ignore the request.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/** Stops playback; the playlist stays, so screens still recognise the Stopped broadcast. */
	private void stop() {
		releasePlayer();
		// Clearing currentItem means a later PLAY of the same index starts over rather than
		// resuming.
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (startIndex > 0) {
			mediaPlayer.seekTo(startIndex);
		}
		// Reset even when zero, so an offset applies only to the one track that prepares next.
		startIndex = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist list = playlist;
		if (list == null) {
			stop();
			return;
		}
		// The list decides the next index. play then stops if that index is invalid, which ends
		// playback at the list's end.
		list.advance(Playlist.AdvanceReason.TRACK_ENDED);
		play(list.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = currentItem;
		broadcastError(getString(R.string.error_could_not_get_selected_item)
				+ (item == null ? "" : ": " + item.title));
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private Intent broadcast(String action) {
		// Each broadcast carries CATEGORY_DEFAULT, so a filter must list it too: every category of
		// an intent has to be in the filter for it to match.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void broadcastError(String message) {
		broadcaster.sendBroadcast(broadcast(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void setNowPlayingText(String text) {
		// null becomes "", so the getter and the broadcast never carry null.
		nowPlayingText = text == null ? "" : text;
		broadcaster.sendBroadcast(broadcast(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	/** The playlist's state and current index are set before the screens hear of the change. */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		broadcaster.sendBroadcast(broadcast(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Swaps the list without touching playback; with auto-play on, its current track starts. */
	public void setPlaylist(Playlist newPlaylist) {
		// Playback is left alone: a playing track keeps running even if it isn't in the new list.
		playlist = newPlaylist;
		if (autoPlay && newPlaylist != null) {
			autoPlay = false;
			play(newPlaylist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** Playing or paused on a remote url rather than a file. */
	public boolean isStreaming() {
		// Also needs a prepared track, so a flag left from Preparing doesn't count.
		return streaming && hasTrack();
	}

	/** A prepared track, so its duration and position are known. */
	public boolean hasTrack() {
		// Preparing is excluded because the player can't report position or duration before
		// onPrepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public int getPosition() {
		// -1 means no prepared track; the same holds for getDuration.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not where the player ends up.
			broadcaster.sendBroadcast(broadcast(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// With no list the defaults are OFF and, below, SEQUENTIAL.
		return list == null ? Playlist.RepeatMode.OFF : list.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list == null ? Playlist.ShuffleMode.SEQUENTIAL : list.shuffleMode;
	}

	/**
	 * The action getters give clients these constants for building command intents.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
