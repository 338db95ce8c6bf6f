package com.quavero.laguostkoki2kecil.mp3ceria;

import android.os.AsyncTask;

/**
 * A lookup in the background that hands its result to its callback on the main thread. A cancelled
 * task reports nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Object> {
	public static final int RESULT_OK = 0;
	/** The page or the file could not be read. */
	public static final int ERROR_FETCH = -1;
	/** The server did not answer in time; it may answer the next time. */
	public static final int ERROR_TIMEOUT = -2;
	/** The page holds no stream info. */
	public static final int ERROR_PARSE = -3;

	private final AsyncTaskCallback callback;
	/** Set by doInBackground when the lookup fails. */
	protected int msgType = RESULT_OK;

	protected LoadTask(AsyncTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread, after doInBackground has set msgType; AsyncTask does not call
		// this for a cancelled task.
		callback.onResponse(this, msgType, result);
	}
}
