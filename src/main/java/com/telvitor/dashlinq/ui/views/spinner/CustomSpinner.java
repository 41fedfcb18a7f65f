/*
 * A dropdown list overlay tied to an anchor view. The constructor builds the list view once,
 * unattached, with an adapter, click handling and a RecyclerViewScroller. show() adds that view to
 * the container just below the anchor, and hide() removes it. Tapping a row hides the list and
 * then reports the item. The host must forward touches to dispatchTouchEvent so a touch outside
 * the list closes it. Container and anchor are held weakly; show() does nothing once either is
 * gone, and start/stop events go to the lifecycle listener.
 */
package com.telvitor.dashlinq.ui.views.spinner;

import android.content.Context;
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
import com.telvitor.dashlinq.databinding.CustomSpinnerItemLayoutBinding;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.input.FocusHelper;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.SmoothScrollerLayoutManager;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class CustomSpinner implements ICustomSpinner {
    /**
     * Guards add and remove so the content view is never added to the container twice.
     */
    private boolean mIsVisible = false;
    private final WeakReference<ViewGroup> mWeakContainer;
    private final WeakReference<View> mWeakAnchor;

    private View mViewContent;

    private RecyclerView mRecyclerView;

    private ICustomSpinnerItemSelectedListener mOnItemSelectedListener;
    private ICustomSpinnerLifeCycleListener mViewLifeCycle;

    public CustomSpinner(ViewGroup container, View anchor, ICustomSpinnerItem[] items) {
        mWeakAnchor = new WeakReference<>(anchor);
        mWeakContainer = new WeakReference<>(container);
        // With a null container nothing is built. The weak reference then returns null, so show()
        // exits early and never touches the null views.
        if (container == null) {
            return;
        }

        BrowseCategoryAdapter adapter = new BrowseCategoryAdapter(items);

        Context context = anchor.getContext();
        mViewContent = LayoutInflater.from(context).inflate(R.layout.custom_spinner_layout, container, false);
        mRecyclerView = mViewContent.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new SmoothScrollerLayoutManager(context, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(adapter);
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Hides first, so the selection listener already sees isShowing() as false.
                hide();
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(((BrowseCategoryAdapter) recyclerView.getAdapter()).getItem(position));
                }
            }
        });

        RecyclerViewScroller fastScroller = mViewContent.findViewById(R.id.fast_scroller);
        fastScroller.setHidingEnabled(false);
        fastScroller.defaultConfigByVLine(Config.isVLine());
        // Called after defaultConfigByVLine, so it undoes the 6 dp side padding that vertical-line
        // mode adds.
        fastScroller.removeSidePaddings();
        fastScroller.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Returns true, consuming the event, only when the spinner was open and the touch landed
     * outside the list; that touch also closes it. Every other touch returns false and passes on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mIsVisible || mWeakContainer.get() == null || mRecyclerView == null) {
            return false;
        }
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

    /**
     * No selection is tracked; this always returns ListView.INVALID_POSITION.
     */
    @Override
    public int getSelectedPosition() {
        return ListView.INVALID_POSITION;
    }

    /**
     * onStop is sent on every call, even when the spinner was already hidden.
     */
    @Override
    public void hide() {
        ViewGroup viewGroup = mWeakContainer.get();
        if (mIsVisible && viewGroup != null) {
            if (mViewContent != null) {
                viewGroup.removeView(mViewContent);
            }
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
    public void setLifeCycleListener(ICustomSpinnerLifeCycleListener listener) {
        mViewLifeCycle = listener;
    }

    @Override
    public void setOnItemSelectedListener(ICustomSpinnerItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Acts as a toggle: calling it while open closes the spinner instead.
     */
    @Override
    public void show() {
        ViewGroup container = mWeakContainer.get();
        View anchor = mWeakAnchor.get();
        if (container == null || anchor == null) {
            return;
        }
        if (mIsVisible) {
            hide();
            return;
        }
        Context context = container.getContext();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        // The top margin puts the list just under the anchor, for example anchor y 40 px plus
        // height 56 px gives 96 px.
        params.topMargin = (int) (anchor.getY() + anchor.getHeight());

        mViewContent.setLayoutParams(params);


        ViewGroup.MarginLayoutParams recyclerViewLayoutParams = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
        if (Config.isVLine()) {
            // In vertical-line mode the right margin makes room for the arrow bar, and both arrows
            // are forced visible.
            recyclerViewLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.arrow_scroll_bar_button_width);

            View arrowUpButton = mViewContent.findViewById(R.id.arrowUpButton);
            View arrowDownButton = mViewContent.findViewById(R.id.arrowDownButton);

            arrowUpButton.setVisibility(View.VISIBLE);
            arrowDownButton.setVisibility(View.VISIBLE);
        } else {
            View anchorParent = (View) anchor.getParent();
            // Otherwise the list is narrowed by the width the anchor does not use in its parent.
            // For example, a parent of 800 px and an anchor of 300 px give a 500 px right margin.
            recyclerViewLayoutParams.rightMargin = anchorParent.getWidth() - anchor.getWidth();
        }
        mRecyclerView.setLayoutParams(recyclerViewLayoutParams);

        // Started before addView so that adding the view is animated as a fade.
        TransitionManager.beginDelayedTransition(container, new Fade());
        container.addView(mViewContent);

        mIsVisible = true;
        if (mViewLifeCycle != null) {
            mViewLifeCycle.onStart();
        }
    }

    private static final class BrowseCategoryAdapter extends RecyclerView.Adapter<BrowseCategoryAdapter.ItemHolder> {

        private ICustomSpinnerItem[] mData;

        private BrowseCategoryAdapter(ICustomSpinnerItem[] data) {
            mData = data;
        }

        /**
         * Out-of-range positions such as -1 return null, so the selection listener can receive
         * null.
         */
        public ICustomSpinnerItem getItem(int position) {
            if (position < 0 || position >= mData.length) {
                return null;
            }
            return mData[position];
        }

        @Override
        public int getItemCount() {
            return mData.length;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bind(mData[position]);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomSpinnerItemLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.custom_spinner_item_layout, parent, false);
            // In vertical-line mode rows are made focusable.
            if (Config.isVLine()) {
                FocusHelper.makeFocusable(binding.background);
            }
            return new ItemHolder(binding);
        }

        static final class ItemHolder extends RecyclerView.ViewHolder {

            private final CustomSpinnerItemLayoutBinding mBinding;

            private ItemHolder(CustomSpinnerItemLayoutBinding binding) {
                super(binding.getRoot());
                mBinding = binding;
            }

            /**
             * executePendingBindings applies the item at once, so a recycled row does not show its
             * old item before drawing.
             */
            private void bind(ICustomSpinnerItem item) {
                mBinding.setItem(item);
                mBinding.executePendingBindings();
            }
        }
    }
}
