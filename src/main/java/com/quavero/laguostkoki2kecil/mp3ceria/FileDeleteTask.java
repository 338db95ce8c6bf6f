package com.quavero.laguostkoki2kecil.mp3ceria;

import android.os.AsyncTask;

// SKELETON: to be written (issue 8).
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	public FileDeleteTask(DeleteCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
