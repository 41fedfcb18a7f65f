/*
 * Adds mSpace pixels above every list item except the first, so gaps appear only between rows.
 */
package com.telvitor.dashlinq.ui.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed gap between the items of a vertical list: every item but the first gets the gap
 * above it, so there is none before the first item or after the last.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public MarginItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call clears outRect, so an item that gets no gap has no offset at all.
        super.getItemOffsets(outRect, view, parent, state);
        // Position 0 gets no gap, and neither does a view with no adapter position (-1), such as
        // one being removed. For example, three rows with space 8 get top offsets 0, 8 and 8.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = mSpace;
        }
    }
}
