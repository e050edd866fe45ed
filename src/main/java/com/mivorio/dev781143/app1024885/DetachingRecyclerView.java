/*
 * A RecyclerView that lets go of its adapter when it leaves the window. After the normal detach
 * work, swapAdapter(null, true) clears the adapter and removes and recycles the views it had
 * bound.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}
