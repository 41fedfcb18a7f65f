/*
 * Shows a scrollable list of plugins, installed applications or shortcuts, chosen by a page number
 * in the fragment arguments, and passes the tapped entry to the host activity. newInstance stores
 * the page and onCreate reads it back. onViewCreated then builds the RecyclerView, its adapter and
 * the fast scroller, and starts a SetDataTask. The task collects and sorts the entries off the
 * main thread, then fills the adapter and hides the progress bar on the main thread. The host must
 * implement OnItemSelect, which onAttach enforces, and a running task is cancelled whenever the
 * view is destroyed or rebuilt.
 */
package com.telvitor.dashlinq.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetailSimple;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.utils.AppDetailsHelper;
import com.telvitor.dashlinq.utils.AppUtils;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.Logger;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectAppsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the page number that onCreate reads back.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Page numbers become the task's single argument; doInBackground switches on them to pick the
     * list source.
     */
    public static final int PAGE_PLUGINS = 0;
    public static final int PAGE_APPLICATION = 1;
    public static final int PAGE_SHORTCUT = 2;

    private OnItemSelect mCallback;
    private SetDataTask mTask;
    private RecyclerViewScroller mRecyclerScroller;
    private int mPage;
    /**
     * Shared click handler: it looks up the item at the clicked position in the adapter and hands
     * it to the host, and does nothing while there is no callback or no adapter.
     */
    private RecyclerViewItemClickSupport.OnItemClickListener mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            AppDetailsAdapter adapter = (AppDetailsAdapter) recyclerView.getAdapter();
            if (mCallback != null && adapter != null) {
                AppDetailSimple item = adapter.getItem(position);
                if (item != null) {
                    mCallback.onItemSelect(item);
                }
            }
        }
    };

    public SelectAppsFragment() {
        // Required empty public constructor
    }

    /**
     * The page is kept in the arguments bundle so it survives when the framework recreates the
     * fragment through the empty constructor.
     */
    public static SelectAppsFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SelectAppsFragment fragment = new SelectAppsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnItemSelect fails at attach time, and the cast error is
        // rethrown with a clearer message.
        try {
            mCallback = (OnItemSelect) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnItemSelect.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the fragment falls back to the plugin page.
        mPage = bundle != null ? bundle.getInt(ARG_PAGE) : PAGE_PLUGINS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_app, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a load started
        // for this view never touches it after destruction.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressBar progressBar = view.findViewById(R.id.progress);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new SmoothScrollerLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        AppDetailsAdapter adapter = new AppDetailsAdapter();
        recyclerView.setAdapter(adapter);
        RecyclerViewItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener(mOnClickListener);

        mRecyclerScroller = view.findViewById(R.id.fast_scroller);
        mRecyclerScroller.defaultConfigByVLine(Config.isVLine());
        mRecyclerScroller.attachToRecyclerView(recyclerView);
        mRecyclerScroller.setHidingEnabled(false);
        if (Config.isVLine()) {
            mRecyclerScroller.enableFocusForScrollButtons();
        }

        // A rebuilt view cancels any earlier load first, so only one task at a time fills an
        // adapter.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new SetDataTask(getActivity(), progressBar, adapter);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPage);
    }

    /**
     * Contract the host activity must fulfil; it receives the entry the user tapped.
     */
    interface OnItemSelect {
        void onItemSelect(AppDetailSimple shortcutInfo);
    }

    /**
     * Adapter that owns its own list; getItem throws IndexOutOfBoundsException for a position
     * outside that list.
     */
    static final class AppDetailsAdapter extends RecyclerView.Adapter<AppDetailsAdapter.ViewHolder> {

        private final List<AppDetailSimple> mAppsList;

        private AppDetailsAdapter() {
            mAppsList = new ArrayList<>();
        }

        public AppDetailSimple getItem(int pos) {
            return mAppsList.get(pos);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.build(getItem(position));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_detail_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return mAppsList.size();
        }

        /**
         * Replaces the whole contents by copying the elements, so later changes to the passed list
         * do not reach the adapter.
         */
        public void setData(List<AppDetailSimple> list) {
            mAppsList.clear();
            mAppsList.addAll(list);
            notifyDataSetChanged();
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView mIcon;
            private TextView mLabel;

            private ViewHolder(View v) {
                super(v);
                mIcon = v.findViewById(R.id.icon);
                mLabel = v.findViewById(R.id.name);
            }

            /**
             * A resource id other than -1 takes precedence over the drawable. A null item clears
             * both views so a recycled holder shows no stale icon or label.
             */
            public void build(AppDetailSimple item) {
                if (item != null) {
                    if(item.mIconRes != -1) {
                        mIcon.setImageResource(item.mIconRes);
                    } else {
                        mIcon.setImageDrawable(item.mIconDrawable);
                    }
                    mLabel.setText(item.mLabel);
                } else {
                    mIcon.setImageDrawable(null);
                    mLabel.setText(null);
                }
            }
        }
    }

    /**
     * Takes the page number, builds the sorted list on a worker thread and publishes it on the
     * main thread. The context is held weakly, and the adapter and progress bar through soft
     * references, so the task alone does not keep them reachable.
     */
    private static final class SetDataTask extends AsyncTask<Integer, Void, List<AppDetailSimple>> {
        private WeakReference<Context> mContext;
        private SoftReference<AppDetailsAdapter> mAdapterWeakReference;
        private SoftReference<ProgressBar> mProgressBarWeakReference;

        private SetDataTask(Context context, ProgressBar progressBar, AppDetailsAdapter adapter) {
            mContext = new WeakReference<>(context);
            mAdapterWeakReference = new SoftReference<>(adapter);
            mProgressBarWeakReference = new SoftReference<>(progressBar);
        }

        /**
         * A StreamServiceException yields an empty plugin list, so the page shows nothing instead
         * of failing. The loop stops early once the context is gone or the task is cancelled, and
         * it returns what was built so far. A plugin whose conversion throws is logged and
         * skipped, so five plugins with one failure give four entries.
         */
        private List<AppDetailSimple> getPlugins() {
            List<IPluginManager.IPluginInfo> plugins;
            try {
                plugins = StreamServiceConnection.getService().getPluginManager().getPlugins();
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
                plugins = new ArrayList<>();
            }
            List<AppDetailSimple> detailsList = new ArrayList<>();

            for (IPluginManager.IPluginInfo info : plugins) {
                Context context = mContext.get();
                if (context == null || isCancelled()) {
                    break;
                }

                try {
                    AppDetailSimple item = new AppDetailSimple();
                    item.mType = TYPE.TYPE_PLUGIN;
                    AppDetailsHelper.setData(context, info, item);
                    detailsList.add(item);
                } catch (Throwable e) {
                    Logger.w(e.getMessage());
                }
            }

            return detailsList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the spinner shows for the
            // whole load.
            ProgressBar progressBar = mProgressBarWeakReference.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<AppDetailSimple> doInBackground(Integer... args) {
            List<AppDetailSimple> appsList = new ArrayList<>();

            // If the context has already been collected, an empty list is returned and the adapter
            // is cleared.
            if (mContext.get() != null) {

                PackageManager pm = mContext.get().getPackageManager();

                // A page value that matches no case leaves the list empty.
                switch (args[0]) {
                    case PAGE_PLUGINS:
                        appsList.addAll(getPlugins());
                        break;
                    case PAGE_APPLICATION:
                        appsList.addAll(AppUtils.getApplications(mContext.get(), pm));
                        break;
                    case PAGE_SHORTCUT:
                        appsList.addAll(AppUtils.getShortcuts(mContext.get(), pm));
                        break;
                }

                // Sorting here keeps the main thread free; for example "maps" comes before "Music"
                // because case is ignored.
                Collections.sort(appsList, new AppDetailSimpleComparator());
            }

            return appsList;
        }

        @Override
        protected void onPostExecute(List<AppDetailSimple> result) {
            // If the adapter is gone the result is dropped, but the progress bar is still hidden
            // if it remains reachable.
            AppDetailsAdapter adapter = mAdapterWeakReference.get();
            if (adapter != null) {
                adapter.setData(result);
                adapter.notifyDataSetChanged();
            }
            ProgressBar progressBar = mProgressBarWeakReference.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        private static class AppDetailSimpleComparator implements Comparator<AppDetailSimple> {

            @Override
            public int compare(AppDetailSimple left, AppDetailSimple right) {
                // "Apple" and "apple" compare equal, and Collections.sort is stable, so such
                // entries keep their loading order.
                return left.mLabel.compareToIgnoreCase(right.mLabel);
            }
        }
    }
}
