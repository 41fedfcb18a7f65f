/*
 * Colours two indicator views to show whether the list can still scroll up or down. The check runs
 * at construction, after each adapter data change and whenever scrolling comes to rest. The
 * adapter must already be set on the RecyclerView before construction, or no data observer is
 * registered and content changes won't refresh the indicators. Both colours are resolved once, in
 * the constructor.
 */
package com.telvitor.dashlinq.utils;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;

public class RecyclerViewScrollIndicatorsHelper {

    private final RecyclerView recyclerView;
    private final View viewTopIndicator;
    private final View viewBottomIndicator;
    /**
     * Resolved once from resources in the constructor and applied to whichever indicator has
     * content beyond it.
     */
    private int enableScrollColor;
    private int disableScrollColor;

    public RecyclerViewScrollIndicatorsHelper(RecyclerView recyclerView, View viewTopIndicator, View viewBottomIndicator) {
        this.recyclerView = recyclerView;
        this.viewTopIndicator = viewTopIndicator;
        this.viewBottomIndicator = viewBottomIndicator;
        // The scrollListener field initializer runs before this constructor body, so the listener
        // is already non-null here.
        recyclerView.addOnScrollListener(scrollListener);
        enableScrollColor = ContextCompat.getColor(recyclerView.getContext(), R.color.enable_background_scroll_indicator);
        disableScrollColor = ContextCompat.getColor(recyclerView.getContext(), R.color.disable_background_scroll_indicator);

        if (recyclerView.getAdapter() != null) {
            // Every change callback, including the payload variant, funnels into the same full
            // recheck, because any change can alter the scroll range.
            recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateViews();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    updateViews();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateViews();
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    updateViews();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateViews();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    updateViews();
                }
            });
        }

        // Sets the initial indicator state, since no scroll or data event may arrive before the
        // user sees the list.
        updateViews();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                // Only the idle state triggers a recheck, so the indicators stay unchanged while a
                // drag or fling is still in progress.
                case RecyclerView.SCROLL_STATE_IDLE: {
                    updateViews();
                    break;
                }
            }
        }
    };

    private void updateViews() {
        // The check is posted to the view's queue rather than run inside the callback, where the
        // new content may not yet be laid out and the scroll range could be stale.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // A direction of 1 asks whether content lies below the visible area; -1 asks the
                // same for content above.
                if (recyclerView.canScrollVertically(1)) {
                    viewBottomIndicator.setBackgroundColor(enableScrollColor);
                } else {
                    viewBottomIndicator.setBackgroundColor(disableScrollColor);
                }
                if (recyclerView.canScrollVertically(-1)) {
                    viewTopIndicator.setBackgroundColor(enableScrollColor);
                } else {
                    viewTopIndicator.setBackgroundColor(disableScrollColor);
                }
            }
        });
    }
}
