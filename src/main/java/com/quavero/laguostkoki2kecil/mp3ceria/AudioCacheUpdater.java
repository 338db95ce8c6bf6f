package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 8).
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
