package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;

/**
 * Static lookups of the app's theme colour and label through a context.
 */
public class AppThemeHelper {
	/** The theme's primary colour, the colour of the toolbar. */
	public static int getThemeColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's name, as the launcher shows it. */
	public static String getAppTitle(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
