/*
 * Shows each CoverArtResourceItem name in a row, hiding the up arrow on the first item and the
 * down arrow on the last. Up and down listeners are stored here and handed to each holder on every
 * bind, so a listener set later reaches a row only when that row is bound again. The list is kept
 * by reference, so changes the caller makes to it appear only after the adapter is notified.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.ui.listeners.PositionClickListener;
import com.telvitor.utils.ViewUtils;

import java.util.List;

public class CoverArtResourcesAdapter extends RecyclerView.Adapter<CoverArtResourceViewHolder> {

    private List<CoverArtResourceItem> mResourceItems;

    private PositionClickListener mUpClickListener, mDownClickListener;

    public CoverArtResourcesAdapter(List<CoverArtResourceItem> items) {
        mResourceItems = items;
    }

    @Override
    public int getItemCount() {
        return mResourceItems.size();
    }

    public void setDownClickListener(PositionClickListener downClickListener) {
        mDownClickListener = downClickListener;
    }

    public void setUpClickListener(PositionClickListener upClickListener) {
        mUpClickListener = upClickListener;
    }

    @Override
    public void onBindViewHolder(final CoverArtResourceViewHolder holder, final int position) {
        CoverArtResourceItem item = mResourceItems.get(position);
        holder.setUpClickListener(mUpClickListener);
        holder.setDownClickListener(mDownClickListener);
        holder.mText.setText(item.mName);

        // indexOf returns the first element equal to item, so in a list of three the item at 0
        // hides up and the item at 2 hides down; if an equal item sits earlier, that earlier index
        // decides instead of position.
        if (mResourceItems.indexOf(item) > 0) {
            ViewUtils.setVisibility(holder.mUpView, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(holder.mUpView, View.GONE);
        }

        if (mResourceItems.indexOf(item) < mResourceItems.size() - 1) {
            ViewUtils.setVisibility(holder.mDownView, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(holder.mDownView, View.GONE);
        }
    }

    @Override
    public CoverArtResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CoverArtResourceViewHolder.init(parent);
    }

}
