/*
 * A track that travels inside Intents and Bundles as a Parcelable. Its Type decides how
 * AudioService opens it: assets through the asset manager, URL and LIVE as remote sources. Two
 * items count as the same track by url and type, not by object identity.
 */
package com.evnotro.kulbirjhinjer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file on the device, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. */
	public enum Type {
		ASSET, FILE, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Its url is empty, so isSameAs never matches it, not even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	/**
	 * artist, album and year are not set by the constructor and stay null until assigned.
	 */
	public String url, title, description, artist, album, year;
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared placeholder for "no current item"; it matches no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** An http(s) url, so it can be shared. */
	public boolean hasLink() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isRemote() {
		return type == Type.URL || type == Type.LIVE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The same track: the same url and type; an empty url matches nothing. */
	public boolean isSameAs(AudioItem other) {
		return other != null && url != null && url.length() > 0 && url.equals(other.url)
				&& type == other.type;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Null on either side gives false: a null a here, a null b inside isSameAs.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order must match createFromParcel. type must not be null because it is written
		// by its name.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three strings are read in write order. type is passed as null and set
			// last, after artist, album and year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws on a name that is not a Type constant.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
