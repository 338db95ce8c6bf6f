/*
 * Stores the application context in NetworkCheck at startup, where AudioCacheMap.getDirectory
 * reads it.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Application;

public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkCheck.context = this;
	}
}
