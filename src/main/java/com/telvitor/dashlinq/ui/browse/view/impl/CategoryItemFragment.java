/*
 * Shows the child list of one category item, with a toolbar image, a fast scroller and an optional
 * actions button, and animates its opening and closing with shared-element move transitions. When
 * arguments are present, onCreate builds or restores an ICategoryItemPresenter the same way as the
 * category screen and postpones the enter transition. The postponed transition is released by a
 * Glide listener, given to the binding in onViewCreated, once the toolbar image loads or fails.
 * The display-type argument picks the grid cover size. On VLine, adjustScrollbarMargin runs after
 * setItem, updateList and showData, and reserves room next to the title for the fast scroller.
 */
package com.telvitor.dashlinq.ui.browse.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.CategoryItemLayoutBinding;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.presenter.IBaseCategoryDataPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter;
import com.telvitor.dashlinq.ui.browse.presenter.impl.PresenterManager;
import com.telvitor.dashlinq.ui.browse.view.ICategoryItemView;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.SimpleTransitionListener;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.util.List;

public class CategoryItemFragment extends BaseCategoryDataFragment implements ICategoryItemView {

    public static final String EXTRA_KEY_CATEGORY_ITEM = "category_item";
    public static final String EXTRA_KEY_DISPLAY_TYPE = "display_type";
    private static final String TAG = "CategoryItemFragment";
    private CategoryItemLayoutBinding mBinding;
    private ICategoryItemPresenter mPresenter;

