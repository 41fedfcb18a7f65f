/*
 * Binds one grid cell: a title, an optional description, an icon loaded at a given size and a text
 * panel whose background marks the active item. The setters for item, iconSize and activeItem
 * store the value, set bits 0x2, 0x4 and 0x1 in mDirtyFlags and request a rebind, while 0x8 is the
 * full-invalidate bit. executeBindings snapshots those bits and applies only the groups whose mask
 * matches, so changing iconSize, for instance, reloads the icon without touching the text.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.utils.DataBindingAdapters;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Size;

public class CategoryGridItemBindingImpl extends CategoryGridItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    // views
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    private final LinearLayout mboundView2;
    private long mDirtyFlags = -1L;

    public CategoryGridItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five views are collected: 0 the root frame, 1 the icon, 2 the panel behind the texts, 3
        // the title and 4 the description.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private CategoryGridItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means nothing is observed, which is why onFieldChange below never
        // reports a change.
        super(bindingComponent, root, 0
                , (com.telvitor.customElements.FontTextView) bindings[4]
                , (android.widget.ImageView) bindings[1]
                , (com.telvitor.customElements.FontTextView) bindings[3]
        );
        this.description.setTag(null);
        this.icon.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Leaves only 0x8 set, so the first pass binds every view from the current variables,
        // which may be null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x8L;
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

    // variable ids are the generated BR field ids
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // The known BR ids are 17, 16 and 2, and any other id returns false. Passing null for id
        // 16 fails at the boolean unboxing.
        if (17 == variableId) {
            setIconSize((com.telvitor.utils.Size) variable);
        } else if (16 == variableId) {
            setActiveItem((boolean) variable);
        } else if (2 == variableId) {
            setItem((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Item) {
        // Each setter follows the same steps; the bit chosen here is the one executeBindings masks
        // against.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setIconSize(@Nullable com.telvitor.utils.Size IconSize) {
        this.mIconSize = IconSize;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public void setActiveItem(boolean ActiveItem) {
        this.mActiveItem = ActiveItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Snapshotting and resetting under the lock means changes made while views are updated
            // schedule a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean activeItem = mActiveItem;
        IUICategoryItem item = mItem;
        Size iconSize = mIconSize;

        int activeBackgroundColor = 0;
        String transitionTitle = null;
        String titleTitle = null;
        String transitionSubtitle = null;
        String transitionCover = null;
        String subtitle = null;
        int subtitleVisibility = 0;

        // Mask 0x9 means activeItem changed or everything is stale. An active item selects
        // itemGridTextBackgroundActive, otherwise itemGridTextBackgroundDefault, and the color is
        // resolved against the panel view.
        if ((dirtyFlags & 0x9L) != 0) {
            if ((dirtyFlags & 0x9L) != 0) {
                dirtyFlags |= activeItem ? 0x80L : 0x40L;
            }
            activeBackgroundColor = getColorFromResource(this.mboundView2,
                    activeItem ? R.color.itemGridTextBackgroundActive : R.color.itemGridTextBackgroundDefault);
        }

        // The outer mask 0xe also covers an iconSize-only change, but the strings are read only
        // under 0xa (item or everything). For example, dirty 0x4 skips the inner block, so the
        // locals stay null and the text updates below are skipped too.
        if ((dirtyFlags & 0xeL) != 0) {
            if ((dirtyFlags & 0xaL) != 0) {
                if (item != null) {
                    transitionTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
                    titleTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                    transitionSubtitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                    transitionCover = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER);
                    subtitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                }
                // The description is hidden with GONE only when its property is null.
                boolean hasSubtitle = subtitle != null;
                if ((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= hasSubtitle ? 0x20L : 0x10L;
                }
                subtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
            }
        }

        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.description, subtitle);
            this.description.setVisibility(subtitleVisibility);
            TextViewBindingAdapter.setText(this.title, titleTitle);
            // api target 21
            if (getBuildSdkInt() >= 21) {
                this.description.setTransitionName(transitionSubtitle);
                this.icon.setTransitionName(transitionCover);
                this.title.setTransitionName(transitionTitle);
            }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // The icon depends on both item and iconSize, so it is reloaded when either one
            // changes; after a full invalidate it loads from whatever values are current.
            DataBindingAdapters.loadImage(this.icon, item, iconSize);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            // The resolved color int is wrapped in a drawable and set as the panel's background,
            // replacing the background the layout gave it.
            ViewBindingAdapter.setBackground(this.mboundView2, Converters.convertColorToDrawable(activeBackgroundColor));
        }
    }
}
