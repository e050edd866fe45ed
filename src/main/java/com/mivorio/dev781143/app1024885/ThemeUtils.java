/*
 * Static lookups that read a Context's resources and theme attributes; the wrapper from
 * getThemeContext is the kind of themed context that getToolbarColor and deriveInactiveColor read
 * from.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and layout lookups shared by the screens and views.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Whether grids pick their column count from their width. */
	public static boolean useAdaptiveColumns(final Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/** The width a grid aims at for its suggested number of columns, in pixels. */
	public static int getPreferredGridWidth(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}

	/** The colour a theme attribute holds, 0 if it holds none. */
	public static int resolveColor(final Context context, final int attr) {
		// A one-attribute array, so index 0 is that attribute; recycle hands the array back to the
		// framework, so it is read before that.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource a theme attribute points at, 0 if none. */
	public static int resolveAttr(final Context context, final int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false a reference stays unresolved, so value.data is the resource id it
		// names; a value held directly, such as a literal colour, gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/** The context with the given theme laid over the context's own. */
	public static Context getThemeContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of text and icons on the toolbar of the given (toolbar-)themed context. */
	public static int getToolbarColor(final Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The given colour as it looks when inactive: dimmed by the theme's disabled alpha. */
	public static int deriveInactiveColor(final Context themed, final int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Themes without disabledAlpha are dimmed by 0.5.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only alpha is scaled: 0xFF202020 with disabledAlpha 0.5 gives round(127.5) = 128, so
		// 0x80202020; a colour already at alpha 0 stays at 0.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
