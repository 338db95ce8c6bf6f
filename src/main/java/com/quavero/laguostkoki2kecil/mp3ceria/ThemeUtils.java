package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
public class ThemeUtils {
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set, references are followed to the final value, so data is the colour
		// itself.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// 0 when the theme lacks the attribute, and 0 is never a resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The text colour of a theme overlay such as the toolbar's. */
	public static TypedArray obtainAttributes(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
	}

	public static int getTextColor(TypedArray attributes) {
		int color = attributes.getColor(0, Color.WHITE);
		// The array is recycled here and must not be used after this call.
		attributes.recycle();
		return color;
	}

	/** The given colour at half its opacity, for controls that are off. */
	public static int getDimmedColor(TypedArray attributes, int color) {
		// Recycles the array as well, even though its values are not read here.
		attributes.recycle();
		// Halves only the alpha byte: 0xFF336699 gives 0x7F336699.
		return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
	}
}
