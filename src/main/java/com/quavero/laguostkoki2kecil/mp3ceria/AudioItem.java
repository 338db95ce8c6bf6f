/*
 * Describes a track by its uri, texts and kind, sorts its uri by scheme, and travels between
 * components as a Parcelable. writeToParcel and CREATOR must keep the same field order, with the
 * type written as its enum name.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. A uri without a scheme names an asset in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One shared object: empty() returns this same instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Two nulls, or one reference twice, count as the same. A null a with a non-null b gives
	 * false. Description, artist, album and year are not compared.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && (type == other.type);
	}

	public boolean isWebUri() {
		String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public boolean isAsset() {
		// "song.mp3" has no scheme and is an asset, but "" and null are not.
		return (uri != null) && (uri.length() > 0) && (Uri.parse(uri).getScheme() == null);
	}

	public boolean isCacheable() {
		return isWebUri();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
