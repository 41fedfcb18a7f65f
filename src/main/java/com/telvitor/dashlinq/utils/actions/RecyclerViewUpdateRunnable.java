/*
 * Defers a list refresh: when run, it tells the given adapter that all its data changed, or the
 * view's current adapter if the given one has been collected. Both references are weak, so a
 * queued runnable does not keep the view or adapter alive. Nothing happens once the view is
 * collected or while it is computing a layout.
 */
package com.telvitor.dashlinq.utils.actions;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class RecyclerViewUpdateRunnable implements Runnable {

    private final WeakReference<RecyclerView> mRecyclerView;
    private final WeakReference<RecyclerView.Adapter> mAdapter;

    public RecyclerViewUpdateRunnable(final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        mRecyclerView = new WeakReference<>(recyclerView);
        mAdapter = new WeakReference<>(adapter);
    }

    @Override
    public void run() {
        final RecyclerView recyclerView = mRecyclerView.get();
        final RecyclerView.Adapter adapter = mAdapter.get();

        // RecyclerView throws if notified while computing layout, so the update is skipped in that
        // case and not retried.
        if (recyclerView != null && !recyclerView.isComputingLayout()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // Fallback for when the adapter given at construction has been collected.
                final RecyclerView.Adapter current = recyclerView.getAdapter();
                if (current != null) {
                    current.notifyDataSetChanged();
                }
            }
        }
    }

}
