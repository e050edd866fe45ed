/*
 * Robolectric tests for the custom list views: ColumnGridLayoutManager's span choice,
 * SelectiveDividerItemDecoration's offsets, drawing and orientation check, DetachingRecyclerView's
 * adapter release, SlidingPanel's hide listener and Glide's starting decode format. Rows supplies
 * three fixed rows whose holders differ by position, and show() puts a view into a fresh activity
 * and idles the main looper so it is laid out before anything is measured.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/** Rows whose holders say whether a divider goes before them. */
	static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
			final boolean divider;
			Holder(View v, boolean divider) { super(v); this.divider = divider; }
			@Override public boolean hasDivider() { return divider; }
		}
		/**
		 * View type equals position, so row 0 gets a plain holder that is no DividerProvider, row
		 * 1 a Holder with a divider and row 2 a Holder without.
		 */
		@Override public int getItemViewType(int position) { return position; }
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View v = new View(parent.getContext());
			// Fixed 100 by 50 pixel rows keep all three on screen in either orientation.
			v.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
			return type == 0 ? new RecyclerView.ViewHolder(v) {} : new Holder(v, type == 1);
		}
		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
		@Override public int getItemCount() { return 3; }
	}

	private static <T extends View> T show(T view) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// -1 is MATCH_PARENT for both sides, so the view fills the content area.
		activity.setContentView(view, new FrameLayout.LayoutParams(-1, -1));
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp")
	public void gridPicksTheSpanCountClosestToThePreferredWidth() {
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		// 3 is the suggested span count that the manager aims at.
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(recycler.getContext(), 3);
		recycler.setLayoutManager(layout);
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(recycler, new FrameLayout.LayoutParams(-1, -1));
		// attached before its first layout: width 0, so the suggestion stands
		assertEquals(3, layout.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		// 600dp preferred over 3 columns is 200 wide; 1000 / 5 = 200
		assertEquals(5, layout.getSpanCount());
		// attached again, it still aims at 3 suggested columns
		((ViewGroup) recycler.getParent()).removeView(recycler);
		// Re-adding triggers a fresh layout pass, so the span count is computed again.
		activity.setContentView(recycler, new FrameLayout.LayoutParams(-1, -1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, layout.getSpanCount());
	}

	@Test
	public void dividerOffsetsFollowTheHolders() {
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
		recycler.setAdapter(new Rows());
		show(recycler);
		// null attributes and orientation 1, vertical like the LinearLayoutManager above.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(recycler.getContext(), null, 1);
		int pad = recycler.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		Rect first = new Rect(), withDivider = new Rect(), without = new Rect();
		decoration.getItemOffsets(first, recycler.getChildAt(0), recycler, null);
		decoration.getItemOffsets(withDivider, recycler.getChildAt(1), recycler, null);
		decoration.getItemOffsets(without, recycler.getChildAt(2), recycler, null);
		// Row 0's holder is no DividerProvider and gets no offsets; row 1 gets at least twice
		// material_padding above; row 2 gets only material_padding below.
		assertEquals(new Rect(0, 0, 0, 0), first);
		assertTrue(withDivider.top >= 2 * pad);
		assertEquals(new Rect(0, 0, 0, pad), without);
	}

	@Test
	public void horizontalDividerIsAsWideAsItsDrawable() throws Exception {
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext(), LinearLayoutManager.HORIZONTAL, false));
		recycler.setAdapter(new Rows());
		show(recycler);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(recycler.getContext(), null, 0);
		// Intrinsic sizes that differ (4 wide, 1 high) make a wrong dimension show up in the width
		// check.
		ShapeDrawable divider = new ShapeDrawable();
		divider.setIntrinsicWidth(4);
		divider.setIntrinsicHeight(1);
		// dividerDrawable is private, so reflection swaps in the test drawable after construction.
		Field field = SelectiveDividerItemDecoration.class.getDeclaredField("dividerDrawable");
		field.setAccessible(true);
		field.set(decoration, divider);
		// The canvas has no bitmap; only the bounds onDraw gives the drawable are checked.
		decoration.onDraw(new Canvas(), recycler, null);
		assertEquals(4, divider.getBounds().width());
	}

	@Test(expected = IllegalArgumentException.class)
	public void dividerRefusesAnOrientationOtherThanZeroOrOne() {
		// 2 is neither 0 nor 1, so the constructor throws IllegalArgumentException.
		new SelectiveDividerItemDecoration(RuntimeEnvironment.getApplication(), null, 2);
	}

	@Test
	public void detachingRecyclerDropsItsAdapter() {
		DetachingRecyclerView recycler = new DetachingRecyclerView(RuntimeEnvironment.getApplication());
		recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
		recycler.setAdapter(new Rows());
		show(recycler);
		((ViewGroup) recycler.getParent()).removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void slidingPanelGoesGoneWhenTheFadeEnds() {
		SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		// The listener is called directly with null, as no animation runs; ending it must leave
		// the panel GONE.
		panel.hideListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void glideStartsWithTheConfiguredDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is opened by reflection.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		// Glide.get builds the instance on first use, so this reads the format it started with.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
