/*
 * Shows the contents of one category in a RecyclerView, with a fast scroller and a letter index
 * beside it, and hands loading and state to an ICategoryPresenter. The presenter is built from the
 * IUICategory in the arguments on first creation. After recreation it is restored from saved state
 * through PresenterManager and saved again in onSaveInstanceState. onViewCreated configures the
 * binding and then binds the presenter, onDestroyView unbinds it, and onDestroy destroys it. The
 * view-interface methods (setItem, showData, showEmptyView, the progress calls) update the
 * data-bound layout. Config.isVLine switches on the focus handling and hides the plugin icon.
 */
package com.telvitor.dashlinq.ui.browse.view.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.CategoryLayoutBinding;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.impl.PresenterManager;
import com.telvitor.dashlinq.ui.browse.view.ICategoryView;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

public class CategoryFragment extends BaseCategoryDataFragment implements ICategoryView {

    public static final String EXTRA_KEY_CATEGORY = "category";
    private CategoryLayoutBinding mBinding;
    private ICategoryPresenter mPresenter;

    /**
     * The category is stored as a Serializable in the arguments, so onCreate can read it back when
     * the fragment is created fresh.
     */
    public static CategoryFragment newInstance(IUICategory iUICategory) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putSerializable(EXTRA_KEY_CATEGORY, iUICategory);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter is built only when there is no saved state; otherwise the saved one is
        // restored, so a recreated fragment keeps its presenter. Missing arguments pass a null
        // category to newPresenter.
        if (null == savedInstanceState) {
            Bundle arg = getArguments();
            IUICategory iUICategory = null;
            if (null != arg) {
                iUICategory = (IUICategory) arg.getSerializable(EXTRA_KEY_CATEGORY);
            }
            mPresenter = PresenterManager.newPresenter(iUICategory);
        } else {
            mPresenter = (ICategoryPresenter) PresenterManager.get().restorePresenter(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving through getPresenter() stores the same presenter that onCreate restores when the
        // fragment is recreated.
        PresenterManager.get().savePresenter(getPresenter(), outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.category_layout, container, false);
        return mBinding.getRoot();
    }

    @Override
    protected void onPlayListUpdated() {
        // The model comes from the binding, which setItem fills; before setItem runs it is null
        // and nothing is refreshed. Only categories of the playlists type ask the presenter to
        // reload.
        IBaseCategoryDataModel model = mBinding.getItem();
        if (null != model && IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS == model.getType()) {
            IBaseCategoryDataPresenter presenter = getPresenter();
            if (null != presenter) {
                presenter.updateModel();
            }
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mBinding.setPresenter(mPresenter);
        mBinding.setClickListener(this);
        mBinding.fastScroller.setHidingEnabled(false);
        mBinding.fastScroller.defaultConfigByVLine(Config.isVLine());

        // On VLine the plugin icon is always hidden, whatever setPluginIconIntoCategoryInfoIcon
        // does later.
        if (Config.isVLine()) {
            ViewUtils.setVisibility(mBinding.categoryInfoLayout.pluginIcon, View.GONE);
        }

        // The scroller and the letter view are wired to the list only while the fragment is
        // attached to an activity. The letter view gets both the list and the inner fast scroller,
        // so it can follow either one.
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            mBinding.fastScroller.attachToRecyclerView(mBinding.recyclerView);
            mBinding.fastScrollLetterView.attachRecyclerView(mBinding.recyclerView);
            mBinding.fastScrollLetterView.attachRecyclerFastScroller(mBinding.fastScroller.getFastScroller());

            // In landscape the title's left margin is set to zero. This only happens when its
            // params support margins, and setLayoutParams is called again so the new margin takes
            // effect.
            if (Utils.isLandscape(activity)) {
                final ViewGroup.LayoutParams layoutParams = mBinding.categoryInfoLayout.categoryTitle.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.leftMargin = 0;
                    mBinding.categoryInfoLayout.categoryTitle.setLayoutParams(layoutParams);
                }
            }
        }

        // The presenter is bound only after the binding has its presenter, click listener and
        // scrollers set. The icon is drawn only if a model already exists.
        if (null != mPresenter) {
            mPresenter.bindView(this);
            if (null != mPresenter.getModel()) {
                drawCategoryIcon(mPresenter.getModel());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The letter view is hidden whenever the fragment pauses, so it does not stay on screen
        // when the fragment comes back.
        mBinding.fastScrollLetterView.hide();
    }

    @Override
    public void onDestroyView() {
        // The letter view is detached and the presenter unbound before super.onDestroyView, while
        // the binding's views still exist.
        mBinding.fastScrollLetterView.allDetach();

        if (null != mPresenter)
            mPresenter.unbindView();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs after onDestroyView, so the presenter is already unbound when it is destroyed.
        if (null != mPresenter)
            mPresenter.onDestroy();
    }

    @Override
    public void setItem(IUICategory iUICategory) {
        // The plugin icon is refreshed after each new item because it depends on the category now
        // in the binding.
        mBinding.setItem(iUICategory);
        setPluginIconIntoCategoryInfoIcon();
    }

    @Override
    RecyclerView getRecyclerView() {
        return mBinding.recyclerView;
    }

    @Override
    IBaseCategoryDataPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    Category.DISPLAY_TYPE getDisplayType() {
        // Falls back to DEFAULT_DISPLAY_TYPE when either the presenter or its model is null.
        IUICategory item = null == mPresenter ? null : mPresenter.getModel();
        return null != item ? item.getDisplayType() : DEFAULT_DISPLAY_TYPE;
    }

    @Override
    ImageView getPluginIcon() {
        return mBinding.categoryInfoLayout.pluginIcon;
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

    @Override
    protected void displayFocusOnScreen() {
        // Focus changes apply only on VLine; on other configurations this does nothing.
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.fastScroller.enableFocusForScrollButtons();
        }
    }

    @Override
    protected void hideFocusOnScreen() {
        // Does the same as displayFocusOnScreen, then makes the root container focusable and posts
        // a focus request to it, so focus moves there after the current frame.
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.fastScroller.enableFocusForScrollButtons();

            mBinding.rootContainerView.setFocusable(true);
            ViewUtils.postRequestFocus(mBinding.rootContainerView);
        }
    }

    @Override
    public void showLoadingProgressBar() {
        ViewUtils.setVisibility(mBinding.progressView, View.VISIBLE);
    }

    @Override
    public void hideLoadingProgressBar() {
        ViewUtils.setVisibility(mBinding.progressView, View.GONE);
    }

    @Override
    public void focusItem(final int position) {
    }

    @Override
    public void showData() {
        super.showData();

        // The letter index is set up from the category type only when a model exists. The progress
        // view is hidden either way.
        IUICategory item = mPresenter == null ? null : mPresenter.getModel();
        if (null != item) {
            mBinding.fastScrollLetterView.initFastScrollLetterView(null,
                    item.getType());
        }
        ViewUtils.setVisibility(mBinding.progressView, View.GONE);
    }

    @Override
    public void showEmptyView(String text) {
        mBinding.emptyText.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so showEmptyView(null) or showEmptyView("")
        // hides the label, and "No items" shows it.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        mBinding.emptyText.setVisibility(visibility);
    }
}
