/*
 * Builds and removes the menu's view by hand. showAtLocation inflates a list into the given
 * container, sizes it under the anchor and adds it with a fade; hide removes it again. A click on
 * an openable row hides the menu and reports the category, and a touch outside the list also hides
 * it. Container and anchor are held weakly, so show can reopen the menu in the last place while
 * those views still exist. The lifecycle listener hears onStart on each show and onStop on each
 * hide.
 */
package com.telvitor.dashlinq.ui.views;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.BrowseCategoryItemLayoutBinding;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinner;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItemSelectedListener;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerLifeCycleListener;
import com.telvitor.input.FocusHelper;
import com.telvitor.media.IMediaControl;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Drop-down menu of the browse categories, shown as an overlay under an anchor (the category
 * title). Each category comes with whether it can be opened now; the category that is playing has
 * its title lit.
 */
public class BrowseCategoryMenu implements ICustomSpinner {

    public interface OnItemSelectedListener {
        void onItemSelected(IUICategory category);
    }

    /**
     * Each pair is a category and whether it can be opened. Rows with false or null stay visible
     * but do nothing when clicked.
     */
    private final Pair<IUICategory, Boolean>[] mModels;
    private final IMediaControl.MediaState mMediaState;
    /**
     * Compared by identity in getSelectedPosition.
     */
    private final IUICategory mCurrentCategory;

    /**
     * Held weakly so the menu does not keep a closed screen's views alive. The empty initial
     * references make show do nothing before the first showAtLocation.
     */
    private WeakReference<ViewGroup> mWeakContainer = new WeakReference<>(null);
    private WeakReference<View> mWeakAnchor = new WeakReference<>(null);
    private View mViewContent;
    private RecyclerView mRecyclerView;
    private boolean mIsVisible;

    private OnItemSelectedListener mOnItemSelectedListener;
    private ICustomSpinnerLifeCycleListener mViewLifeCycle;

    public BrowseCategoryMenu(Pair<IUICategory, Boolean>[] models, IMediaControl.MediaState mediaState, IUICategory current) {
        mModels = models;
        mMediaState = mediaState;
        mCurrentCategory = current;
    }

