/*
 * Binds a spinner item to its icon and title. setItem stores the item, sets dirty bit 0x1 and
 * requests a rebind. executeBindings later takes and clears the dirty mask under the object's lock
 * and pushes the item's icon resource and title into the two views.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class CustomSpinnerItemLayoutBindingImpl extends CustomSpinnerItemLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Bit 0x1 marks an item change and 0x2 a full invalidation, and the single update mask 0x3
     * covers both. Starting at -1 keeps hasPendingBindings true until the constructor's
     * invalidateAll sets 0x2.
     */
    private long mDirtyFlags = -1L;

    public CustomSpinnerItemLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private CustomSpinnerItemLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        super(bindingComponent, root, 0, (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (android.widget.ImageView) bindings[1]
                , (com.telvitor.customElements.FontTextView) bindings[2]
        );
        this.background.setTag(null);
        this.presetIcon.setTag(null);
        this.presetTitle.setTag(null);
        setRootTag(root);
        // Schedules the first bind so the views are filled even if setItem is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only variable id 2 is accepted; any other id returns false and changes nothing.
        if (2 == variableId) {
            setItem((com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem Item) {
        // The item is stored before the bit is set, so a pass that sees the bit reads the new
        // item.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the mask under the lock keeps the bit from a concurrent setItem for
        // the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem item = mItem;
        java.lang.String presetTitleTitle = null;
        int presetIconIconRes = 0;

        if ((dirtyFlags & 0x3L) != 0) {

            // A null item leaves icon resource 0 and a null title, and these defaults are still
            // passed to the adapters below instead of skipping the update.
            if (item != null) {
                // read item.IconRes
                presetIconIconRes = item.getIconRes();
                // read item.Title
                presetTitleTitle = item.getTitle();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.telvitor.dashlinq.utils.DataBindingAdapters.setImageResource(this.presetIcon, presetIconIconRes);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.presetTitle, presetTitleTitle);
        }
    }
}
