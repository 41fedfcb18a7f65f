/*
 * Row holder for a list of named cover art resources with up and down controls. Click handlers are
 * attached once in the constructor and read the listener fields only when clicked, so the adapter
 * can set new listeners on every bind without registering handlers again; each handler passes the
 * row's current adapter position. init inflates the row layout without attaching it to the parent,
 * which RecyclerView requires because it attaches rows itself.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.listeners.PositionClickListener;
import com.telvitor.input.FocusHelper;

public final class CoverArtResourceViewHolder extends RecyclerView.ViewHolder {
    public final TextView mText;
    public final View mUpView;
    public final View mDownView;
    private PositionClickListener mUpClickListener;
    private PositionClickListener mDownClickListener;

    private CoverArtResourceViewHolder(View view) {
        super(view);
        mText = view.findViewById(R.id.title);
        mUpView = view.findViewById(R.id.up);
        mUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                // getAdapterPosition is negative (NO_POSITION) when the row was removed or its
                // position awaits a layout pass, so such a click is dropped instead of reporting a
                // stale index.
                if (position < 0) {
                    return;
                }
                if (mUpClickListener != null) {
                    mUpClickListener.onClick(position);
                }

            }
        });
        mDownView = view.findViewById(R.id.down);
        mDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                if (position < 0) {
                    return;
                }
                if (mDownClickListener != null) {
                    mDownClickListener.onClick(position);
                }
            }
        });

        // On VLine configs both arrows get padding equal to the key_selected_stroke_width
        // dimension on every side and are made focusable through FocusHelper.
        if (Config.isVLine()) {
            int selectionSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.key_selected_stroke_width);
            mUpView.setPadding(selectionSize, selectionSize, selectionSize, selectionSize);
            mDownView.setPadding(selectionSize, selectionSize, selectionSize, selectionSize);
            FocusHelper.makeFocusable(mUpView);
            FocusHelper.makeFocusable(mDownView);
        }
    }

    public static CoverArtResourceViewHolder init(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coverart_resources_item, parent, false);
        return new CoverArtResourceViewHolder(view);
    }

    public void setDownClickListener(PositionClickListener downClickListener) {
        mDownClickListener = downClickListener;
    }

    public void setUpClickListener(PositionClickListener upClickListener) {
        mUpClickListener = upClickListener;
    }
}
