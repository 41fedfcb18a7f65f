/*
 * Implements the show-more footer binding. setVariable routes variable id 5 to the presenter and
 * id 14 to the category type. Each setter only stores the value in its field. executeBindings
 * writes nothing to the footer view and only zeroes the dirty flags, so after a binding pass
 * hasPendingBindings reports false until invalidateAll sets 0x4 again.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;
import com.telvitor.db.IMediaDB;

public class FragmentSearchItemShowMoreViewBindingImpl extends FragmentSearchItemShowMoreViewBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public FragmentSearchItemShowMoreViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot holds the root LinearLayout, the only view this binding maps.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private FragmentSearchItemShowMoreViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[0]
            );
        this.footer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings true, and 0x4 is the value
                // invalidateAll uses here.
                mDirtyFlags = 0x4L;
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
        // An id other than 5 or 14 returns false. A value of the wrong type throws
        // ClassCastException at the cast.
        if (5 == variableId) {
            setPresenter((ISearchCategoryPresenter) variable);
        }
        else if (14 == variableId) {
            setCategoryType((IMediaDB.CATEGORY_TYPE) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the value without setting a dirty bit or requesting a rebind, and executeBindings
     * reads neither variable.
     */
    public void setCategoryType(@Nullable IMediaDB.CATEGORY_TYPE CategoryType) {
        this.mCategoryType = CategoryType;
    }
    public void setPresenter(@Nullable ISearchCategoryPresenter Presenter) {
        this.mPresenter = Presenter;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count passed to the superclass is 0, so no observed field is registered
        // to report a change.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
