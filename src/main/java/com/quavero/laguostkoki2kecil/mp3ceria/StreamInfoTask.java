package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 5).
public class StreamInfoTask extends LoadTask<String> {
	public StreamInfoTask(AsyncTaskCallback callback) {
	}

	@Override
	protected Object doInBackground(String... uris) {
		return null;
	}
}
