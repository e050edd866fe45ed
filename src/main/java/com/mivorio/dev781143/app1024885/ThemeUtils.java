package com.mivorio.dev781143.app1024885;

import android.content.Context;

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
}
