/*
 * Runs a search screen over one search category, with a text box that shows an auto-complete
 * drop-down and a results list below it, both filled from a single ISearchCategoryPresenter.
 * Typing non-empty text runs an auto-complete search. Submitting, tapping a drop-down row or
 * returning from voice input runs a full search, and every search resets the presenter first. The
 * presenter is built from the serialized category argument on first creation, or restored from the
 * saved-state bundle on recreation. It is bound to this fragment in onViewCreated, unbound in
 * onDestroyView and destroyed only in onDestroy. Between onResume and onPause the fragment listens
 * for query text and for touches forwarded by the host activity.
 */
package com.telvitor.dashlinq.ui.browse.view.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.CategoryRowItemBinding;
import com.telvitor.dashlinq.databinding.FragmentSearchAutoCompleteListItemBinding;
import com.telvitor.dashlinq.databinding.FragmentSearchLayoutBinding;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.IUISearchCategory;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.impl.PresenterManager;
import com.telvitor.dashlinq.ui.browse.view.IRowView;
import com.telvitor.dashlinq.ui.browse.view.ISearchCategoryView;
import com.telvitor.dashlinq.ui.browse.view.ITransition;
import com.telvitor.dashlinq.ui.helpers.DisablePhoneLockHelper;
import com.telvitor.dashlinq.ui.listeners.OnActivityControls;
import com.telvitor.dashlinq.ui.listeners.OnFragmentTouchListener;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;
import com.paginate.Paginate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the presenter's ISearchCategoryView and as the listener for query text, keyboard
 * visibility, reset, drop-down clicks and activity touches, all registered on the custom search
 * view or the host activity.
 */
