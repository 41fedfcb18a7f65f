/*
 * Shows the installed apps in a grid sized so that a fixed number of rows and columns fills the
 * list, and hands the tapped app back to the target fragment. onViewCreated sets up the grid and
 * adapter, then starts SetDataTask on the thread pool. The task loads and sorts the apps off the
 * main thread, then fills the adapter and configures the fast scroller on the main thread. The
 * adapter sizes each cell by dividing the RecyclerView's measured size by the row and column
 * counts. A click wraps the chosen entry in an AppDetail, passes it to the target fragment's
 * onActivityResult and presses back.
 */
package com.telvitor.dashlinq.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.AppDetailSimple;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.utils.AppUtils;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppsFragment extends Fragment {

    /**
     * The grid always shows 3 rows; it has 5 columns, or 8 when Config reports a wide V-Line
     * screen.
     */
    private static final int APPS_ROWS = 3;
    private static final int APPS_COLUMNS = 5;
    private static final int APPS_COLUMNS_WIDE = 8;

    private AppDetailsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerViewScroller mRecyclerScroller;
    private SetDataTask mTask;
    private ProgressBar mProgressBar;

    public static InstalledAppsFragment newInstance() {
        return new InstalledAppsFragment();
    }

    /**
     * The layout manager, the adapter and onPostExecute each call this, so they all use the same
     * column count while the screen type is unchanged.
     */
    private int getColumns() {
        return Config.isWideScreenVLine(getActivity()) ? APPS_COLUMNS_WIDE : APPS_COLUMNS;
    }

    private int getRows() {
        return APPS_ROWS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_installed_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();

        // When the fragment is not attached, the views, adapter and loading task are not set up at
        // all.
        if (activity == null) return;

        mProgressBar = view.findViewById(R.id.progress);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(activity, getColumns());
        mRecyclerView.setLayoutManager(manager);

        // The adapter gets the same columns and rows as the layout manager, so a cell is a
        // fraction of the list size. For example, a measured width of 800 px with 5 columns gives
        // cells 160 px wide.
        mAdapter = new AppDetailsAdapter(mRecyclerView, getColumns(), getRows(),
                getResources().getDimensionPixelSize(R.dimen.vline_apps_grid_text_size),
                getResources().getDimensionPixelSize(R.dimen.vline_apps_grid_icon_padding));
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerScroller = view.findViewById(R.id.fast_scroller);

        ViewUtils.forceRequestFocus(mRecyclerView);

        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(mOnClickListener);

        // A new view cancels any load still running from an earlier view. A cancelled AsyncTask
        // skips onPostExecute, so it cannot fill views that are no longer shown.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new SetDataTask();
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
        // tasks on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private RecyclerViewItemClickSupport.OnItemClickListener
            mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            AppDetailsAdapter adapter = ((AppDetailsAdapter) recyclerView.getAdapter());

            Fragment targetFragment = getTargetFragment();

            // Without a target fragment nothing can receive the result, so the click is ignored.
            if (targetFragment == null || adapter == null) {
                return;
            }

            // getItem reads the backing list directly, so the position must lie within the data
            // last passed to setData.
            AppDetailSimple app = adapter.getItem(position);

            if (app != null) {
                Intent data = new Intent();

                AppDetail appDetail = new AppDetail();
                appDetail.setData(app);

                // The receiver must read the result under the "app_detail" key.
                data.putExtra("app_detail", appDetail);

                // The target's onActivityResult is called directly with the target request code,
                // and the back press then closes this picker.
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

                FragmentActivity a = getActivity();
                if (a != null) {
                    a.onBackPressed();
                }
            }
        }
    };

    private final class SetDataTask extends AsyncTask<Integer, Void, List<AppDetailSimple>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<AppDetailSimple> doInBackground(Integer... params) {
            List<AppDetailSimple> apps = new ArrayList<>();

            // When the fragment is detached, the task returns an empty list and skips the package
            // manager query.
            FragmentActivity a = getActivity();

            if (a != null) {
                apps.addAll(AppUtils.getApplications(a, a.getPackageManager()));
                // The sort is by label and ignores case, so "alarm" comes before "Browser".
                Collections.sort(apps, new AppDetailSimpleComparator());
            }

            return apps;
        }

        @Override
        protected void onPostExecute(List<AppDetailSimple> data) {
            // The scroller is hidden when the apps fit on one screen. For example, 14 apps in a 3
            // × 5 grid fill fewer than the 15 cells, so the scroller goes; 15 or more keep it.
            if (data.size() < getRows() * getColumns()) {
                mRecyclerScroller.setVisibility(View.GONE);
            }

            if (mAdapter != null) {
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            // The scroller is attached after the data is set. Hiding is turned off so it stays
            // visible, and on V-Line its scroll buttons can take focus for key navigation.
            mRecyclerScroller.defaultConfigByVLine(Config.isVLine());
            mRecyclerScroller.attachToRecyclerView(mRecyclerView);
            mRecyclerScroller.setHidingEnabled(false);
            if (Config.isVLine()) {
                mRecyclerScroller.enableFocusForScrollButtons();
            }
        }

        private class AppDetailSimpleComparator implements Comparator<AppDetailSimple> {
            @Override
            public int compare(AppDetailSimple lhs, AppDetailSimple rhs) {
                return lhs.mLabel.compareToIgnoreCase(rhs.mLabel);
            }
        }
    }

    /**
     * Holds the sorted apps and binds each one to a grid_item cell. It forces every cell to a
     * width and height that split the RecyclerView into mColumns by mRows.
     */
    static final class AppDetailsAdapter extends RecyclerView.Adapter<AppDetailsAdapter.ViewHolder> {

        /**
         * The adapter owns this list; setData copies the given elements into it, so the caller's
         * list is not kept.
         */
        private final List<AppDetailSimple> mAppsList = new ArrayList<>();
        private final RecyclerView mRecyclerView;
        private final int mColumns;
        private final int mRows;
        private final int mTitleSize;
        private final int mIconPadding;
        /**
         * Zero means the cell size is not known yet. Once a measured size gives a positive value,
         * it is kept for the life of the adapter.
         */
        private int mCachedWidth;
        private int mCachedHeight;

        public AppDetailSimple getItem(int position) {
            return mAppsList.get(position);
        }

        @Override
        public int getItemCount() {
            return mAppsList.size();
        }

        public void setData(List<AppDetailSimple> list) {
            mAppsList.clear();
            mAppsList.addAll(list);
            notifyDataSetChanged();
        }

        private AppDetailsAdapter(RecyclerView recyclerView, int columns, int rows,
                                  int titleSize, int iconPadding) {
            super();
            mRecyclerView = recyclerView;
            mColumns = columns;
            mRows = rows;
            mTitleSize = titleSize;
            mIconPadding = iconPadding;
        }

        /**
         * The cached value is used when present, then the measured width divided by the column
         * count, which gets cached. Before layout it falls back to the screen width and does not
         * cache it; for example, a 1080 px screen and 8 columns give 135 px until the list is
         * measured.
         */
        private int getWidth(ViewGroup recyclerView) {
            if (mCachedWidth > 0) {
                return mCachedWidth;
            }
            if (recyclerView != null) {
                final int measuredWidth = recyclerView.getMeasuredWidth();
                if (measuredWidth > 0) {
                    mCachedWidth = measuredWidth / mColumns;
                    return mCachedWidth;
                }
            }
            return getScreenWidth() / mColumns;
        }

        /**
         * Works the same way as getWidth but uses the height and the row count.
         */
        private int getHeight(ViewGroup recyclerView) {
            if (mCachedHeight > 0) {
                return mCachedHeight;
            }
            if (recyclerView != null) {
                final int measuredHeight = recyclerView.getMeasuredHeight();
                if (measuredHeight > 0) {
                    mCachedHeight = measuredHeight / mRows;
                    return mCachedHeight;
                }
            }
            return getScreenHeight() / mRows;
        }

        private static int getScreenWidth() {
            // Resources.getSystem() gives the whole display's metrics, not the size of this
            // window.
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        private static int getScreenHeight() {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;
            private TextView mLabel;
            private final int mTitleSize;
            private final int mIconPadding;

            /**
             * An mIconRes of -1 means there is no resource id, so the drawable is used instead. A
             * null entry clears both views so a recycled holder does not keep showing the previous
             * app.
             */
            public void build(AppDetailSimple appDetail) {
                if (appDetail != null) {
                    if (appDetail.mIconRes != -1) {
                        mIcon.setImageResource(appDetail.mIconRes);
                    } else {
                        mIcon.setImageDrawable(appDetail.mIconDrawable);
                    }

                    mLabel.setText(appDetail.mLabel);
                } else {
                    mIcon.setImageDrawable(null);
                    mLabel.setText(null);
                }
            }

            private ViewHolder(View itemView, int titleSize, int iconPadding) {
                super(itemView);
                mIcon = itemView.findViewById(R.id.icon);
                mLabel = itemView.findViewById(R.id.name);
                mTitleSize = titleSize;
                mIconPadding = iconPadding;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.build(getItem(position));
            // Layout params are reset on every bind, so each cell takes the grid size whatever
            // size grid_item declares.
            holder.itemView.getLayoutParams().width = getWidth(mRecyclerView);
            holder.itemView.getLayoutParams().height = getHeight(mRecyclerView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false creates layout params suited to the
            // RecyclerView without adding the view to it.
            final View layoutRoot = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item, parent, false);
            return new ViewHolder(layoutRoot, mTitleSize, mIconPadding);
        }
    }
}
