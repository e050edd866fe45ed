/*
 * Gives screens a fallback name: the app's label resource id, or display text taken from a given
 * string resource or, failing that, the app's label.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;

/**
 * The name a screen shows where it has nothing better to name, such as the fallback share text.
 */
public final class AppLabel {
	private AppLabel() {
	}

	/** The string resource of that name: the app's label. */
	public static int resolve(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The name as text; the app's label when nameRes is 0. */
	public static String resolveName(final Context context, final int nameRes) {
		// nameRes 0 means no resource was chosen, so the label loaded through the package manager
		// is used.
		return nameRes != 0 ? context.getString(nameRes) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
