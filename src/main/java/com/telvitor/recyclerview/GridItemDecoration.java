/*
 * Spaces the single-span items of a GridLayoutManager evenly and forces each one to a square
 * filling its share of the width. Offsets come from the item's column, so the spacing between and
 * around columns splits evenly. Items spanning more than one column keep the base class offsets
 * and their own size.
 */
package com.telvitor.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Processing sizes and padding for grid recycler view.
 */
public final class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
        final int spanSize = lm.getSpanSizeLookup().getSpanSize(position);
        if (spanSize != 1) {
            return;
        }
        final int column = position % mSpanCount;

        if (mIncludeEdge) {
            // With 3 columns and spacing 30, the left/right offsets are 30/10, 20/20 and 10/30, so
            // each gap and both edges measure 30.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;

            if (position < mSpanCount) { // top edge
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing; // item bottom
        } else {
            // In the same example the offsets become 0/20, 10/10 and 20/0, keeping inner gaps at
            // 30 and outer edges at 0.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            if (position >= mSpanCount) {
                outRect.top = mSpacing; // item top
            }
        }

        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Example: parent 900 px, first column with edges gives 900/3 − (30 + 10) = 260.
        int size = parent.getWidth() / mSpanCount - (outRect.left + outRect.right);
        params.width = params.height = size;
    }
}
