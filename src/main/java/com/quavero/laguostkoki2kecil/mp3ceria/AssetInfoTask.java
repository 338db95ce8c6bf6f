package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags; the task closes the descriptor that it is given. */
public class AssetInfoTask extends TrackInfo.ReadTask<AssetFileDescriptor> {
	public AssetInfoTask(AsyncTaskCallback callback) {
		super(callback);
	}

	/**
	 * An asset's descriptor points into a larger file, so the offset and length pick out the
	 * track's bytes.
	 */
	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
		// The retriever needs the descriptor only while setDataSource runs.
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			file.close();
		}
	}
}
