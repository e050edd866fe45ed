package com.mivorio.dev781143.app1024885;

/**
 * The styleable attribute arrays that the app's custom views read.
 */
final class ViewAttrs {
	static final class Styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
