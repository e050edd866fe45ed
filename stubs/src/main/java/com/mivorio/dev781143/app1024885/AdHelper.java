package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * STAND-IN: the app's ad service is not rebuilt. This stand-in shows no ads: the ad container stays empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/** Would load an ad into the container; leaves it empty. */
	public static void loadAd(final Context context, final LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
		}
	}

	/** Would reload ads after the screen comes back; there are none. */
	public static void onActivityRestart() {
	}
}
