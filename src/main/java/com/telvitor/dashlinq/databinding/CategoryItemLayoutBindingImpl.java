/*
 * Binds a category item onto a header layout that includes a nested category-info binding, and
 * sends a click on the title area to the presenter's back handling. Each setter stores its
 * variable, sets one dirty bit and requests a rebind. executeBindings copies and clears the bits
 * under the lock, writes only the views whose bits are set, and then runs the nested binding. The
 * bits are 0x1 nested layout, 0x2 item, 0x4 icon size, 0x8 presenter, 0x10 click listener, 0x20
 * glide listener and 0x40 full invalidation. The nested binding is invalidated and given the
 * lifecycle owner together with this one.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.generated.callback.OnClickListener;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.utils.DataBindingAdapters;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

public class CategoryItemLayoutBindingImpl extends CategoryItemLayoutBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are fourteen binding slots: slot 5 holds the included toolbar layout's binding,
        // slots 6 to 13 hold views found by id, and slots 0 to 4 hold the tagged views whose tags
        // the constructor clears.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(0, new String[]{"tool_bar_category_layout"}, new int[]{5}, new int[]{R.layout.tool_bar_category_layout});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbarTitleBackButton, 6);
        sViewsWithIds.put(R.id.actions_container, 7);
        sViewsWithIds.put(R.id.actions, 8);
        sViewsWithIds.put(R.id.recyclerView, 9);
        sViewsWithIds.put(R.id.fast_scroller, 10);
        sViewsWithIds.put(R.id.empty_text, 11);
        sViewsWithIds.put(R.id.progress_view, 12);
        sViewsWithIds.put(R.id.fastScrollLetterView, 13);
    }

    @Nullable
    private final View.OnClickListener mCallback8;
    /**
     * Starting with every bit set keeps the binding dirty until invalidateAll narrows the bits to
     * 0x40.
     */
    private long mDirtyFlags = -1L;

    public CategoryItemLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the view tree under root and fills the 14-slot array that the private
        // constructor casts by index.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private CategoryItemLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 1 covers the one observed field, the nested categoryInfoLayout
        // binding, which onFieldChange receives as localFieldId 0; each cast picks a slot by the
        // index table above.
        super(bindingComponent, root, 1
                , (ImageView) bindings[8]
                , (FrameLayout) bindings[7]
                , (ToolBarCategoryLayoutBinding) bindings[5]
                , (TextView) bindings[11]
                , (FastScrollLetterView) bindings[13]
                , (RecyclerViewScroller) bindings[10]
                , (ProgressBar) bindings[12]
                , (RecyclerView) bindings[9]
                , (ConstraintLayout) bindings[0]
                , (FontTextView) bindings[4]
                , (CircleImageView) bindings[2]
                , (FontTextView) bindings[3]
                , (ImageView) bindings[6]
                , (ConstraintLayout) bindings[1]
        );
        // Slots 0 to 4 were located through their view tags, so those tags are cleared once
        // mapping is done.
        this.rootViewLayout.setTag(null);
        this.toolbarDescription.setTag(null);
        this.toolbarIcon.setTag(null);
        this.toolbarTitle.setTag(null);
        this.toolbarTitleLayout.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 1);
        // Marks everything dirty so that the first executeBindings writes every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, but every mask tested in executeBindings (0x66, 0x42,
            // 0x50, 0x40) contains 0x40, so dropping the other bits loses nothing.
            mDirtyFlags = 0x40L;
        }
        categoryInfoLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This binding's bits are checked under the lock; the nested binding is asked
            // separately, outside the lock.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // An id that matches none of 2, 17, 5, 20 or 3 returns false, which tells the caller this
        // binding did not take the variable.
        boolean variableSet = true;
        if (2 == variableId) {
            setItem((IUICategoryItem) variable);
        } else if (17 == variableId) {
            setIconSize((Size) variable);
        } else if (5 == variableId) {
            setPresenter((ICategoryItemPresenter) variable);
        } else if (20 == variableId) {
            setClickListener((IShowCategoryList) variable);
        } else if (3 == variableId) {
            setGlideRequestListener((RequestListener) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        categoryInfoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Only local field 0, the nested binding, is observed; any other id returns false
                // and changes nothing.
                return onChangeCategoryInfoLayout((ToolBarCategoryLayoutBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeCategoryInfoLayout(ToolBarCategoryLayoutBinding CategoryInfoLayout, int fieldId) {
        // fieldId 0 sets bit 0x1, which no mask in executeBindings tests, so it only makes
        // hasPendingBindings true; the nested views are refreshed by executeBindingsOn at the end
        // of the pass.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable IUICategoryItem Item) {
        // Each setter follows the same order: store the field, set its bit under the lock, notify
        // with the same id that setVariable uses, and request a rebind.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setIconSize(@Nullable Size IconSize) {
        this.mIconSize = IconSize;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public void setPresenter(@Nullable ICategoryItemPresenter Presenter) {
        // Bit 0x8 is part of no mask in executeBindings; the presenter is only read when a click
        // arrives.
        this.mPresenter = Presenter;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setClickListener(@Nullable IShowCategoryList ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    public void setGlideRequestListener(@Nullable RequestListener GlideRequestListener) {
        this.mGlideRequestListener = GlideRequestListener;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the bits in one synchronized step means a setter that runs during
        // this pass sets fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IUICategoryItem item = mItem;
        Size iconSize = mIconSize;
        IShowCategoryList clickListener = mClickListener;
        RequestListener glideRequestListener = mGlideRequestListener;

        IUICategory categoryInfoLayoutCategory = null;
        int toolbarDescriptionVISIBLEToolbarDescriptionGONE = 0;
        String itemGetPropertyCATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION = null;
        String toolbarTitleTitle = null;
        String itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE = null;
        String itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION = null;
        boolean hasExtendedDescription = false;
        String itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER = null;

        // 0x66 covers a change to the item, the icon size or the glide listener, or a full
        // invalidation; only item or full invalidation (0x42) makes it read the item's properties.
        if ((dirtyFlags & 0x66L) != 0) {


            if ((dirtyFlags & 0x42L) != 0) {
                // When item is null every string stays null, so the title and description are
                // cleared, the description is hidden and the nested layout receives a null
                // category.
                if (item != null) {
                    // read item.extendedDescription
                    itemGetPropertyCATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION);
                    // read item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE)
                    itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
                    // read item.rootCategory
                    categoryInfoLayoutCategory = item.getRootCategory();
                    // read item.title
                    toolbarTitleTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                    // read item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION)
                    itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                    // read item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER)
                    itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER);
                }


                // read item.extendedDescription != null
                hasExtendedDescription = itemGetPropertyCATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION != null;
                // This records which branch was taken, 0x100 when an extended description exists
                // and 0x80 when it does not; these bits are not read later in this method.
                if ((dirtyFlags & 0x42L) != 0) {
                    dirtyFlags |= hasExtendedDescription ? 0x100L : 0x80L;
                }
                // Only null hides the description: "Live" gives VISIBLE, an empty string also
                // gives VISIBLE, and null gives GONE.
                toolbarDescriptionVISIBLEToolbarDescriptionGONE = hasExtendedDescription ? View.VISIBLE : View.GONE;
            }
        }

        if ((dirtyFlags & 0x42L) != 0) {
            // The nested layout is given the item's root category, not the item itself.
            this.categoryInfoLayout.setCategory(categoryInfoLayoutCategory);
            TextViewBindingAdapter.setText(this.toolbarDescription, itemGetPropertyCATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION);
            this.toolbarDescription.setVisibility(toolbarDescriptionVISIBLEToolbarDescriptionGONE);
            TextViewBindingAdapter.setText(this.toolbarTitle, toolbarTitleTitle);
            // setTransitionName exists only from API 21 onward, so older devices skip the
            // shared-element names.
            if (getBuildSdkInt() >= 21) {
                this.toolbarDescription.setTransitionName(itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                this.toolbarIcon.setTransitionName(itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER);
                this.toolbarTitle.setTransitionName(itemGetPropertyCATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
            }
        }
        // 0x50 means the click listener changed or everything was invalidated.
        if ((dirtyFlags & 0x50L) != 0) {
            this.categoryInfoLayout.setClickListener(clickListener);
        }
        if ((dirtyFlags & 0x66L) != 0) {
            // The icon is reloaded whenever the item, the icon size or the glide listener changes,
            // and the item is passed even when it is null.
            DataBindingAdapters.loadImage(this.toolbarIcon, item, iconSize, glideRequestListener);
        }
        if ((dirtyFlags & 0x40L) != 0) {
            // The callback object never changes, so it is attached only on full invalidation.
            this.toolbarTitleLayout.setOnClickListener(mCallback8);
        }
        // This runs after setCategory and setClickListener above, so the nested binding applies
        // those values in the same pass.
        executeBindingsOn(categoryInfoLayout);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // presenter
        ICategoryItemPresenter presenter = mPresenter;


        // The presenter is read into a local once, so a setPresenter(null) that runs between the
        // check and the call cannot cause a null dereference; sourceId is not consulted because
        // only one callback exists.
        presenterJavaLangObjectNull = (presenter) != (null);
        if (presenterJavaLangObjectNull) {

            presenter.onBackPressed();
        }
    }

}
