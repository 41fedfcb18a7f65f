/*
 * Binds one header TextView to a nullable title string. setTitle stores the value, sets dirty bit
 * 0x1 and requests a rebind, while invalidateAll replaces the flags with 0x2. executeBindings
 * takes and clears the flags under the object's lock, then writes the title to the view when
 * either bit is set. Because the constructor ends with invalidateAll, the first binding pass
 * always pushes the current title, even when it is null.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class FragmentSearchItemHeaderViewBindingImpl extends FragmentSearchItemHeaderViewBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public FragmentSearchItemHeaderViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot is enough: the root TextView is the only bound view, and there are no includes
        // or id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private FragmentSearchItemHeaderViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[0]
            );
        this.header.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 9 is the title variable. Any other id returns false so the caller knows this binding
        // did not take it. A non-String value throws ClassCastException at the cast.
        if (9 == variableId) {
            setTitle((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTitle(@Nullable String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String title = mTitle;

        // Mask 0x3 covers both bits: setTitle alone leaves 0x1 and invalidateAll leaves 0x2, and
        // either gives a nonzero result.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.header, title);
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
