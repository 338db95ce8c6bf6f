/*
 * Hands a web address to the retriever, so that the inherited background read takes that file's
 * artist, album and year from the web.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a web file's tags from its address. */
public class StreamInfoTask extends TrackInfo.ReadTask<String> {
	public StreamInfoTask(AsyncTaskCallback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		// The empty map adds no request headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
