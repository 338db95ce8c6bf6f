package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 5).
public interface AsyncTaskCallback {
	void onResponse(LoadTask task, int msgType, Object obj);
}
