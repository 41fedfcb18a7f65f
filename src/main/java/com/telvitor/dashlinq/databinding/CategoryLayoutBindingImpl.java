/*
 * Binds the category screen by passing the current category item and click listener down to the
 * nested toolbar binding; the other mapped views get no bound values here. Dirty bits are 0x1
 * nested layout, 0x2 item, 0x8 click listener and 0x10 full invalidation. setPresenter only stores
 * its value, with no dirty bit and no notification, so it never triggers a rebind.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryPresenter;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;

public class CategoryLayoutBindingImpl extends CategoryLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Seven slots: slot 0 is the root container, slot 1 holds the included toolbar binding,
        // and slots 2 to 6 hold views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0, new String[]{"tool_bar_category_layout"}, new int[]{1}, new int[]{R.layout.tool_bar_category_layout});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recyclerView, 2);
        sViewsWithIds.put(R.id.fast_scroller, 3);
        sViewsWithIds.put(R.id.empty_text, 4);
        sViewsWithIds.put(R.id.progress_view, 5);
        sViewsWithIds.put(R.id.fastScrollLetterView, 6);
    }
    /**
     * Every bit is set at the start, so the binding counts as dirty until invalidateAll sets 0x10.
     */
    private long mDirtyFlags = -1L;

    public CategoryLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills the 7-slot array that the private constructor casts by index.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private CategoryLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is observed, the nested binding, which onFieldChange receives as
        // localFieldId 0.
        super(bindingComponent, root, 1
            , (ToolBarCategoryLayoutBinding) bindings[1]
            , (TextView) bindings[4]
            , (FastScrollLetterView) bindings[6]
            , (RecyclerViewScroller) bindings[3]
            , (ProgressBar) bindings[5]
            , (RecyclerView) bindings[2]
            , (ConstraintLayout) bindings[0]
            );
        // The root container was located by its tag, which is cleared after mapping.
        this.rootContainerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is included in both masks tested in executeBindings (0x12 and 0x18), so a
                // full invalidation rebinds the category and the click listener.
                mDirtyFlags = 0x10L;
        }
        categoryInfoLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (categoryInfoLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 5, 2 and 20 choose presenter, item and click listener; any other id returns false.
        if (5 == variableId) {
            setPresenter((ICategoryPresenter) variable);
        }
        else if (2 == variableId) {
            setItem((IUICategory) variable);
        }
        else if (20 == variableId) {
            setClickListener((IShowCategoryList) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPresenter(@Nullable ICategoryPresenter Presenter) {
        // No dirty bit or notification is set here, because no bound view reads the presenter.
        this.mPresenter = Presenter;
    }

    @Override
    public void setItem(@Nullable IUICategory Item) {
        this.mItem = Item;
        synchronized(this) {
            // Bit 0x2 drives the setCategory step in executeBindings.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setClickListener(@Nullable IShowCategoryList ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            // Bit 0x8 drives the setClickListener step in executeBindings.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        categoryInfoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCategoryInfoLayout((ToolBarCategoryLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCategoryInfoLayout(ToolBarCategoryLayoutBinding CategoryInfoLayout, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x1 appears in neither mask, so it only makes hasPendingBindings true;
                    // the nested binding refreshes itself through executeBindingsOn.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared together under the lock, so a setter call during the
            // pass schedules another pass rather than being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IUICategory item = mItem;
        IShowCategoryList clickListener = mClickListener;
        // 0x12 means the item changed or everything was invalidated; the item itself, possibly
        // null, becomes the nested layout's category.
        if ((dirtyFlags & 0x12L) != 0) {
                this.categoryInfoLayout.setCategory(item);
        }
        if ((dirtyFlags & 0x18L) != 0) {
                this.categoryInfoLayout.setClickListener(clickListener);
        }
        // Runs the nested binding last, so the category and listener set just above take effect in
        // this pass.
        executeBindingsOn(categoryInfoLayout);
    }

}
