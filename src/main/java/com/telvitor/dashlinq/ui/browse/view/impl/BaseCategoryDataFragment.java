/*
 * Base screen that shows one category's items in a RecyclerView as a list or a grid and sends
 * clicks, long clicks, scroll positions and paging requests to a presenter supplied by a subclass.
 * The subclass provides the views, the display type and the presenter through the abstract
 * getters; the base class wires them up in onViewCreated and attaches the scroll listener only
 * between onStart and onStop. Paging goes through the Paginate library, whose callbacks ask the
 * presenter whether more items exist and load them. Results from the menu dialog and the rename
 * screen return through onActivityResult, and a local broadcast tells subclasses when playlists
 * change.
 */
package com.telvitor.dashlinq.ui.browse.view.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.RenamePlaylist;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.view.IBaseCategoryDataView;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.browse.view.ITransition;
import com.telvitor.dashlinq.ui.dialogs.MenuDialog;
import com.telvitor.dashlinq.ui.listeners.ILauncherActions;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.actions.RecyclerViewUpdateRunnable;
import com.telvitor.dashlinq.utils.listeners.CategoryMenuViewLifeCycleListener;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.input.FocusHelper;
import com.telvitor.recyclerview.GridItemDecoration;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;
import com.paginate.recycler.LoadingListItemSpanLookup;
import com.paginate.recycler.RecyclerPaginate;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must return non-null views from the getters, because most methods call
 * getRecyclerView() and getCategoryIcon() without a null check.
 */
