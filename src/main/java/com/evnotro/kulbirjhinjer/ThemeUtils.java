/*
 * Reads colours and resource ids out of an Android theme through TypedValue and TypedArray
 * lookups, and builds a fresh theme from a style resource. When an attribute is missing, the
 * colour readers fall back to a value instead of throwing.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and styles read from the screen's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, following a reference to a colour resource. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to their final value. A missing attribute
		// gives -1, which as an ARGB colour is opaque white.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return -1;
		}
		// A non-zero resourceId means the attribute named a colour resource, which is loaded
		// through ContextCompat. Otherwise data holds the literal colour.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource a theme attribute points at, or 0 when it is not set. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme obtainTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Passing force as true lets the style overwrite attributes already present on the new
		// theme.
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour: the foreground of the bar's buttons, title and times. */
	public static int getActiveColor(Resources.Theme theme) {
		return textColor(theme, android.R.attr.textColorPrimary, -1);
	}

	/** The theme's secondary text colour, for a mode that is off; else the fallback. */
	public static int getInactiveColor(Resources.Theme theme, int fallback) {
		return textColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int textColor(Resources.Theme theme, int attr, int fallback) {
		// The array holds a single attribute, so its value is read at index 0.
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			// Only the state list's default colour is kept, so pressed or disabled variants are
			// ignored. The first getColorStateList call serves as the null test.
			return values.getColorStateList(0) != null ? values.getColorStateList(0).getDefaultColor() : fallback;
		} finally {
			// Recycling in finally returns the TypedArray even when reading throws.
			values.recycle();
		}
	}
}
