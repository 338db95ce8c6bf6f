package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's metadata, as its server's 7.html page gives it. */
public class StreamInfo {
	/**
	 * Shared and never changed here. describe shows it as offline, with zero listeners and bitrate
	 * 0.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Empty rather than null, so the empty info has a title too.
	 */
	private String songTitle = "";

	/** The shared instance that stands for no metadata. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The stream's state as the info dialog shows it: online or not, the listeners and the bitrate. */
	public String describe(Context context) {
		String newline = System.getProperty("line.separator");
		return context.getString((online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
			+ context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline
			+ context.getString(R.string.metadata_peak_listeners, peakListeners) + newline
			+ context.getString(R.string.metadata_max_listeners, maxListeners) + newline
			+ context.getString(R.string.metadata_bitrate, bitrate);
	}

	/**
	 * Reads a 7.html page, whose body is "current listeners,status (1 online),peak,max,unique
	 * listeners,bitrate,song title"; the song title may itself hold commas. Null when the page holds
	 * no such line.
	 */
	public static StreamInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps the song title's commas in the last field: "5,1,9,100,4,128,A, B"
		// gives the title "A, B".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// describe treats any value but 0 as online.
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
