/*
 * Fills a toolbar category row from an IUICategory and routes taps on it to an IShowCategoryList
 * listener. Setting the category marks bit 0x2. executeBindings then reads the title and
 * description properties, sets both texts and hides the description line when the description is
 * empty. The row's single click wrapper is attached when bit 0x4 is set. Its callback hands the
 * clicked view and the current category to the listener, or does nothing while no listener is set.
 * All flag updates go through synchronized(this).
 */
package com.telvitor.dashlinq.databinding;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;

public class ToolBarCategoryLayoutBindingImpl extends ToolBarCategoryLayoutBinding implements com.telvitor.dashlinq.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Slots 4 to 8 are found by resource id. Slots 0 to 3 are the tagged root, list view,
        // title and the unnamed description text.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.category_item_icon_container, 4);
        sViewsWithIds.put(R.id.icon, 5);
        sViewsWithIds.put(R.id.arrowIconContainer, 6);
        sViewsWithIds.put(R.id.arrowIcon, 7);
        sViewsWithIds.put(R.id.pluginIcon, 8);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final com.telvitor.customElements.FontTextView mboundView3;
    // listeners
    private final android.view.View.OnClickListener mCallback1;

    public ToolBarCategoryLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots cover indices 0 to 8, all of which the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ToolBarCategoryLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3, the description text, is not part of the base class. It is kept here as
        // mboundView3.
        super(bindingComponent, root, 0, (android.widget.ImageView) bindings[7], (android.widget.FrameLayout) bindings[6]
                , (android.widget.FrameLayout) bindings[4], (com.telvitor.customElements.FontTextView) bindings[2]
                , (android.widget.ImageView) bindings[5], (android.widget.ImageView) bindings[8]
                , (android.widget.RelativeLayout) bindings[1]);
        this.categoryTitle.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (com.telvitor.customElements.FontTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.showCategoryListView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 makes the next bind attach the listener. It also triggers the text bindings,
            // because the text block tests the mask 0x6.
            mDirtyFlags = 0x4L;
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
        // Id 20 is the click listener and id 19 is the category, matching the ids each setter
        // notifies. Other ids return false.
        if (20 == variableId) {
            setClickListener((com.telvitor.dashlinq.ui.listeners.IShowCategoryList) variable);
        } else if (19 == variableId) {
            setCategory((com.telvitor.dashlinq.ui.browse.model.IUICategory) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setClickListener(@Nullable com.telvitor.dashlinq.ui.listeners.IShowCategoryList ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            // executeBindings ignores bit 0x1 on its own. Clicks read mClickListener when they
            // happen, so a new listener works without a rebind.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    public void setCategory(@Nullable com.telvitor.dashlinq.ui.browse.model.IUICategory Category) {
        this.mCategory = Category;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared together under the lock, so a setter that runs during
        // the bind is picked up on the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String categoryTitleProperty = null;
        java.lang.String mboundView3Category = null;
        int mboundView3CategoryVisibility = 0;
        boolean mboundView3CategoryEmpty = false;
        // The category is read once, so the title and description come from the same object even
        // if setCategory runs meanwhile.
        com.telvitor.dashlinq.ui.browse.model.IUICategory category = mCategory;

        if ((dirtyFlags & 0x6L) != 0) {



                // With a null category both strings stay null, which makes the description empty
                // and therefore hidden.
                if (category != null) {
                    // read category.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE)
                    categoryTitleProperty = category.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                    // read category.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION)
                    mboundView3Category = category.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                }


            // read TextUtils.isEmpty(category.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION))
            mboundView3CategoryEmpty = TextUtils.isEmpty(mboundView3Category);
            if((dirtyFlags & 0x6L) != 0) {
                if(mboundView3CategoryEmpty) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // the description line is hidden when there is no description
                mboundView3CategoryVisibility = ((mboundView3CategoryEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Both texts and the visibility are updated together whenever the category changes or the
        // binding is fully invalidated.
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryTitle, categoryTitleProperty);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, mboundView3Category);
            this.mboundView3.setVisibility(mboundView3CategoryVisibility);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Attached only on full invalidation. Bit 0x1 from setClickListener does not reach
            // this line.
            this.showCategoryListView.setOnClickListener(mCallback1);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickListener != null
        boolean clickListenerJavaLangObjectNull = false;
        // clickListener
        com.telvitor.dashlinq.ui.listeners.IShowCategoryList clickListener = mClickListener;
        // category
        com.telvitor.dashlinq.ui.browse.model.IUICategory category = mCategory;



        clickListenerJavaLangObjectNull = (clickListener) != (null);
        if (clickListenerJavaLangObjectNull) {




            // The category is read when the click happens, so it reflects the latest setCategory
            // even before a rebind has run, and it may be null.
            clickListener.showCategoryList(callbackArg_0, category);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /* flag mapping
        flag 0 (0x1L): clickListener
        flag 1 (0x2L): category
        flag 2 (0x4L): null
        flag 3 (0x8L): category description is not empty
        flag 4 (0x10L): category description is empty
    flag mapping end*/
}
