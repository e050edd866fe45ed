package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/*
 * Divider decoration that lets each view holder decide whether a divider is drawn
 * before it. Holders implementing DividerProvider answer for themselves; all others
 * fall back to the default.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable dividerDrawable;
    private boolean dividerByDefault;
    private int orientation;
    private boolean skipFirstItem;
    private int basePadding;
    private int edgePadding;



    public interface DividerProvider {
        boolean hasDivider();
    }

    /**
     * Holders that implement DividerProvider decide for themselves. Any other holder gets
     * dividerByDefault.
     */
    private boolean shouldDrawDivider(View childView, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(childView);
        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).hasDivider();
        }
        return dividerByDefault;
    }

    /**
     * Orientation must be HORIZONTAL or VERTICAL. Anything else throws, after the theme divider has been
     * read. skipFirstItem starts true, so edge padding goes on position 1 rather than position 0.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        final TypedArray themeAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        dividerDrawable = themeAttributes.getDrawable(0);
        themeAttributes.recycle();

        if ((orientation != RecyclerView.HORIZONTAL) && (orientation != RecyclerView.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        skipFirstItem = true;

        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int leadingPadding=0;
        int trailingPadding=0;

        // Leading edge padding goes on the first counted item and trailing edge padding on the
        // last. A single item that is both gets only the leading one. With skipFirstItem set,
        // position 1 of 5 gets leadingPadding = edgePadding.
        int firstItem = skipFirstItem ? 1 : 0;
        if (position == firstItem) {
            leadingPadding = edgePadding;
        } else if (position == itemCount - 1) {
            trailingPadding = edgePadding;
        }

        // Position 0 never reserves divider space. With basePadding and edgePadding both 16 and a
        // 2px divider, position 1 in vertical mode gets a top offset of 2 + 16 + 16 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leadingPadding += basePadding;

            // VERTICAL stacks items top to bottom, so the leading and trailing values become top
            // and bottom offsets.
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, dividerDrawable.getIntrinsicHeight() + leadingPadding, 0, trailingPadding);
            } else {
                outRect.set(dividerDrawable.getIntrinsicWidth() + leadingPadding, 0, trailingPadding, 0);
            }
            
        } else {
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, leadingPadding, 0, trailingPadding);

            } else {
                outRect.set(leadingPadding, 0, trailingPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == RecyclerView.VERTICAL) {

            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int count = parent.getChildCount();
            final int dividerHeight = dividerDrawable.getIntrinsicHeight();

            // The loop starts at child index 1, so the first attached child never gets a line
            // drawn above it, whatever its adapter position.
            for (int i = 1; i < count; i++) {

                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds the translation, so the divider follows
                    // items while they are being animated.
                    final int yTranslation = (int) (child.getTranslationY() + 0.5f);
                    // Subtracting the top margin places the divider above the margin rather than
                    // over the item.
                    int top = child.getTop() - params.topMargin + yTranslation;
                    dividerDrawable.setBounds(left, top, right, top + dividerHeight);
                    dividerDrawable.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int count = parent.getChildCount();
            final int dividerWidth = dividerDrawable.getIntrinsicWidth();

            for (int i = 1; i < count; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int xTranslation = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin + xTranslation;
                    dividerDrawable.setBounds(left, top, left + dividerWidth, bottom);
                    dividerDrawable.draw(c);
                }
            }
        }
    }
}
