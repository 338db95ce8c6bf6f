package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 5).
public class MetadataFetchTask extends LoadTask<String> {
	public MetadataFetchTask(AsyncTaskCallback callback) {
	}

	@Override
	protected Object doInBackground(String... uris) {
		return null;
	}
}
