package com.quavero.laguostkoki2kecil.mp3ceria;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A file's tags. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/** Reads a file's tags in the background: a TrackInfo, or null when the file cannot be read. */
	abstract static class ReadTask<Source> extends LoadTask<Source> {
		ReadTask(AsyncTaskCallback callback) {
			super(callback);
		}

		/** Hands the file to the retriever. */
		abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

		@Override
		protected Object doInBackground(Source... sources) {
			// A new retriever is made for each call and released in the finally block.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The source has to be set before extractMetadata. A key that the file lacks gives
				// null.
				setSource(retriever, sources[0]);
				TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				return info;
			} catch (IOException | RuntimeException e) {
				// setDataSource throws IllegalArgumentException for a file that it cannot read.
				msgType = ERROR_FETCH;
				return null;
			} finally {
				try {
					// Runs on both paths, so the retriever's native resources are always freed.
					retriever.release();
				} catch (IOException e) {
					// Released all the same.
				}
			}
		}
	}
}
