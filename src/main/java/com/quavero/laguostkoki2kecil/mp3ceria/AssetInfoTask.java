package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 5).
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
	public AssetInfoTask(AsyncTaskCallback callback) {
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