    /**
     * Inflates the list into parent and places it under anchor, narrowed to the anchor's width
     * (off V-Line).
     */
    public void showAtLocation(ViewGroup parent, View anchor) {
        if (parent == null || anchor == null) {
            return;
        }
        // A second call while the menu is shown closes it, so the anchor works as a toggle.
        if (mIsVisible) {
            hide();
            return;
        }
        mWeakContainer = new WeakReference<>(parent);
        mWeakAnchor = new WeakReference<>(anchor);
        final Context context = parent.getContext();

        // Inflated without attaching. The view is added only after the fade transition begins, so
        // its appearance is animated.
        mViewContent = LayoutInflater.from(context).inflate(R.layout.custom_spinner_layout, parent, false);
        mRecyclerView = mViewContent.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new SmoothScrollerLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(new CategoryAdapter());
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Disabled rows leave the menu open, and Boolean.TRUE.equals also treats a null
                // flag as disabled.
                if (position < 0 || position >= mModels.length || !Boolean.TRUE.equals(mModels[position].second)) {
                    return;
                }
                // Hides before notifying, so the listener sees a closed menu.
                hide();
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(mModels[position].first);
                }
            }
        });

        RecyclerViewScroller fastScroller = mViewContent.findViewById(R.id.fast_scroller);
        fastScroller.setHidingEnabled(false);
        fastScroller.defaultConfigByVLine(Config.isVLine());
        fastScroller.removeSidePaddings();
        fastScroller.attachToRecyclerView(mRecyclerView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // getY is relative to the anchor's parent. For example, an anchor at y 40 that is 60 high
        // puts the menu's top at 100.
        params.topMargin = (int) (anchor.getY() + anchor.getHeight());
        mViewContent.setLayoutParams(params);

        ViewGroup.MarginLayoutParams listParams = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
        // On V-Line the list leaves room on the right for the arrow buttons it makes visible.
        if (Config.isVLine()) {
            listParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.arrow_scroll_bar_button_width);
            mViewContent.findViewById(R.id.arrowUpButton).setVisibility(View.VISIBLE);
            mViewContent.findViewById(R.id.arrowDownButton).setVisibility(View.VISIBLE);
        } else {
            View anchorParent = (View) anchor.getParent();
            // Elsewhere the right margin cuts the list to the anchor's width. For example, an
            // 800-wide parent with a 300-wide anchor gives a margin of 500.
            listParams.rightMargin = anchorParent != null ? anchorParent.getWidth() - anchor.getWidth() : 0;
        }
        mRecyclerView.setLayoutParams(listParams);

        TransitionManager.beginDelayedTransition(parent, new Fade());
        parent.addView(mViewContent);

        mIsVisible = true;
        if (mViewLifeCycle != null) {
            mViewLifeCycle.onStart();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * The menu reports categories, not spinner items: the spinner listener is not used.
     */
    @Override
    public void setOnItemSelectedListener(ICustomSpinnerItemSelectedListener listener) {
    }

    @Override
    public void setLifeCycleListener(ICustomSpinnerLifeCycleListener listener) {
        mViewLifeCycle = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false passes the touch on to normal dispatch.
        if (!mIsVisible || mRecyclerView == null) {
            return false;
        }
        // A touch outside the list closes the menu and is consumed, so it does not reach the view
        // under it.
        if (!ViewUtils.isViewContains(mRecyclerView, event)) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    public View getAnchorView() {
        return mWeakAnchor.get();
    }

    @Override
    public int getSelectedPosition() {
        for (int i = 0; i < mModels.length; i++) {
            // Returns -1 (INVALID_POSITION) when the current category is not among the models.
            if (mModels[i].first == mCurrentCategory) {
                return i;
            }
        }
        return ListView.INVALID_POSITION;
    }

    @Override
    public void hide() {
        ViewGroup container = mWeakContainer.get();
        // Removes the view only if it was shown and the container still exists; the flag is
        // cleared either way.
        if (mIsVisible && container != null && mViewContent != null) {
            container.removeView(mViewContent);
        }
        mIsVisible = false;
        if (mViewLifeCycle != null) {
            mViewLifeCycle.onStop();
        }
    }

    @Override
    public boolean isShowing() {
        return mIsVisible;
    }

    @Override
    public void show() {
        // Reuses the last container and anchor, so nothing is shown once either has been
        // collected.
        showAtLocation(mWeakContainer.get(), mWeakAnchor.get());
    }

    private boolean isPlaying(IUICategory category) {
        // Matches by type, not identity, so any category of the playing type gets the lit title.
        return mMediaState != null && mMediaState.mCategory != null && mMediaState.mCategory.getType() == category.getType();
    }

    private final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemHolder> {

        @Override
        public int getItemCount() {
            return mModels.length;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BrowseCategoryItemLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.browse_category_item_layout, parent, false);
            if (Config.isVLine()) {
                // On V-Line, where the arrow buttons are shown, each row's background is made
                // focusable.
                FocusHelper.makeFocusable(binding.background);
            }
            return new ItemHolder(binding);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final Pair<IUICategory, Boolean> model = mModels[position];
            holder.mBinding.setItem(model.first);
            holder.mBinding.setEnabled(model.second);
            holder.mBinding.setIlluminatedCategoryTitleText(isPlaying(model.first));
            // Applies the new values now instead of on the next frame, so a recycled row does not
            // briefly show the old category.
            holder.mBinding.executePendingBindings();
        }

        final class ItemHolder extends RecyclerView.ViewHolder {
            private final BrowseCategoryItemLayoutBinding mBinding;

            ItemHolder(BrowseCategoryItemLayoutBinding binding) {
                super(binding.getRoot());
                mBinding = binding;
            }
        }
    }
}
