package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, so the ad
 * layout stays empty, and reloads nothing.
 */
public class AdManager {
	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void reload() {
	}
}
