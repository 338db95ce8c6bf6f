package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.res.AssetFileDescriptor;

/**
 * Audio361878's track-info lookups, run by the tasks that Audio356551 uses: a live stream's 7.html
 * page for a TrackInfoCallback, a file's tags for a TrackInfoListener. Each reports on the main
 * thread, and not at all once its task is cancelled.
 */
public final class TrackInfoFetchTask {
	public interface TrackInfoCallback {
		/** streamInfo is null when the lookup failed. */
		void onStreamInfo(StreamInfo streamInfo);

		/** The lookup of the stream at html failed with a LoadTask error code; onStreamInfo(null) follows. */
		void onError(String html, int errorCode);
	}

	/**
	 * Only static factories; never instantiated.
	 */
	private TrackInfoFetchTask() {
	}

	/**
	 * The returned task is the caller's handle for cancelling; once cancelled, neither callback
	 * method runs.
	 */
	public static LoadTask fetchStreamInfo(final String uri, final TrackInfoCallback callback) {
		MetadataFetchTask task = new MetadataFetchTask(new AsyncTaskCallback() {
			@Override
			public void onResponse(LoadTask task, int msgType, Object obj) {
				// The error comes first, so that the stream is known as failed when its info shows.
				if (msgType != LoadTask.RESULT_OK) {
					callback.onError(uri, msgType);
				}
				// Runs on success and failure alike, so a failed lookup always ends with
				// onStreamInfo(null).
				callback.onStreamInfo((StreamInfo) obj);
			}
		});
		task.execute(uri);
		return task;
	}

	/** An asset's tags; the task closes the descriptor. */
	public static LoadTask fetchTrackInfo(AssetFileDescriptor file, TrackInfoListener listener) {
		AssetInfoTask task = new AssetInfoTask(tagsFor(listener));
		task.execute(file);
		return task;
	}

	/** A web file's tags. */
	public static LoadTask fetchTrackInfo(String url, TrackInfoListener listener) {
		StreamInfoTask task = new StreamInfoTask(tagsFor(listener));
		task.execute(url);
		return task;
	}

	private static AsyncTaskCallback tagsFor(final TrackInfoListener listener) {
		return new AsyncTaskCallback() {
			@Override
			public void onResponse(LoadTask task, int msgType, Object obj) {
				// msgType is not checked: a failed read reaches the listener only as a null
				// TrackInfo.
				listener.onTrackInfo((TrackInfo) obj);
			}
		};
	}
}
