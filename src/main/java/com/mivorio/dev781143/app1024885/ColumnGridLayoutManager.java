package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its span count to the width of the attached {@link RecyclerView}.
 * It picks the span count whose column width is closest to a preferred column width,
 * which is derived from the {@link Context} of the {@link RecyclerView}.
 *
 * The span count passed to GridLayoutManager's constructor will be used as a suggestion.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps this layout manager from holding a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected int suggestedSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the span count whose column width is closest to the preferred column width.
     * Starting at the suggested span count, up to nine span counts are tried; the search
     * stops early once the difference grows again.
     *
     * @param suggestedSpanCount total desired number of span columns
     * @return the calculated column count
     */
    protected final int calculateSpanCount(final int suggestedSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            // not attached to a RecyclerView
            return suggestedSpanCount;
        } else if (recyclerView.getWidth() == 0) { // may occur, when the width of the parent's view is not yet determined
            // Each time the width is 0, another listener is added. Each listener removes itself
            // after its first layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return suggestedSpanCount; // while waiting for the Layout Listener, simply return the suggested span count
        }
        final Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // suggestedSpanCount must be at least 1. Example: preferred width 1200 with 3 spans
            // gives a target of 400. A width of 2000 tries 3 → 666 (diff 266), 4 → 500 (100), 5 →
            // 400 (0), then 6 → 333 (67), which is worse, so the search stops and 5 is returned.
            int preferredColumnWidth = ThemeUtils.getPreferredGridWidth(context) /
                    suggestedSpanCount;
            // Find column width, closest to above
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = suggestedSpanCount;
            final int maxExtraColumns = 9;
            for (int i = 0; i < maxExtraColumns; i++) {
                // Only counts from the suggestion upward are tried, so the result is never below
                // the suggestion.
                int spanCount = suggestedSpanCount + i;
                // Determine actual column width for this many spans:
                int actualColumnWidth = recyclerWidth / spanCount;
                int diff = Math.abs(actualColumnWidth - preferredColumnWidth);
                if (diff < bestDiff) {      // current candidate with smaller difference
                    bestDiff = diff;
                    bestSpanCount = spanCount;
                } else if (diff > prevDiff) { // no improvement, so exit
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        } else {
            return suggestedSpanCount;
        }
    }

    /**
     * GlobalLayout listener that removes itself again in its onGlobalLayout method.
     * It will then calculate the optimal span count, based on the size of the Recycler View.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Constructor for the listener.
         *
         * @param recyclerView the RecyclerView belonging to this LayoutManager.
         */
        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // get width of view, and update span count
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // removeGlobalOnLayoutListener is the method name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // once onGlobalLayout has been called, the width of recyclerView will be defined

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(suggestedSpanCount));
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(suggestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        suggestedSpanCount = spanCount;
    }
}
