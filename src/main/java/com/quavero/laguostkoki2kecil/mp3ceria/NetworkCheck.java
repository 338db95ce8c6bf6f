/*
 * Answers whether the active, the Wi-Fi or the cell network is connected, each by asking the
 * connectivity service through the shared static context; a missing network info counts as not
 * connected.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which networks are connected. The application hands it its context when it starts.
 */
public class NetworkCheck {
	/**
	 * Must be set before the first check, since manager() reads it on every call.
	 */
	static Context context;

	public static boolean isAvailable() {
		return isConnected(manager().getActiveNetworkInfo());
	}

	public static boolean isWifiUp() {
		return isConnected(manager().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	public static boolean isCellUp() {
		return isConnected(manager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
	}

	private static ConnectivityManager manager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static boolean isConnected(NetworkInfo info) {
		return (info != null) && info.isConnected();
	}
}
