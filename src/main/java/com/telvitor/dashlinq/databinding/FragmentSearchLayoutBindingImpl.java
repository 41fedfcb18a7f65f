/*
 * Implements the search layout binding and drives the included tool-bar category binding.
 * Construction maps eleven views from the inflated tree, using sIncludes for the include at slot 1
 * and sViewsWithIds for slots 2 to 10. Setting the item marks 0x2, setting the click listener
 * marks 0x4, invalidateAll marks 0x8, and a change reported by the included binding marks 0x1.
 * executeBindings forwards the item and listener into the included binding and then runs that
 * binding's own pending work. invalidateAll, hasPendingBindings and setLifecycleOwner each apply
 * to the included binding as well.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.customElements.SearchView;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;

public class FragmentSearchLayoutBindingImpl extends FragmentSearchLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are eleven slots: the root at 0, the included tool-bar layout at 1, and the nine
        // id-mapped views at 2 to 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        // Inside the view at slot 0, the include named tool_bar_category_layout goes to slot 1 and
        // is bound as R.layout.tool_bar_category_layout.
        sIncludes.setIncludes(0, 
            new String[] {"tool_bar_category_layout"},
            new int[] {1},
            new int[] {R.layout.tool_bar_category_layout});
        // Maps view ids to slots for views found by id. For example, R.id.searchView ends up in
        // bindings[2].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.searchView, 2);
        sViewsWithIds.put(R.id.recyclerView, 3);
        sViewsWithIds.put(R.id.searchByVoiceText, 4);
        sViewsWithIds.put(R.id.fast_scroller, 5);
        sViewsWithIds.put(R.id.empty_text, 6);
        sViewsWithIds.put(R.id.progress_view, 7);
        sViewsWithIds.put(R.id.fastScrollLetterView, 8);
        sViewsWithIds.put(R.id.voiceSearchViewStart, 9);
        sViewsWithIds.put(R.id.voiceSearchViewEnd, 10);
    }

    public FragmentSearchLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentSearchLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves observed field 0 for categoryInfoLayout, which
        // onFieldChange relies on. Arguments follow the superclass parameter order, so
        // bindings[10] comes before bindings[9].
        super(bindingComponent, root, 1
            , (ToolBarCategoryLayoutBinding) bindings[1]
            , (TextView) bindings[6]
            , (FastScrollLetterView) bindings[8]
            , (RecyclerViewScroller) bindings[5]
            , (ProgressBar) bindings[7]
            , (RecyclerView) bindings[3]
            , (ConstraintLayout) bindings[0]
            , (FontTextView) bindings[4]
            , (SearchView) bindings[2]
            , (Guideline) bindings[10]
            , (Guideline) bindings[9]
            );
        this.rootViewLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        // Also invalidates the child, so that executeBindingsOn re-runs all of the child's
        // bindings and not just the changed ones.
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
        // Pending work in the included binding counts as pending here, even when this binding's
        // own flags are zero.
        if (categoryInfoLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is the item and id 20 is the click listener. Other ids return false, and a value of
        // the wrong type throws ClassCastException.
        if (2 == variableId) {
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

    public void setClickListener(@Nullable IShowCategoryList ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            // Bit 0x4 marks the listener. Notifying id 20 lets observers of this binding see the
            // change before the rebind runs.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    public void setItem(@Nullable IUICategory Item) {
        this.mItem = Item;
        synchronized(this) {
            // Bit 0x2 marks the item, and id 2 is the property reported to observers.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // Passes the same owner to the included binding, so both share one lifecycle owner.
        super.setLifecycleOwner(lifecycleOwner);
        categoryInfoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed field, so any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeCategoryInfoLayout((ToolBarCategoryLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCategoryInfoLayout(ToolBarCategoryLayoutBinding CategoryInfoLayout, int fieldId) {
        // fieldId 0 stands for a change to all properties of the included binding. It sets bit
        // 0x1, while any other id is ignored and returns false.
        if (fieldId == 0) {
            synchronized(this) {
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IUICategory item = mItem;
        IShowCategoryList clickListener = mClickListener;

        // 0xa is 0x2 | 0x8, so the item is pushed after setItem or invalidateAll. setClickListener
        // alone leaves 0x4, and 0x4 & 0xa is 0, so the category is not reset.
        if ((dirtyFlags & 0xaL) != 0) {
            this.categoryInfoLayout.setCategory(item);
        }
        // 0xc is 0x4 | 0x8, so the listener is pushed after setClickListener or invalidateAll.
        if ((dirtyFlags & 0xcL) != 0) {
            this.categoryInfoLayout.setClickListener(clickListener);
        }
        // Runs the included binding's pending work after its variables are updated, so it reflects
        // them in the same pass.
        executeBindingsOn(categoryInfoLayout);
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
