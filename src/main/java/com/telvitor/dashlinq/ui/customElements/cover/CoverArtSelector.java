/*
 * A dialog that shows candidate covers in a grid and reports the one the user taps. Each cell
 * loads from the cover's URL when it has one, and otherwise from its stored cover through
 * CoverHelper. Tapping a cell passes that CoverData to the SelectionListener, if one is set, and
 * dismisses the dialog. The Save and Cancel buttons both close the dialog through cancel() without
 * notifying the listener.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.utils.Utils;

import java.util.List;

public class CoverArtSelector extends Dialog implements View.OnClickListener {

    private List<CoverData> mCovers;
    private Activity mActivity;
    private GridView mGridview;
    /**
     * Cell size in dp, used for both width and height. It stays 100 unless the grid's tag holds an
     * integer string.
     */
    private int mColumnWidth = 100;
    private SelectionListener mListener;

    public CoverArtSelector(Activity activity, List<CoverData> covers) {
        super(activity);
        mActivity = activity;
        setCancelable(true);
        mCovers = covers;

        setTitle(R.string.coverartupdate_select);

        setContentView(R.layout.coverart_selector_dialog);

        mGridview = (GridView) findViewById(R.id.coversgridview);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // A missing or non-numeric tag throws here, which is caught, so the default width is kept.
        try {
            mColumnWidth = Integer.parseInt((String) mGridview.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is attached from a posted Runnable, so it is set on a later pass of the UI
        // thread's message queue rather than during construction.
        mGridview.post(new Runnable() {
            @Override
            public void run() {
                mGridview.setAdapter(new ItemsAdapter(mGridview));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            cancel();
        } else if (v.getId() == R.id.btn_cancel) {
            cancel();
        }
    }

    public void setListener(SelectionListener listener) {
        mListener = listener;
    }

    private class ItemsAdapter extends BaseAdapter {

        ItemsAdapter(GridView gridView) {

        }

        @Override
        public int getCount() {
            return mCovers.size();
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given, and otherwise builds a square ImageView sized from
         * mColumnWidth.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mActivity);
                imageView.setLayoutParams(new AbsListView.LayoutParams(Utils.dpToPix(getContext(), mColumnWidth), Utils.dpToPix(getContext(), mColumnWidth)));
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            // If the activity is finishing or destroyed, the view is returned without starting any
            // image load.
            if (Utils.isActivityFinishingOrDestroyed(mActivity)) {
                return imageView;
            }

            imageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            final CoverData coverData = mCovers.get(position);
            final String url = coverData.getUrl();

            // A non-empty URL takes precedence. The stored cover is only used when there is no
            // URL, and the placeholder is set explicitly when CoverHelper.loadCover reports
            // failure.
            if (!TextUtils.isEmpty(url)) {
                GlideApp
                        .with(mActivity)
                        .load(url)
                        .placeholder(R.drawable.albums_placeholder)
                        .into(imageView);
            } else if (coverData.getCover() != null) {
                if (!CoverHelper.loadCover(mActivity, coverData.getCover(), R.drawable.albums_placeholder, imageView)) {
                    imageView.setImageResource(R.drawable.albums_placeholder);
                }
            }

            imageView.setClickable(true);
            // The listener is replaced on every bind, so a recycled view always reports the
            // CoverData of the position it currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onSelected(coverData);
                    }
                    dismiss();
                }
            });

            return imageView;
        }
    }

    public interface SelectionListener {
        void onSelected(CoverData data);
    }
}