public abstract class BaseCategoryDataFragment extends Fragment
        implements
        IBaseCategoryDataView,
        IShowCategoryList,
        RecyclerViewItemClickSupport.OnItemClickListener,
        RecyclerViewItemClickSupport.OnItemLongClickListener {

    /**
     * Request codes that onActivityResult uses to tell a menu-dialog result from a rename result.
     */
    public static final int REQUEST_CODE_LONG_CLICK_DIALOG = 32;
    public static final int REQUEST_CODE_RENAME_PLAYLIST = 33;
    /**
     * Delay in milliseconds before a deferred refresh when updateList is called during a layout
     * pass.
     */
    public static final int UPDATE_LIST_DELAY = 200;

    protected static final Category.DISPLAY_TYPE DEFAULT_DISPLAY_TYPE = Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;

    /**
     * Created once and kept across view recreation, because initRecyclerView builds it only while
     * it is still null.
     */
    protected RecyclerView.Adapter mAdapter;
    protected Handler mUIHandler = new Handler(Looper.getMainLooper());
    private Paginate mPaginate;
    private ScrollListener mScrollListener = new ScrollListener();
    /**
     * Holds the latest deferred refresh so that a newer call to updateList can cancel it first.
     */
    private RecyclerViewUpdateRunnable mRecyclerViewUpdateRunnable;
    private PowerManager mPowerManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so subclasses receive
     * onPlayListUpdated for as long as the fragment exists, even while its view is gone.
     */
    private BroadcastReceiver mPlaylistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlayListUpdated();
        }
    };

    /**
     * The view is made visible before the animation starts so that the fade-in is drawn.
     */
    public static void animateFadeIn(@NonNull final View view) {
        final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.category_item_content_fade_in);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static void animateFadeOut(@NonNull final View view) {
        final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.category_item_content_fade_out);
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(animation);
    }

    /**
     * In landscape, widens the end padding of the category info layout so its content stays clear
     * of the status bar icon and, on VLine, the side panel. Example: width 1280, icon x 1200 and
     * icon size 40 give 80 + 20 = 100, plus the panel size on VLine, and this is applied only if
     * it exceeds the current end padding.
     */
    private void fixVlineCategoryMenuSideMargin(View rootView) {
        Activity activity = getActivity();
        if (activity != null && Utils.isLandscape(activity)) {
            View categoryMenuView = rootView.findViewById(R.id.categoryInfoLayout);
            if (categoryMenuView != null) {
                // True when the build is not VLine, or when right-hand drive is off; only VLine
                // right-hand-drive setups skip the adjustment.
                final boolean isVLineAndLeftHand = !Config.isVLine() || !VLineManager.getInstance().getPreferencesManager().getRightHandDrive();
                if (isVLineAndLeftHand) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        StatusBar statusBar = (StatusBar) window.getDecorView().findViewById(R.id.status_bar);
                        if (statusBar != null) {
                            int xStatusBarIcon = statusBar.getClosedIconX();
                            // Skips the zero and Integer.MAX_VALUE results, so the padding changes
                            // only for a real icon position.
                            if (xStatusBarIcon > 0 && xStatusBarIcon != Integer.MAX_VALUE) {
                                int sideMargin = categoryMenuView.getPaddingEnd();
                                int xStart = Utils.getDisplayWidth(activity) - xStatusBarIcon;
                                xStart += activity.getResources().getDimensionPixelSize(R.dimen.statusBarIconSizeHeight) / 2;
                                if (Config.isVLine()) {
                                    xStart += SidePanelHelper.getPanelSize(activity);
                                }
                                if (xStart > sideMargin) {
                                    categoryMenuView.setPadding(categoryMenuView.getPaddingLeft(),
                                            categoryMenuView.getPaddingTop(),
                                            xStart,
                                            categoryMenuView.getPaddingBottom());
                                    categoryMenuView.invalidate();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to getContext() when getActivity() returns null, so register and unregister can
     * still find a context.
     */
    private Context getAvailableContext() {
        Context context = getActivity();
        if (context == null) {
            context = getContext();
        }
        return context;
    }


    @Override
    public void changeFragmentByCategoryItem(IUICategoryItem item) {
        Context context = getContext();
        if (context instanceof Launcher) {
            ((Launcher) context).changeFragmentByCategoryItem(item);
        }
    }

    /**
     * An icon resource of -1 means no icon, and the view is then left as it is. On VLine the icon
     * is always shown; elsewhere it is shown in portrait and made INVISIBLE in landscape, which
     * keeps its layout space.
     */
    public void drawCategoryIcon(IUICategory category) {
        int iconRes = category.getIconRes();

        if (iconRes != -1) {
            if (Config.isVLine()) {
                ViewUtils.setVisibility(getCategoryIcon(), View.VISIBLE);
            } else if (Utils.isPortrait(getCategoryIcon().getContext())) {
                ViewUtils.setVisibility(getCategoryIcon(), View.VISIBLE);
            } else {
                ViewUtils.setVisibility(getCategoryIcon(), View.INVISIBLE);
            }
            getCategoryIcon().setImageResource(iconRes);
        }
    }

    /**
     * Searches only the children currently attached to the RecyclerView, so an item that has
     * scrolled off screen is not found. It returns null during a layout pass, because child
     * lookups are skipped then.
     */
    @Override
    public IRowView findRowViewItem(final IMediaDB.CATEGORY_TYPE type, int trackID) {
        RecyclerView recyclerView = getRecyclerView();
        if (!recyclerView.isComputingLayout()) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);

                if (viewHolder instanceof IRowView) {
                    IRowView rowView = (IRowView) viewHolder;

                    final IUICategoryItem categoryItem = rowView.getItem();
                    if (categoryItem != null && categoryItem.getType() == type && categoryItem.getID() == trackID) {
                        return rowView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first child's top relative to the list padding, e.g. top 40 with padding 16
     * gives 24, or 0 when there are no children; restoreListPosition takes the same value back as
     * its offset.
     */
    @Override
    public int getListFirstVisibleItemOffset() {
        ViewGroup listView = getRecyclerView();
        View firstChild = listView.getChildAt(0);
        return (firstChild != null) ? firstChild.getTop() - listView.getPaddingTop() : 0;
    }

    /**
     * The cast works for the grid layout too, because GridLayoutManager extends
     * LinearLayoutManager.
     */
    @Override
    public int getListFirstVisibleItemPosition() {
        return ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public Activity getViewActivity() {
        return getActivity();
    }

    protected RecyclerView.Adapter initAdapterForRecyclerView() {
        return new BaseCategoryDataAdapter(getPresenter());
    }

    /**
     * A threshold of 2 makes Paginate ask for more items when the list gets within two items of
     * its end, and a loading row is appended while a load is running.
     */
    protected Paginate initPaginateForRecyclerView() {
        RecyclerPaginate.Builder builder = Paginate.with(getRecyclerView(), mPaginateCallbacks);
        builder.setLoadingTriggerThreshold(2);
        builder.addLoadingListItem(true);
        builder.setLoadingListItemCreator(new CustomLoadingListItemCreator());
        builder.setLoadingListItemSpanSizeLookup(new CustomLoadingListItemSpanLookup());
        return builder.build();
    }

    /**
     * Uses three columns in landscape and two in portrait for the grid display type, and the
     * smooth-scrolling vertical layout for every other type.
     */
    protected void initRecyclerView() {
        if (mAdapter == null) {
            mAdapter = initAdapterForRecyclerView();
        }

        Category.DISPLAY_TYPE displayType = getDisplayType();

        RecyclerView recyclerView = getRecyclerView();

        Context context = recyclerView.getContext();

        GridItemDecoration itemDecoration = null;
        RecyclerView.LayoutManager layoutManager;

        if (displayType == Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID) {
            int images_in_row = Utils.isLandscape(context) ? 3 : 2;
            int padding = context.getResources().getDimensionPixelSize(R.dimen.itemGridSpacing);
            itemDecoration = new GridItemDecoration(images_in_row, padding, true);
            layoutManager = new GridLayoutManager(context, images_in_row);
        } else {
            layoutManager = new SmoothScrollerLayoutManager(context, RecyclerView.VERTICAL, false);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setAdapter(mAdapter);
        // Paginate is bound only after the adapter is set, because it wraps the adapter the
        // RecyclerView already holds.
        mPaginate = initPaginateForRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog returns the chosen menu item and the target category item as serializable
        // extras; the action goes to the presenter only when both of them and the presenter are
        // present.
        if (requestCode == REQUEST_CODE_LONG_CLICK_DIALOG && resultCode == Activity.RESULT_OK) {

            Bundle result = data.getExtras();

            if (result != null) {
                MENU_ITEM menu_item_code = (MENU_ITEM) result.getSerializable("return_value_menu_item");
                IUICategoryItem item = (IUICategoryItem) result.getSerializable("return_value_category_item");

                IBaseCategoryDataPresenter presenter = getPresenter();
                if (presenter != null && menu_item_code != null && item != null) {
                    presenter.onAction(menu_item_code, item);
                }
            }
        } else if (requestCode == REQUEST_CODE_RENAME_PLAYLIST) {
            updateList();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getAvailableContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(mPlaylistReceiver, new IntentFilter("added_playlist"));
        }
    }

    @Override
    public void onDestroy() {
        Context context = getAvailableContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mPlaylistReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Scrolling is stopped before the view is torn down; afterwards Paginate is unbound from
        // the RecyclerView that is being destroyed.
        stopRecyclerViewScroll();
        super.onDestroyView();
        if (mPaginate != null) {
            mPaginate.unbind();
        }
    }

    @CallSuper
    @Override
    public void onError(Throwable error) {
        // Shows the error's message as a toast; overriding subclasses must call through.
        showToastMessage(error.getMessage());
    }

    @Override
    public void onItemClicked(RecyclerView parent, int position, View view) {
        boolean isHandled = false;
        IBaseCategoryDataPresenter presenter = getPresenter();
        if (presenter != null) {
            isHandled = presenter.onItemClicked(parent, position, view);
        }

        // Shows a placeholder toast when the presenter is null or reports the click unhandled.
        if (!isHandled) {
            ViewUtils.showToast(getContext(), "ItemClicked not implemented");
        }
    }

    @Override
    public boolean onItemLongClicked(RecyclerView parent, int position, View view) {
        boolean isHandled = false;
        IBaseCategoryDataPresenter presenter = getPresenter();
        if (presenter != null) {
            isHandled = presenter.onItemLongClicked(parent, position, view);
        }

        if (!isHandled) {
            ViewUtils.showToast(getContext(), "ItemLongClicked not implemented");
        }
        // Always consumes the long click, whether the presenter handled it or not.
        return true;
    }

    @CallSuper
    @Override
    public void onRenamePlaylist(IUICategoryItem item) {
        Intent intent = new Intent(getContext(), RenamePlaylist.class);
        // Passes the playlist id and title, which RenamePlaylist reads; the result arrives with
        // REQUEST_CODE_RENAME_PLAYLIST.
        intent.putExtra("pl_id", item.getID());
        intent.putExtra("pl_title", item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE));
        startActivityForResult(intent, REQUEST_CODE_RENAME_PLAYLIST);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so scroll positions reach the presenter only while the
        // fragment is started.
        getRecyclerView().addOnScrollListener(mScrollListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        getRecyclerView().removeOnScrollListener(mScrollListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: the adapter, layout manager and pager are set up first, then click
        // support is attached to the same RecyclerView, and finally the padding and focus state
        // are adjusted.
        initRecyclerView();
        mPowerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        RecyclerViewItemClickSupport.addTo(getRecyclerView())
                .setOnItemClickListener(this)
                .setOnItemLongClickListener(this);
        fixVlineCategoryMenuSideMargin(view);

        if (FocusHelper.isFocusActive()) {
            displayFocusOnScreen();
        } else {
            hideFocusOnScreen();
        }
    }

    /**
     * Replaces the main content with a fragment for the chosen item that keeps the current display
     * type, and adds the change to the back stack so Back returns here.
     */
    @Override
    public void openCategoryItem(IUICategoryItem categoryItem, View clickView) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        BaseCategoryDataFragment bnf = CategoryItemFragment.newInstance(categoryItem, getDisplayType());

        // Called on the new fragment before the transaction, so its enter and exit transitions
        // exist before they are needed.
        bnf.setupContentAnimations(getContext());
        RecyclerView.ViewHolder viewHolder = getRecyclerView().findContainingViewHolder(clickView);
        boolean isPowerSaveMode = false;
        // isPowerSaveMode exists only from API 21, so older devices count as not in power save
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mPowerManager != null) {
            isPowerSaveMode = mPowerManager.isPowerSaveMode();
        }
        // Shared-element transitions are added only outside power save mode and only for holders
        // that expose transition views; views without a transition name are skipped.
        if (!isPowerSaveMode && viewHolder instanceof ITransition) {
            View[] views = ((ITransition) viewHolder).getTransitionViews();
            for (View view : views) {
                if (view != null) {
                    String transName = ViewCompat.getTransitionName(view);
                    if (transName != null) {
                        ft.addSharedElement(view, transName);
                    }
                }
            }
        }

        ft.setCustomAnimations(R.anim.category_item_content_fade_in,
                R.anim.category_item_content_fade_out,
                R.anim.category_item_content_fade_in,
                R.anim.category_item_content_fade_out);

        ft.replace(R.id.mainContentContainer, bnf, "pluginContentFragment");
        ft.addToBackStack((String) null);

        // Once the activity state has been saved, the transaction is committed allowing state loss.
        if (fragmentManager.isStateSaved()) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void openMenuDialog(IUICategoryItem categoryItem, List<MENU_ITEM> menu, boolean isGridList, Point offset) {
        Intent intent = new Intent(getContext(), MenuDialog.class);
        intent.putExtra("category_item", categoryItem);
        // Copied into an ArrayList so the menu can travel as a serializable extra.
        intent.putExtra("items", new ArrayList<>(menu));
        intent.putExtra("grid", isGridList);
        if (offset != null) {
            intent.putExtra("offset", offset);
        }
        startActivityForResult(intent, REQUEST_CODE_LONG_CLICK_DIALOG);
    }

    @Override
    public void openPlayer() {
        Context context = getContext();
        if (context instanceof ILauncherActions) {
            ((ILauncherActions) context).onWidgetPlayerClick();
        }
    }

    /**
     * Scrolls so that item index sits top pixels below the list's top, reversing the pair read by
     * the scroll listener.
     */
    @Override
    public void restoreListPosition(int index, int top) {
        ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(index, top);
    }

    /**
     * In landscape without VLine, the plugin icon gets its own view and the category icon is
     * hidden; in portrait, the plugin icon is drawn into the category icon view; in landscape on
     * VLine, only the plugin view is hidden and the category icon is left untouched.
     */
    protected void setPluginIconIntoCategoryInfoIcon() {
        Context context = getContext();
        boolean isLandscape = context != null && Utils.isLandscape(context);

        ImageView categoryIcon = getCategoryIcon();
        ImageView pluginIcon = getPluginIcon();

        if (isLandscape) {
            if (Config.isVLine()) {
                ViewUtils.setVisibility(pluginIcon, View.GONE);
            } else {
                ViewUtils.setVisibility(categoryIcon, View.INVISIBLE);
                ViewUtils.setVisibility(pluginIcon, View.VISIBLE);
                PluginUtils.setCurrentPluginIcon(pluginIcon);
            }
        } else {
            ViewUtils.setVisibility(pluginIcon, View.GONE);
            ViewUtils.setVisibility(categoryIcon, View.VISIBLE);
            PluginUtils.setCurrentPluginIcon(categoryIcon);
        }
    }

    /**
     * Transitions are set up only from API 21 and only with a context; the hooks below do nothing
     * unless a subclass overrides them.
     */
    public void setupContentAnimations(Context context) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupEnterAnimations(context);
            setupExitAnimations(context);
        }
    }

    protected void setupEnterAnimations(Context context) {
        // do nothing
    }

    protected void setupExitAnimations(Context context) {
        // do nothing
    }

    /**
     * Toggles the launcher's category menu: it hides the menu if it is open, otherwise opens it
     * with a listener that holds the header views to update.
     */
    @Override
    public void showCategoryList(View view, IUICategory category) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof Launcher) {
            final Launcher launcher = (Launcher) activity;

            if (launcher.isCategoryMenuVisible()) {
                launcher.hideCategoryMenu();
            } else {
                final ImageView categoryInfoArrowIcon = getCategoryInfoArrowIcon();
                final ImageView categoryPluginIcon = getPluginIcon();
                final ImageView categoryIcon = getCategoryIcon();
                final TextView categoryTitleView = getCategoryTitleView();
                launcher.showCategoryList(view, category, new CategoryMenuViewLifeCycleListener(categoryTitleView, categoryInfoArrowIcon, categoryIcon, categoryPluginIcon, category));
            }
        }
    }

    /**
     * Updates the adapter's display type before refreshing, so rebound rows use the current type.
     */
    @Override
    public void showData() {
        updateDisplayTypeAdapter();
        updateList();
    }

    @Override
    public void showToastMessage(String message) {
        ViewUtils.showToast(getContext(), message);
    }

    @Override
    public void showToastMessage(int res) {
        showToastMessage(getString(res));
    }

    @Override
    public void showWidgetPlayer() {
        Context context = getContext();
        if (context instanceof Launcher) {
            ((Launcher) context).showWidgetPlayer();
        }
    }

    @Override
    public void stopRecyclerViewScroll() {
        getRecyclerView().stopScroll();
    }

    protected void updateDisplayTypeAdapter() {
        if (mAdapter instanceof BaseCategoryDataAdapter) {
            ((BaseCategoryDataAdapter) mAdapter).setDisplayType(getDisplayType());
        }
    }

    /**
     * Clears the recycled view pool so no cached holders are reused after the refresh. During a
     * layout pass the RecyclerView cannot be notified, so any pending deferred refresh is
     * cancelled and a new one is posted, leaving only the latest to run.
     */
    @Override
    public void updateList() {
        RecyclerView rv = getRecyclerView();
        rv.getRecycledViewPool().clear();
        rv.stopScroll();
        if (rv.isComputingLayout()) {
            // adapter updates are pending, so notify with a delay
            if (mRecyclerViewUpdateRunnable != null) {
                mUIHandler.removeCallbacks(mRecyclerViewUpdateRunnable);
            }
            mRecyclerViewUpdateRunnable = new RecyclerViewUpdateRunnable(getRecyclerView(), mAdapter);
            mUIHandler.postDelayed(mRecyclerViewUpdateRunnable, UPDATE_LIST_DELAY);
        } else if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These getters are called from lifecycle and click paths, so they must work from
     * onViewCreated onward.
     */
    abstract ImageView getCategoryIcon();

    abstract ImageView getCategoryInfoArrowIcon();

    abstract ImageView getPluginIcon();

    abstract TextView getCategoryTitleView();

    abstract Category.DISPLAY_TYPE getDisplayType();

    abstract IBaseCategoryDataPresenter getPresenter();

    abstract RecyclerView getRecyclerView();

    protected abstract void displayFocusOnScreen();

    protected abstract void hideFocusOnScreen();

    /**
     * Called on the main thread whenever the "added_playlist" local broadcast arrives.
     */
    protected abstract void onPlayListUpdated();

    /**
     * Inflates the loading_row layout for Paginate's footer; it needs no binding because the row
     * shows no data.
     */
    private static class CustomLoadingListItemCreator implements LoadingListItemCreator {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_row, parent, false);

            return new LoadingHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        private static final class LoadingHolder extends RecyclerView.ViewHolder {
            private LoadingHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * The loading row always takes a span size of 2, whether the grid built in initRecyclerView
     * has two or three columns.
     */
    private static class CustomLoadingListItemSpanLookup implements LoadingListItemSpanLookup {
        @Override
        public int getSpanSize() {
            return 2;
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // The position is reported only when scrolling settles, not on every scroll step.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                IBaseCategoryDataPresenter presenter = BaseCategoryDataFragment.this.getPresenter();
                if (presenter != null) {
                    final int firstVisibleItem = getListFirstVisibleItemPosition();
                    final int top = getListFirstVisibleItemOffset();
                    presenter.onScroll(firstVisibleItem, top);
                }
            }
        }

    }

    /**
     * Paginate polls these callbacks; with no presenter, it counts as not loading and fully
     * loaded, so no load is triggered.
     */
    final Paginate.Callbacks mPaginateCallbacks = new Paginate.Callbacks() {
        @Override
        public void onLoadMore() {
            IBaseCategoryDataPresenter presenter = getPresenter();
            if (presenter != null) {
                presenter.loadMoreItems();
            }
        }

        @Override
        public boolean isLoading() {
            boolean result = false;
            IBaseCategoryDataPresenter presenter = getPresenter();
            if (presenter != null) {
                result = presenter.loadingInProgress();
            }
            return result;
        }

        @Override
        public boolean hasLoadedAllItems() {
            // An empty adapter counts as fully loaded, so paging never starts on an empty list.
            if (mAdapter.getItemCount() == 0) {
                return true;
            }
            IBaseCategoryDataPresenter presenter = getPresenter();
            return presenter == null || presenter.hasLoadedAllItems();
        }
    };
}
