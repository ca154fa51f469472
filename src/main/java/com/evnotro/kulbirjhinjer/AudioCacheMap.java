/*
 * A url-keyed index of CacheItem with a binary form on disk. Every setter goes through entry(), so
 * writing any field of an unknown url creates its item; getters never create one. save writes the
 * whole map to a temporary file and renames it over the target. read rebuilds a map and checks the
 * version first. Status changes are also pushed to an optional listener after the lock is
 * released.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per url. Setters create an absent entry. It is read and written
 * from worker threads and the main thread, so every member is synchronized.
 */
public class AudioCacheMap {
	/**
	 * Written first in every file; readFrom rejects a file with any other value.
	 */
	private static final int VERSION = 1;

	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean result);
	}

	/**
	 * Shared by every holder. Its setters still add entries, so a write to it is seen everywhere.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where downloaded files are stored. */
	private static volatile String directory = "";

	/**
	 * Read once into a local in setStatus, so a concurrent change to null can't make that call
	 * fail.
	 */
	volatile ItemStatusListener statusListener;
	volatile DeleteListener deleteListener;
	/**
	 * Insertion order is kept, so writeTo stores items in the order their urls were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The directory is static: one call changes it for every map, EMPTY included, and generatePath
	 * uses the value current at call time.
	 */
	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	/** A path in the cache directory named after the url's last segment. */
	public String generatePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		return new File(directory, Integer.toHexString(uri.hashCode()) + "_"
				+ (name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_"))).getAbsolutePath();
	}

	/**
	 * Not synchronized itself; callers hold the lock, or, in readFrom, own a map that nobody else
	 * sees yet.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Copies the other map's items in; on the same url the other's item wins. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Items are put in by reference, not copied, so both maps then share those CacheItem
		// objects and a setter on one shows through the other.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public synchronized void setFlag(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	public void setStatus(String uri, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			entry(uri).status = status;
		}
		// The listener runs after the lock is released, so it may call back into this map without
		// holding it.
		ItemStatusListener listener = statusListener;
		if (listener != null) {
			listener.onItemStatusChanged(uri, status);
		}
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An absent url gets a fresh CacheItem that is not stored, so changing it doesn't change
		// the map.
		return item == null ? CacheItem.empty() : item;
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	public synchronized boolean hasEntry(String uri) {
		return items.containsKey(uri);
	}

	/** Reads an index from the app's files; a missing file throws FileNotFoundException. */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
			return readFrom(in);
		}
	}

	/** Writes the index to the app's files through a temporary file, so a file is whole. */
	public void save(Context context, String filename) throws IOException {
		File target = context.getFileStreamPath(filename);
		// The temporary file sits next to the target. If writing fails, the exception leaves the
		// target untouched.
		File temporary = new File(target.getPath() + ".tmp");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temporary))) {
			writeTo(out);
		}
		// renameTo replaces the old index in one step; a false result is reported as an
		// IOException.
		if (!temporary.renameTo(target)) {
			throw new IOException("Cannot write " + target);
		}
	}

	/** Writes a version, the count, then each url with its item. */
	private synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// writeUTF and name() need a non-null path and status; CacheItem starts them at "" and
			// NONE.
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	private static AudioCacheMap readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != VERSION) {
			throw new IOException("Unknown cache index version");
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// A count of zero or less gives an empty map. A file that ends early throws
			// EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			// valueOf throws IllegalArgumentException on an unknown status name; wrapping it lets
			// callers treat it like any other unreadable file.
			throw new IOException(e);
		}
		return map;
	}
}
