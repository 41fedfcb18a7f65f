/*
 * Finds which up or down arrow inside the attached RecyclerView has focus, for
 * CoverArtResourcesDialog's getFocusedView. Only child views currently laid out are scanned, and
 * each row's up arrow is checked before its down arrow. It returns null when no RecyclerView is
 * attached or no arrow is focused.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CoverArtResourcesRecyclerFocusHelper {
    protected RecyclerView mRecyclerView;

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;
    }

    public View getFocusedView() {
        if (mRecyclerView != null) {
            View rv;
            for (int index = 0; index < mRecyclerView.getChildCount(); index++) {
                rv = mRecyclerView.getChildAt(index);
                // Rows whose holder is not a CoverArtResourceViewHolder are skipped.
                RecyclerView.ViewHolder vh = mRecyclerView.findContainingViewHolder(rv);
                if (vh instanceof CoverArtResourceViewHolder) {
                    CoverArtResourceViewHolder holder = (CoverArtResourceViewHolder) vh;
                    if (holder.mUpView.isFocused()) {
                        return holder.mUpView;
                    }
                    if (holder.mDownView.isFocused()) {
                        return holder.mDownView;
                    }
                }
            }
        }
        return null;
    }
}