    /**
     * Both callbacks start the postponed enter transition, so a failed image load does not leave
     * the screen waiting. Returning false lets Glide go on and set the image or error on the
     * target as usual.
     */
    private RequestListener mRequestListener = new RequestListener() {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            startPostponedEnterTransition();
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            startPostponedEnterTransition();
            return false;
        }
    };

    public static CategoryItemFragment newInstance(IUICategoryItem iUICategoryItem, Category.DISPLAY_TYPE displayType) {
        CategoryItemFragment fragment = new CategoryItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putSerializable(EXTRA_KEY_CATEGORY_ITEM, iUICategoryItem);
        args.putSerializable(EXTRA_KEY_DISPLAY_TYPE, displayType);

        return fragment;
    }

    //INHERITED IMPLEMENTATION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the presenter stays null and the transition is not postponed. Every
        // later step checks mPresenter for null.
        Bundle arg = getArguments();
        if (null != arg) {
            IUICategoryItem iUICategoryItem = (IUICategoryItem) arg
                    .getSerializable(EXTRA_KEY_CATEGORY_ITEM);

            if (null == savedInstanceState) {
                mPresenter = PresenterManager.newPresenter(iUICategoryItem);
            } else {
                mPresenter = (ICategoryItemPresenter) PresenterManager.get().restorePresenter(savedInstanceState);
            }

            // This must be matched by startPostponedEnterTransition from mRequestListener, or the
            // shared-element animation does not start.
            postponeEnterTransition();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the presenter that onCreate restores from savedInstanceState.
        PresenterManager.get().savePresenter(mPresenter, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.category_item_layout, container, false);
        return mBinding.getRoot();
    }

    @Override
    protected void onPlayListUpdated() {
        // Only items of the playlist type refresh, and only once setItem has filled the binding.
        IUICategoryItem model = mBinding.getItem();
        if (null != model && IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST == model.getItemType()) {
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

        if (Config.isVLine()) {
            ViewUtils.setVisibility(mBinding.categoryInfoLayout.pluginIcon, View.GONE);
        }

        Bundle arg = getArguments();
        if (null != arg) {
            Category.DISPLAY_TYPE displayType = (Category.DISPLAY_TYPE) arg
                    .getSerializable(EXTRA_KEY_DISPLAY_TYPE);
            // For grid display the toolbar image skips its circular transformation and uses the
            // grid cover cache size. Any other value, including a missing one, keeps the default.
            if (Category.DISPLAY_TYPE.DISPLAY_TYPE_GRID == displayType) {
                mBinding.toolbarIcon.setDisableCircularTransformation(true);
                mBinding.setIconSize(CategoryItemUtils.getGridItemCoverCacheSize());
            }

            // The listener is handed to the binding so the toolbar image load can release the
            // postponed transition. The item from the arguments is then shown straight away,
            // before the presenter reports anything.
            mBinding.setGlideRequestListener(mRequestListener);

            IUICategoryItem iUICategoryItem = (IUICategoryItem) arg
                    .getSerializable(EXTRA_KEY_CATEGORY_ITEM);
            mBinding.setItem(iUICategoryItem);
        }

        if (null != getActivity()) {
            mBinding.fastScroller.attachToRecyclerView(mBinding.recyclerView);
        }
        // The toolbar icon is hidden when the presenter's model has the artists category type.
        IBaseCategoryDataModel categoryModel = mPresenter == null ? null : mPresenter.getModel();
        if (null != categoryModel
                && IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS == categoryModel.getType()) {
            ViewUtils.setVisibility(mBinding.toolbarIcon, View.GONE);
        }

        if (null != mPresenter) {
            mPresenter.bindView(this);

            // On VLine the icon is drawn from the item's root category rather than the item
            // itself. The title layout is made focusable, and the actions button gets a
            // key-selectable background.
            if (Config.isVLine()) {
                if (null != mPresenter.getModel()) {
                    drawCategoryIcon(mPresenter.getModel().getRootCategory());
                }
                FocusHelper.makeFocusable(mBinding.toolbarTitleLayout);
                mBinding.actions.setBackgroundResource(R.drawable.key_selectable_drawable);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is unbound before super.onDestroyView, while the views it may touch still
        // exist.
        if (null != mPresenter)
            mPresenter.unbindView();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The presenter is destroyed before super.onDestroy runs.
        if (null != mPresenter)
            mPresenter.onDestroy();

        super.onDestroy();
    }

    @Override
    RecyclerView getRecyclerView() {
        return mBinding.recyclerView;
    }

    /**
     * Returns null when no presenter was created, for example when the arguments were missing.
     */
    public IUICategoryItem getCategoryItem() {
        return null != mPresenter ? mPresenter.getModel() : null;
    }

    @Override
    public void setItem(IUICategoryItem iUICategoryItem) {
        mBinding.setItem(iUICategoryItem);
        setPluginIconIntoCategoryInfoIcon();
        // The margin is adjusted after every item update, because the actions button or the
        // scroller may have changed visibility.
        adjustScrollbarMargin();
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
    IBaseCategoryDataPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    Category.DISPLAY_TYPE getDisplayType() {
        IUICategoryItem item = null == mPresenter ? null : mPresenter.getModel();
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

    //END

    @Override
    protected void displayFocusOnScreen() {
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.fastScroller.enableFocusForScrollButtons();
        }
    }

    @Override
    protected void hideFocusOnScreen() {
        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.categoryInfoLayout.showCategoryListView);
            mBinding.fastScroller.enableFocusForScrollButtons();

            mBinding.rootViewLayout.setFocusable(true);
            ViewUtils.postRequestFocus(mBinding.rootViewLayout);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back press is handed to the hosting activity and counted as handled; with no
        // activity, false tells the caller nothing was done.
        FragmentActivity activity = getActivity();
        if (null != activity) {
            activity.onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void updateList() {
        super.updateList();
        // Re-run after list changes, since the fast scroller may appear or resize with the new
        // content.
        adjustScrollbarMargin();
    }

    @Override
    public void showData() {
        super.showData();

        ViewUtils.setVisibility(mBinding.progressView, View.GONE);

        adjustScrollbarMargin();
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
    public void showEmptyView(String text) {
        mBinding.emptyText.setText(text);
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        mBinding.emptyText.setVisibility(visibility);
    }

    @Override
    public void showAdditionalMenu(List<MENU_ITEM> items) {
        // A null or empty list hides only the actions container; the actions view keeps its own
        // visibility.
        if (null != items && !items.isEmpty()) {
            mBinding.actionsContainer.setVisibility(View.VISIBLE);
            mBinding.actions.setVisibility(View.VISIBLE);

            mBinding.actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mPresenter) {
                        // The point's x is the screen width minus the button's x in the window
                        // minus the menu's maximum width, and its y is the button's y. For
                        // example, width 1920, button at x 200 and a max width of 500 give x 1220.
                        int[] location = new int[2];
                        mBinding.actions.getLocationInWindow(location);
                        final Point point = new Point(getResources().getDisplayMetrics().widthPixels
                                - location[0] - getResources().getDimensionPixelSize(R.dimen.longclick_menu_linear_max_width), location[1]);
                        mPresenter.onLongItemClicked(point);
                    }
                }
            });
        } else {
            mBinding.actionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tolerates a null binding, because the transition callbacks may fire when no layout has been
     * inflated.
     */
    private void setVisibilityContentViews(int visibility) {
        RecyclerView recyclerView = mBinding == null ? null : mBinding.recyclerView;
        ImageView toolbarTitleBackButton = mBinding == null ? null : mBinding.toolbarTitleBackButton;

        if (null != recyclerView) {
            ViewUtils.setVisibility(recyclerView, visibility);
        }

        if (null != toolbarTitleBackButton) {
            ViewUtils.setVisibility(toolbarTitleBackButton, visibility);
        }
    }

    /**
     * Setup enter animation for openning fragment
     */
    @Override
    protected void setupEnterAnimations(Context context) {
        final Resources res = context.getResources();
        // Uses the platform move transition with a duration read from resources. Content views are
        // hidden while the shared element moves and faded in when it ends.
        Transition transition = TransitionInflater.from(context).inflateTransition(android.R.transition.move);
        transition.setDuration(res.getInteger(R.integer.anim_duration_category_item_move));
        setSharedElementEnterTransition(transition);
        transition.addListener(new SimpleTransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                setVisibilityContentViews(View.INVISIBLE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The listener removes itself at the end, so the fade-in runs once. Views already
                // visible are not animated again.
                transition.removeListener(this);

                RecyclerView recyclerView = mBinding == null ? null : mBinding.recyclerView;
                ImageView toolbarTitleBackButton = mBinding == null ? null : mBinding.toolbarTitleBackButton;

                if (null != recyclerView && recyclerView.getVisibility() != View.VISIBLE) {
                    animateFadeIn(recyclerView);
                }

                if (null != toolbarTitleBackButton && toolbarTitleBackButton.getVisibility() != View.VISIBLE) {
                    animateFadeIn(toolbarTitleBackButton);
                }
            }
        });
    }

    /**
     * Setup exit animation for closing fragment
     */
    @Override
    protected void setupExitAnimations(Context context) {
        final Resources res = context.getResources();
        // The return transition uses the same move animation and duration as the enter transition.
        Transition transition = TransitionInflater.from(context).inflateTransition(android.R.transition.move);
        transition.setDuration(res.getInteger(R.integer.anim_duration_category_item_move));
        setSharedElementReturnTransition(transition);
        transition.addListener(new SimpleTransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // The listener removes itself at the start, so it acts once. Views already
                // INVISIBLE are not faded out.
                transition.removeListener(this);
                if (null != mBinding) {
                    View recyclerView = mBinding.recyclerView;
                    View toolbarTitleBackButton = mBinding.toolbarTitleBackButton;
                    if (null != recyclerView) {
                        int visibility = recyclerView.getVisibility();
                        if (visibility != View.INVISIBLE) {
                            animateFadeOut(recyclerView);
                        }
                    }

                    if (null != toolbarTitleBackButton) {
                        int visibility = toolbarTitleBackButton.getVisibility();
                        if (visibility != View.INVISIBLE) {
                            animateFadeOut(toolbarTitleBackButton);
                        }
                    }
                }
            }
        });
    }

    private void adjustScrollbarMargin() {
        // Applies only on VLine, and not while the actions container is shown.
        if (!Config.isVLine()) {
            return;
        }


        if (mBinding.actionsContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        // Delayed 200 ms so the fast scroller has been laid out. The conditions are checked again
        // inside, because visibility may change during the wait.
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((mBinding.fastScroller.getVisibility() != View.VISIBLE ||
                        !ViewCompat.isLaidOut(mBinding.fastScroller))
                        || mBinding.actionsContainer.getVisibility() == View.VISIBLE) {
                    return;
                }

                // Assumes the title layout sits in a ConstraintLayout; the cast fails otherwise.
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mBinding.toolbarTitleLayout.getLayoutParams();
                // The margin is set only while it is still 0, so repeated calls do not stack it. A
                // scroller measured at 48 px gives an end margin of 48, and later calls see 48 and
                // leave it alone.
                if (lp.getMarginEnd() == 0) {
                    int margin = mBinding.fastScroller.getMeasuredWidth();
                    lp.setMarginEnd(margin);

                    mBinding.toolbarTitleLayout.setLayoutParams(lp);

                    Logger.d(TAG, "Adjust end margin for scrollbar: " + margin);
                }
            }
        }, 200);
    }

    @Override
    public void focusItem(int position) {
    }
}