public class SearchFragment extends BaseCategoryDataFragment implements ISearchCategoryView, SearchView.OnQueryTextListener,
        com.telvitor.dashlinq.ui.customElements.SearchView.OnKeyboardState, OnFragmentTouchListener,
        com.telvitor.dashlinq.ui.customElements.SearchView.OnResetListener, AdapterView.OnItemClickListener {

    /**
     * Request code passed to VoiceControlActivity; onActivityResult acts only on results carrying
     * this code.
     */
    public static final int REQUEST_ACTION_SEARCH = 1000;
    public static final String ACTION_OPEN_VOICE_CONTROL_ACTIVITY = "ACTION_OPEN_VOICE_CONTROL_ACTIVITY";

    /**
     * Delay in milliseconds, as used with postDelayed, before the drop-down is shown after view
     * state is restored.
     */
    public static final int SHOW_DROP_DOWN_DELAY = 800;

    private static final String TAG = "SearchFragment";
    /**
     * Argument key under which newInstance stores the serializable category model that onCreate
     * reads back.
     */
    private static final String EXTRA_KEY_CATEGORY = "category";
    private static final String EXTRA_ACTION = "";
    /**
     * Released in onDestroyView; consulted on every ACTION_DOWN in onTouch.
     */
    private final DisablePhoneLockHelper mPhoneLockHelper = new DisablePhoneLockHelper();
    private FragmentSearchLayoutBinding mBinding;
    private ISearchCategoryPresenter mPresenter;
    private AutoCompleteAdapter mAutoCompleteAdapter = null;
    /**
     * Runs up to SHOW_DROP_DOWN_DELAY after being posted, so it first checks that the fragment is
     * still added and its activity is not finishing before opening the drop-down.
     */
    private Runnable mShowDropDownRunnable = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getViewActivity();
            if (!isAdded() || activity.isFinishing()) {
                return;
            }
            mBinding.searchView.getSearchAutoComplete().showDropDown();
        }
    };

    /**
     * Empties the drop-down when the query becomes empty. It requires mAutoCompleteAdapter, which
     * exists only after onViewCreated.
     */
    private void cleanAdapters() {
        mAutoCompleteAdapter.clear();
        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    /**
     * Recovers the tapped row's title through the AutoCompleteHolder that getView stores as the
     * row's tag. Returns null when the view is null, the tag is not such a holder, or the holder
     * has no bound item.
     */
    private static String getQueryText(View view) {
        if (view == null) {
            return null;
        }

        Object holder = view.getTag();
        if (holder instanceof AutoCompleteAdapter.AutoCompleteHolder) {
            AutoCompleteAdapter.AutoCompleteHolder autoCompleteHolder = (AutoCompleteAdapter.AutoCompleteHolder) holder;
            IBaseCategoryDataModel searchItem = autoCompleteHolder.getItem();
            if (searchItem != null) {
                return searchItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
            }
        }

        return null;
    }

    /**
     * Creates the fragment with no action extra.
     */
    public static SearchFragment newInstance(IUISearchCategory categoryModel) {
        return newInstance(categoryModel, null);
    }

    /**
     * The bundle is attached before it is filled; the fragment holds the same Bundle object, so
     * the later puts still reach it. A null action is simply not stored.
     */
    public static SearchFragment newInstance(IUISearchCategory categoryModel, String action) {
        SearchFragment fragment = new SearchFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putSerializable(EXTRA_KEY_CATEGORY, categoryModel);
        if (action != null) {
            args.putString(EXTRA_ACTION, action);
        }

        return fragment;
    }

    /**
     * No-op: search results take no focus by position.
     */
    @Override
    public void focusItem(int position) {
    }

    /**
     * On VLine configuration, gives focus to the category list view on a later UI pass and clears
     * any side-panel selection, so only one area looks selected.
     */
    @Override
    protected void displayFocusOnScreen() {
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            ViewUtils.postRequestFocus(mBinding.categoryInfoLayout.showCategoryListView);
            SidePanelHelper.clearSelectionOnSidePanel(mBinding.getRoot().getContext());
        }
    }

    @Override
    ImageView getCategoryIcon() {
        return mBinding.categoryInfoLayout.icon;
    }

    @Override
    ImageView getCategoryInfoArrowIcon() {
        return mBinding.categoryInfoLayout.arrowIcon;
    }

    @Override
    TextView getCategoryTitleView() {
        return mBinding.categoryInfoLayout.categoryTitle;
    }

    /**
     * Search results are always shown as a list.
     */
    @Override
    Category.DISPLAY_TYPE getDisplayType() {
        return Category.DISPLAY_TYPE.DISPLAY_TYPE_LIST;
    }

    /**
     * Supplies no Paginate object for the results list.
     */
    @Override
    protected Paginate initPaginateForRecyclerView() {
        return null;
    }

    @Override
    ImageView getPluginIcon(){
        return mBinding.categoryInfoLayout.pluginIcon;
    }

    @Override
    IBaseCategoryDataPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    RecyclerView getRecyclerView() {
        return mBinding.recyclerView;
    }

    /**
     * On VLine configuration, moves focus to the root layout so no list row stays focused.
     */
    @Override
    protected void hideFocusOnScreen() {
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.rootViewLayout.setFocusable(true);
            ViewUtils.postRequestFocus(mBinding.rootViewLayout);
        }
    }

    @Override
    public void hideLoadingProgressBar() {
        ViewUtils.setVisibility(mBinding.progressView, View.GONE);
    }

    @Override
    public void hideSearchVoiceView() {
        ViewUtils.setVisibility(mBinding.searchByVoiceText, View.INVISIBLE);
    }

    /**
     * The adapter delegates count and binding to mPresenter, so mPresenter must already be set by
     * onCreate when this runs.
     */
    @Override
    protected RecyclerView.Adapter initAdapterForRecyclerView() {
        return new SearchRecyclerViewAdapter(mPresenter);
    }

    @Override
    protected void onPlayListUpdated() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles only a successful voice-search result. The recognized text arrives in the key_result
     * extra; it replaces the current query, and a full search (submit, not auto-complete) is then
     * run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Logger.DEBUG) Logger.d(TAG, "On activity result = " + requestCode + " " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACTION_SEARCH) {
                onReset();
                final String query = data.getStringExtra("key_result");
                mBinding.searchView.setText(query);
                mBinding.searchView.hideKeyBoard();
                search(query, true, false);
            }
        }
    }

    /**
     * A fresh start builds a new presenter from the argument category, or from null when there are
     * no arguments. A recreation instead restores the presenter that onSaveInstanceState handed to
     * PresenterManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            IUISearchCategory categoryModel;
            if (args != null) {
                categoryModel = (IUISearchCategory) args.getSerializable(EXTRA_KEY_CATEGORY);
            } else {
                categoryModel = null;
            }

            mPresenter = PresenterManager.newPresenter(categoryModel);
        } else {
            mPresenter = (ISearchCategoryPresenter) PresenterManager.get().restorePresenter(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is inflated without attaching it to the container; every other view method
        // uses mBinding, so they all require this to have run.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_search_layout, container, false);
        return mBinding.getRoot();
    }

    /**
     * The presenter is destroyed here and not in onDestroyView, so its search state survives when
     * only the view is recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    /**
     * Unbinds the presenter before the view goes away, so it does not call into a destroyed view,
     * and releases the phone-lock helper.
     */
    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.unbindView();
        }
        mPhoneLockHelper.release();
        super.onDestroyView();
    }

    /**
     * Uses the tapped row's title when the row has one, and otherwise the text currently typed.
     * The box shows the chosen text, the keyboard and focus are dropped, and a full search
     * follows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = getQueryText(view);
        String searchString = mBinding.searchView.getSearchAutoComplete().getText().toString();
        String searchText = item == null ? searchString : item;
        mBinding.searchView.setText(searchText);
        mBinding.searchView.hideKeyBoard();
        mBinding.searchView.clearFocus();

        search(searchText, true, false);
    }

    /**
     * When the keyboard hides, full-screen mode is applied again on a later pass of the UI
     * handler. This is skipped if the activity is gone or finishing by then.
     */
    @Override
    public void onKeyboardState(boolean visible) {
        if (!visible) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        ScreenManager.configureActivityFullScreenMode(activity);
                    }
                }
            });
        }
    }

    /**
     * Undoes everything onResume registered, so no query, keyboard-layout or touch callbacks reach
     * a paused fragment.
     */
    @Override
    public void onPause() {
        mBinding.searchView.setOnQueryTextListener(null);
        mBinding.searchView.detachKeyboardGlobalLayoutListener();
        FragmentActivity activity = getActivity();
        if (activity instanceof OnActivityControls) {
            ((OnActivityControls) activity).unregisterFragmentTouchListener(this);
        }
        super.onPause();
    }

    /**
     * Non-empty text runs an auto-complete search; empty text clears the drop-down. Typing "ab"
     * searches for "a" and then "ab", and erasing both letters searches for "a" and then clears.
     * Returning false lets SearchView apply its default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.length() > 0) {
            search(newText, false, true);
        } else {
            cleanAdapters();
        }
        return false;
    }

    /**
     * Focus is cleared before the full search. An empty submit only clears the drop-down.
     * Returning false lets SearchView perform its default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.length() > 0) {
            mBinding.searchView.clearFocus();
            search(query, true, false);
        } else {
            cleanAdapters();
        }
        return false;
    }

    /**
     * Resets the presenter before every search so that state from the previous query is dropped.
     * Does nothing when there is no presenter.
     */
    private void search(String query, boolean isSubmit, boolean isAutoComplete) {
        if (mPresenter != null) {
            mPresenter.onReset();
            mPresenter.search(query, isSubmit, isAutoComplete);
        }
    }

    @Override
    public void onReset() {
        if (mPresenter != null) {
            mPresenter.onReset();
        }
    }

    /**
     * The query listener is attached last, after the keyboard listener and the touch registration;
     * onPause removes it first.
     */
    @Override
    public void onResume() {
        super.onResume();
        mBinding.searchView.attachKeyboardGlobalLayoutListener();
        FragmentActivity activity = getActivity();
        if (activity instanceof OnActivityControls) {
            ((OnActivityControls) activity).registerFragmentTouchListener(this);
        }
        mBinding.searchView.setOnQueryTextListener(this);
    }

    /**
     * Stores the presenter through PresenterManager so that onCreate can restore the same
     * presenter on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        PresenterManager.get().savePresenter(getPresenter(), outState);
    }

    /**
     * On ACTION_DOWN, shows the phone-locked toast when the helper asks for it. On ACTION_UP, a
     * touch outside the search view while the keyboard is open hides the keyboard and consumes the
     * event. Every other case returns false so the touch continues normally.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final FragmentActivity activity = getActivity();
                if (mPhoneLockHelper.needShowToast(activity, mBinding.searchView, event)) {
                    mPhoneLockHelper.showToast(activity, R.string.your_phone_is_locked);
                }
                break;

            case MotionEvent.ACTION_UP: {
                boolean keyboardVisible = mBinding.searchView.isKeyboardVisible();
                boolean outSideTouch = keyboardVisible && !Utils.isPointInView(mBinding.searchView, event);
                if (outSideTouch) {
                    mBinding.searchView.hideKeyBoard();
                    return true;
                }
                break;
            }

        }

        return false;
    }

    /**
     * Creates the drop-down adapter, restores the presenter's saved query into the box, binds the
     * presenter and draws the category icon. The query listener is attached only in onResume, so
     * restoring the text here does not reach onQueryTextChange through this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBinding.setClickListener(this);
        mBinding.fastScroller.defaultConfigByVLine(Config.isVLine());

        final FragmentActivity activity = getActivity();
        // The fast scroller and the search view are set up only while an activity is attached.
        if (activity != null) {
            mBinding.fastScroller.attachToRecyclerView(mBinding.recyclerView);
            mBinding.searchView.initView(activity);
        }

        mAutoCompleteAdapter = new AutoCompleteAdapter(mPresenter, mBinding.searchView.getSearchAutoComplete());
        mBinding.searchView.setAdapter(mAutoCompleteAdapter);
        mBinding.searchView.setKeyboardStateListener(this);
        mBinding.searchView.setOnResetListener(this);
        mBinding.searchView.setOnItemClickListener(this);

        // With no presenter, the box stays empty and nothing is bound.
        if (mPresenter != null) {
            String searchQuery = mPresenter.searchQuery();
            if (!TextUtils.isEmpty(searchQuery)) {
                mBinding.searchView.setText(searchQuery);
            }
            mPresenter.bindView(this);
            IUISearchCategory model = mPresenter.getModel();
            if (model != null) {
                drawCategoryIcon(model);
            }
        }

        // On VLine configuration, the search view, the category list view and the scroll buttons
        // all become focusable for key navigation.
        if (Config.isVLine()) {
            mBinding.searchView.setFocusable(true);
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.fastScroller.enableFocusForScrollButtons();
        }
    }

    /**
     * When restored text is present, focus is cleared and the drop-down is refreshed. With no
     * results, the voice hint is shown, the spinner is hidden and the drop-down is scheduled to
     * open after SHOW_DROP_DOWN_DELAY. Any pending run is removed first so that only one stays
     * queued. Otherwise the voice hint is hidden.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        String text = mBinding.searchView.getSearchAutoComplete().getText().toString();
        if (!TextUtils.isEmpty(text)) {
            mBinding.searchView.clearFocus();
            mAutoCompleteAdapter.notifyDataSetChanged();
        }


        if (mPresenter != null) {
            if (mPresenter.getItemViewHolderCount() <= 0) {
                showSearchVoiceView();
                hideLoadingProgressBar();
                mUIHandler.removeCallbacks(mShowDropDownRunnable);
                mUIHandler.postDelayed(mShowDropDownRunnable, SHOW_DROP_DOWN_DELAY);
            } else {
                hideSearchVoiceView();
            }
        }
    }

    /**
     * Clears the box and the presenter state, then starts VoiceControlActivity for a result; the
     * recognized text returns through onActivityResult.
     */
    public void openVoiceControlActivity() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            mBinding.searchView.setText("");
            onReset();
            VoiceControlActivity.start(new VoiceControlActivity.Builder(activity, this, VoiceControlActivity.VoiceAction.SEARCH).startForResult(REQUEST_ACTION_SEARCH));
        }
    }

    /**
     * Binds the model to the layout and then updates the category icon from the plugin icon.
     */
    @Override
    public void setItem(IUISearchCategory model) {
        mBinding.setItem(model);
        setPluginIconIntoCategoryInfoIcon();
    }

    @Override
    public void showEmptyView(String message) {
    }

    @Override
    public void showLoadingProgressBar() {
        ViewUtils.setVisibility(mBinding.progressView, View.VISIBLE);
    }

    @Override
    public void showSearchVoiceView() {
        ViewUtils.setVisibility(mBinding.searchByVoiceText, View.VISIBLE);
    }

    /**
     * ArrayAdapter.clear only empties the adapter's own list, while the row count comes from the
     * presenter model through getCount. The notify call therefore redraws rows from the presenter,
     * with the current query set as the highlighted text.
     */
    @Override
    public void updateAutoCompleteMenu() {
        if (mPresenter == null) {
            return;
        }

        String query = mPresenter.searchQuery();

        mAutoCompleteAdapter.clear();
        mAutoCompleteAdapter.setSearchString(query);
        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    /**
     * Every row uses a single view type. Count and binding are both delegated to the presenter;
     * rows are cast to IHeaderViewHolder, which ItemViewHolder implements.
     */
    private static final class SearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ISearchCategoryPresenter mPresenter;

        private SearchRecyclerViewAdapter(ISearchCategoryPresenter presenter) {
            this.mPresenter = presenter;
        }

        @Override
        public int getItemCount() {
            return (mPresenter != null) ? mPresenter.getItemViewHolderCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (mPresenter == null) {
                return;
            }

            mPresenter.onBindItemViewHolder((IHeaderViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CategoryRowItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.category_row_item, parent, false);
            return new ItemViewHolder(binding);
        }

        /**
         * Each setter calls executePendingBindings so the row changes at once rather than on the
         * next binding pass.
         */
        public static final class ItemViewHolder extends RecyclerView.ViewHolder implements IHeaderViewHolder, ITransition {
            private CategoryRowItemBinding mBinding;

            private ItemViewHolder(CategoryRowItemBinding binding) {
                super(binding.getRoot());
                this.mBinding = binding;
            }

            @Override
            public void bind(ISearchCategoryPresenter presenter, IUICategoryItem model) {
                mBinding.setItem(model);

                mBinding.executePendingBindings();
            }

            /**
             * Blanks the title, description and cover so a recycled row shows no stale content.
             */
            @Override
            public void cleanViews() {
                mBinding.title.setText(null);
                mBinding.description.setText(null);
                mBinding.cover.setImageDrawable(null);
                mBinding.executePendingBindings();
            }

            /**
             * Returns the cover, title and description views for use in transitions.
             */
            @Override
            public View[] getTransitionViews() {
                return new View[]{mBinding.cover, mBinding.title, mBinding.description};
            }

            /**
             * The playing indicator is set only when the item is both active and intent-active.
             */
            @Override
            public void setActive(boolean isActive, boolean isIntentActive) {
                mBinding.setActiveItem(isActive);
                mBinding.setIsDisplayPlaying((isActive && isIntentActive));
                mBinding.executePendingBindings();
            }

            @Override
            public void setEnabled(boolean enabled) {
                mBinding.setEnabled(enabled);
                mBinding.executePendingBindings();
            }
        }

    }

    /**
     * Adapter for the auto-complete drop-down. Its own list stays empty; the row count and the row
     * content come from the presenter's model. getItem returns an empty string for every position,
     * so onItemClick reads the title from the row's holder instead.
     */
    public static final class AutoCompleteAdapter extends ArrayAdapter<String> {

        /**
         * Upper bound on drop-down rows, however many matches the model holds.
         */
        private static final int AUTO_COMPLETE_MAX_ELEMENT = 25;
        /**
         * Held weakly so the adapter does not keep the text view alive.
         */
        private WeakReference<SearchView.SearchAutoComplete> mWeakSearchAutoComplete;
        private ISearchCategoryPresenter mPresenter;
        private String mSearchString;

        /**
         * Height last applied to the drop-down; 0 means none has been applied yet.
         */
        private int mDropDownHeight = 0;

        private AutoCompleteAdapter(ISearchCategoryPresenter presenter, SearchView.SearchAutoComplete searchAutoComplete) {
            super(searchAutoComplete.getContext(), R.layout.fragment_search_auto_complete_list_item, new ArrayList<String>());
            this.mPresenter = presenter;
            mWeakSearchAutoComplete = new WeakReference<>(searchAutoComplete);
        }

        /**
         * Row height times the row count, capped at two rows, enlarged by 1.2 on screens at or
         * below xhigh density. For a 60 px row with 5 matches, 60 × 2 = 120, which becomes 144 on
         * such screens. With 1 match the result is 60 or 72, and with no matches it is 0.
         */
        private int calculateDropDownHeightByHolderView(View view) {
            final int itemViewHeight = view.getMeasuredHeight();
            final int itemCount = getCount();
            final int maxItemCountInList = 2;
            int maxDropDownListHeight = itemViewHeight * (((itemCount > maxItemCountInList)) ? maxItemCountInList : itemCount);

            return (maxDropDownListHeight != 0 && getContext().getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                    ? (int) (maxDropDownListHeight * 1.2f) : maxDropDownListHeight;
        }

        private void setSearchString(String searchString) {
            this.mSearchString = searchString;
        }

        /**
         * Sums the item counts of all search category types in the model and caps the total at
         * AUTO_COMPLETE_MAX_ELEMENT; for example 10 + 20 = 30 gives 25. Returns 0 when there is no
         * presenter or no model.
         */
        @Override
        public int getCount() {
            if (mPresenter == null) {
                return 0;
            }

            IUISearchCategory model = mPresenter.getModel();
            if (model != null) {
                int total = 0;
                for (IMediaDB.CATEGORY_TYPE type : model.getSearchCategoriesType()) {
                    total += model.getCategoryItemsCount(type);
                }
                return (total < AUTO_COMPLETE_MAX_ELEMENT) ? total : AUTO_COMPLETE_MAX_ELEMENT;
            }

            return 0;
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        /**
         * Reuses the holder stored in the row's tag, or inflates a new row and tags it. The row is
         * bound through the presenter and given the highlight string. The drop-down height is then
         * recomputed from this row; a row not yet measured reports 0 and is skipped, and a new
         * height is applied only when it differs from the last one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AutoCompleteHolder holder = null;
            View view = null;

            if (convertView == null) {
                FragmentSearchAutoCompleteListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.fragment_search_auto_complete_list_item, parent, false);
                holder = new AutoCompleteHolder(binding);
                view = binding.getRoot();
                view.setTag(holder);
            } else {
                holder = (AutoCompleteHolder) convertView.getTag();
                view = convertView;
            }

            if (mPresenter != null) {
                mPresenter.onBindAutocompleteViewHolder(holder, position);
            }
            holder.setSearchString(mSearchString);

            final int dropDownHeight = calculateDropDownHeightByHolderView(view);
            SearchView.SearchAutoComplete searchAutoComplete = mWeakSearchAutoComplete.get();
            if (searchAutoComplete != null && dropDownHeight != 0 && dropDownHeight != mDropDownHeight) {
                mDropDownHeight = dropDownHeight;
                searchAutoComplete.setDropDownHeight(mDropDownHeight);
            }

            return view;
        }

        /**
         * Only bind, getItem and update have an effect; the playback, active, caching and enabled
         * callbacks do nothing for drop-down rows.
         */
        public static final class AutoCompleteHolder implements IRowView {
            private final FragmentSearchAutoCompleteListItemBinding mBinding;

            private AutoCompleteHolder(FragmentSearchAutoCompleteListItemBinding binding) {
                this.mBinding = binding;
            }

            /**
             * Hands the query to the layout as the text to highlight within the row.
             */
            private void setSearchString(String searchString) {
                mBinding.setIlluminatedText(searchString);
                mBinding.executePendingBindings();
            }

            @Override
            public void bind(IUICategoryItem model) {
                mBinding.setItem(model);
                mBinding.executePendingBindings();
            }

            /**
             * Returns whatever item the binding last received, or null before the first bind.
             */
            @Override
            public IUICategoryItem getItem() {
                return mBinding.getItem();
            }

            @Override
            public void notifyPlaybackIcon() {

            }

            @Override
            public void setActive(boolean isActive) {

            }

            @Override
            public void setCachingProgress(int progress) {
            }

            @Override
            public void setEnabled(boolean enable) {
            }

            /**
             * Rebinds the current item so the row reflects any changes to it; does nothing when no
             * item is bound.
             */
            @Override
            public void update() {
                IUICategoryItem item = getItem();
                if (item != null) {
                    bind(item);
                }
            }
        }
    }
}
