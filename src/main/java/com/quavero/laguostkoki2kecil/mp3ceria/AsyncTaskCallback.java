package com.quavero.laguostkoki2kecil.mp3ceria;

/** Hears a LoadTask's result, on the main thread. */
public interface AsyncTaskCallback {
	/** msgType is LoadTask.RESULT_OK, or the error code of a lookup whose result is null. */
	void onResponse(LoadTask task, int msgType, Object obj);
}
