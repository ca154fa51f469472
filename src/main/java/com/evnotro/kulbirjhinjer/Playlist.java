/*
 * Holds a list of AudioItems, a current index into it and an optional shuffled permutation of item
 * indexes. previous and advance walk that play order, applying the repeat mode at its ends.
 * PlaylistExpander fills its inherited items from a screen's resource arrays, expanding folder
 * entries from the app's assets, and build copies its settings and items into a plain Playlist.
 * PlaylistFile writes such a playlist as JSON into the app's private files through a temporary
 * file and reads it back, tracking a state that, once CANCELLED, no longer changes.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, play order and modes. Rows are item indexes;
 * shuffling changes only the play order that advance and previous follow.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: a user's skip, or the end of a track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistOrigin { AUTOMATIC }

	/**
	 * Matched against lower-cased file names in addFolder, so "A.MP3" counts.
	 */
	private static final String[] AUDIO_EXTENSIONS = { ".wav", ".mp3", ".ogg", ".m4a", ".aac", ".flac" };

	public String id, name, folder, ownerName;
	public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Only saved and restored by PlaylistFile; nothing else here reads it.
	 */
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Protected so PlaylistExpander can fill the list it inherits.
	 */
	protected final List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indexes, empty until shuffle runs. It is used only in SHUFFLE mode and
	 * only while its length equals the item count.
	 */
	private Integer[] order = new Integer[0];
	/**
	 * -1 means no current track.
	 */
	private volatile int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index gives null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Takes any value; an index with no item makes getCurrentItem null. */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	/** The index of this very item, else of the same track; -1 when it is not in the list. */
	public int indexOf(AudioItem item) {
		// Tries equals first, then scans with isSameAs; the loop condition ends the scan at the
		// first match.
		int index = items.indexOf(item);
		for (int i = 0; index < 0 && i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				index = i;
			}
		}
		return index;
	}

	public int indexOf(String url) {
		// A null url never enters the loop and gives -1.
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** The play order position of the current item, -1 when there is none. */
	private int orderPosition(List<Integer> playOrder) {
		// Gives -1 when currentIndex is -1, or when it does not appear in the order.
		return playOrder.indexOf(currentIndex);
	}

	private List<Integer> playOrder() {
		// If the item count no longer matches the stored order, for example after items change
		// without a reshuffle, play falls back to row order. Arrays.asList is a view over order,
		// not a copy.
		if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size()) {
			return Arrays.asList(order);
		}
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the previous track in play order; from the first it wraps only when repeating all
	 * tracks, and with no current track it goes to the first.
	 */
	public void previous() {
		List<Integer> playOrder = playOrder();
		if (playOrder.isEmpty()) {
			return;
		}
		// With order [2,0,1] and current 0, position is 0 and current becomes 2. From the first
		// track (2) the position is -1: ALL_TRACKS goes to 1, otherwise it stays on 2. With no
		// current track the position is -2, which lands on 2, the first track in the order.
		int position = orderPosition(playOrder) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
					? playOrder.size() - 1 : 0;
		}
		currentIndex = playOrder.get(position);
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
	 * last track ALL_TRACKS wraps, a manual skip stays on the last and a track end leaves no
	 * current track (-1).
	 */
	public void advance(AdvanceReason reason) {
		List<Integer> playOrder = playOrder();
		if (playOrder.isEmpty()) {
			return;
		}
		// Only the end of a track repeats ONE_TRACK; a manual skip still moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return;
		}
		// With order [2,0,1] and current 1, position 3 is past the end: ALL_TRACKS goes to 2,
		// TRACK_ENDED gives -1, and MANUAL leaves 1. With no current track, position 0 starts at
		// the first track in the order.
		int position = orderPosition(playOrder) + 1;
		if (position < playOrder.size()) {
			currentIndex = playOrder.get(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(0);
		} else if (reason != AdvanceReason.MANUAL) {
			currentIndex = -1;
		}
	}

	/** Draws a new random play order; the rows keep their places. */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		// Each call draws a fresh permutation, so repeated calls give different orders.
		Collections.shuffle(shuffled);
		order = shuffled.toArray(new Integer[0]);
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares only the play order arrays, not the items.
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same logical playlist: the same id, whatever the object. */
	public boolean matches(Playlist other) {
		// TextUtils.equals counts two null ids as equal, so two playlists without ids match.
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/** Housekeeping before playlists are compared; no playlist keeps state that needs it. */
	public static void reset() {
	}

	/** True when an entry of the arrays is a folder that the playlist manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(trackFilesResId);
		// Entries pair up by index as far as the shorter array reaches. A folder entry with an
		// empty file name does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("folder".equals(types[i]) && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Items, order, currentIndex and playerState are not copied.
	 */
	private void copySettings(Playlist from) {
		id = from.id;
		name = from.name;
		folder = from.folder;
		ownerName = from.ownerName;
		origin = from.origin;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen: a folder entry becomes one asset
	 * track for each audio file in that assets folder.
	 */
	public static class PlaylistExpander extends Playlist {
		private final Context context;
		/**
		 * running is true only inside expand, and finished is set when expand ends. cancelled may
		 * be set from another thread and is read between entries.
		 */
		private volatile boolean running, finished, cancelled;

		public PlaylistExpander(Context context) {
			this.context = context.getApplicationContext();
		}

		public PlaylistExpander(Context context, String id, String name) {
			this(context);
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			// The arrays are passed in expand's order: files, titles, descriptions, types.
			return expand(context.getResources().getStringArray(filesResId),
					context.getResources().getStringArray(titlesResId),
					context.getResources().getStringArray(descriptionsResId),
					context.getResources().getStringArray(typesResId));
		}

		private static String at(String[] values, int index) {
			// A shorter array reads as "" past its end. For example, a missing type gives neither
			// "folder" nor a known type, so the entry becomes FILE.
			return index < values.length ? values[index] : "";
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			running = true;
			try {
				// Cancel is seen only between entries, so an entry or folder already being added
				// completes.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String type = at(trackTypes, i);
					if ("folder".equals(type)) {
						addFolder(files[i], at(descriptions, i));
					} else {
						// Any type other than asset, url, live or folder, including "", becomes
						// FILE.
						AudioItem.Type itemType = "asset".equals(type) ? AudioItem.Type.ASSET
								: "url".equals(type) ? AudioItem.Type.URL
								: "live".equals(type) ? AudioItem.Type.LIVE : AudioItem.Type.FILE;
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), itemType));
					}
				}
			} finally {
				// finished is set even after a cancel or an exception, so isPending stays false
				// from then on.
				running = false;
				finished = true;
			}
			return this;
		}

		private void addFolder(String assetFolder, String description) {
			String[] names;
			try {
				names = context.getAssets().list(assetFolder);
			} catch (IOException e) {
				// An unreadable folder adds nothing and leaves folder unchanged.
				return;
			}
			// Holds the last folder entry expanded; earlier folder names are overwritten.
			folder = assetFolder;
			// Sorted so the folder's tracks appear in name order.
			Arrays.sort(names);
			for (String file : names) {
				for (String extension : AUDIO_EXTENSIONS) {
					// Only the folder's own files: a listing may also name files in subfolders.
					if (file.toLowerCase().endsWith(extension) && !file.contains("/")) {
						// The matched extension is cut and underscores become spaces, so
						// "My_Song.mp3" gets the title "My Song".
						String title = file.substring(0, file.length() - extension.length()).replace('_', ' ');
						// The url is the bare file name; opening it needs folder, as
						// SetRingtoneService.open shows.
						items.add(new AudioItem(file, title, description, AudioItem.Type.ASSET));
					}
				}
			}
		}

		public Playlist build() {
			// The new playlist shares the same AudioItem objects, and its currentIndex starts at
			// -1.
			Playlist playlist = new Playlist();
			playlist.copySettings(this);
			playlist.items.addAll(items);
			// In SHUFFLE mode a new order is drawn here, because copySettings does not carry over
			// the order.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !finished && !cancelled;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

		/**
		 * Moves from PENDING to RUNNING, then to COMPLETED or FAILED, through setState.
		 */
		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(PlaylistFileState newState) {
			// Once CANCELLED, no later setState changes the state.
			if (state != PlaylistFileState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; content that is not a
		 * playlist leaves isFailed true.
		 */
		public void load(Context context, String filename) throws IOException {
			setState(PlaylistFileState.RUNNING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws FileNotFoundException, an IOException, so the state becomes
			// FAILED and the exception reaches the caller.
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				setState(PlaylistFileState.FAILED);
				throw e;
			}
			try {
				// A missing key or an unknown enum name makes the state FAILED without throwing;
				// timestamp may already be updated, but playlist stays as before.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				setState(PlaylistFileState.COMPLETED);
			} catch (JSONException | IllegalArgumentException e) {
				setState(PlaylistFileState.FAILED);
			}
		}

		/** Writes the playlist with the time now, through a temporary file, so a file is whole. */
		public void save(Context context, String filename) throws IOException {
			setState(PlaylistFileState.RUNNING);
			// getFileStreamPath names the same private file that openFileInput in load reads.
			File target = context.getFileStreamPath(filename);
			File temporary = new File(target.getPath() + ".tmp");
			try (FileOutputStream out = new FileOutputStream(temporary)) {
				// The timestamp is set before writing, so it changes even if the write or rename
				// then fails.
				timestamp = System.currentTimeMillis();
				out.write(toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// JSON errors reach the caller as an IOException.
				throw new IOException(e);
			}
			if (!temporary.renameTo(target)) {
				setState(PlaylistFileState.FAILED);
				throw new IOException("Cannot write " + target);
			}
			setState(PlaylistFileState.COMPLETED);
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		private JSONObject toJson() throws JSONException {
			JSONArray tracks = new JSONArray();
			// org.json's put removes a key given a null value, so null fields are left out;
			// fromJson reads them back as null through optString.
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("name", playlist.name).put("folder", playlist.folder)
					.put("ownerName", playlist.ownerName).put("origin", playlist.origin.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("playerState", playlist.playerState.name())
					.put("currentIndex", playlist.currentIndex)
					.put("order", new JSONArray(Arrays.asList(playlist.order))).put("items", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			result.id = json.optString("id", null);
			result.name = json.optString("name", null);
			result.folder = json.optString("folder", null);
			result.ownerName = json.optString("ownerName", null);
			// A missing key throws JSONException and an unknown name throws
			// IllegalArgumentException; load catches both.
			result.origin = PlaylistOrigin.valueOf(json.getString("origin"));
			result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			// Restored as saved, without checking it against the item count.
			result.currentIndex = json.getInt("currentIndex");
			JSONArray tracks = json.getJSONArray("items");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// url and type are required; title and description default to "".
				AudioItem item = new AudioItem(track.getString("url"), track.optString("title", ""),
						track.optString("description", ""), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				result.items.add(item);
			}
			JSONArray playOrder = json.getJSONArray("order");
			// An order whose length differs from the items leaves playOrder falling back to row
			// order.
			result.order = new Integer[playOrder.length()];
			for (int i = 0; i < playOrder.length(); i++) {
				result.order[i] = playOrder.getInt(i);
			}
			return result;
		}
	}
}
