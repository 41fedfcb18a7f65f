/*
 * Binds a category row that shows an item's title and description, up to three album cover images,
 * a title color for the active item and an enabled state on the root layout. Each setter stores
 * its value, sets one bit in mDirtyFlags under the object lock and requests a rebind.
 * executeBindings later snapshots and clears those bits and updates only the views whose inputs
 * changed. The bits are 0x1 for a change on local field 0, 0x2 activeItem, 0x4 item, 0x8 album2,
 * 0x10 album3, 0x20 album1, 0x40 enabled and 0x80 for everything stale, which is why every mask
 * tested in executeBindings includes 0x80.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.utils.DataBindingAdapters;
import com.telvitor.db.IMediaDB;

public class CategoryArtistItemBindingLandImpl extends CategoryArtistItemBinding {

    /**
     * Both are null because there are no included layouts and no id-only views, so the six views
     * reach the bindings array only through their binding tags.
     */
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
    private final ConstraintLayout mboundView0;
    /**
     * Starts at -1L, with all bits set, so the binding counts as dirty before the constructor
     * finishes; the constructor's invalidateAll then narrows it to 0x80.
     */
    private long mDirtyFlags = -1L;

    public CategoryArtistItemBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects six views, indices 0 to 5, from root into an array that the private
        // constructor unpacks by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private CategoryArtistItemBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 is the number of observable local fields, and local field 0 is the only one
        // onFieldChange handles. The null is passed for one view slot, so that superclass field is
        // null in this binding.
        super(bindingComponent, root, 1
                , (android.widget.ImageView) bindings[5]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.ImageView) bindings[3]
                , (com.telvitor.customElements.FontTextView) bindings[2]
                , null
                , (com.telvitor.customElements.FontTextView) bindings[1]
        );
        // mapBindings used these tags to place each view in the array; they are reset to null once
        // the views are held in fields.
        this.albumCover1.setTag(null);
        this.albumCover2.setTag(null);
        this.albumCover3.setTag(null);
        this.description.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        // Stores this binding on the root view so that looking up the binding from the root finds
        // this instance.
        setRootTag(root);
        // Marks all state stale so the first pass renders from the current variable values even if
        // no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because 0x80 alone already matches every mask tested in
            // executeBindings.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true while any change bit is unread; executeBindings zeroes the word, so this
            // turns false after a pass unless a setter ran in the meantime.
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
        // An id not listed here returns false, so the caller can tell this binding has no such
        // variable. The boolean casts unbox, so passing null for id 16 or 11 throws a
        // NullPointerException.
        if (16 == variableId) {
            setActiveItem((boolean) variable);
        } else if (2 == variableId) {
            setItem((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else if (7 == variableId) {
            setAlbum2((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else if (4 == variableId) {
            setAlbum3((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else if (6 == variableId) {
            setAlbum1((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else if (11 == variableId) {
            setEnabled((boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setActiveItem(boolean ActiveItem) {
        // The field is written before the bit is set, so a pass that sees bit 0x2 also sees the
        // new value. Notifying BR id 16 lets observers of this binding react.
        this.mActiveItem = ActiveItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    public void setItem(com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Item) {
        // Uses the same steps as setActiveItem with bit 0x4 and BR id 2; the setters below use
        // 0x8, 0x10, 0x20 and 0x40 in the same way.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setAlbum2(com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Album2) {
        this.mAlbum2 = Album2;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setAlbum3(com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Album3) {
        this.mAlbum3 = Album3;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setAlbum1(com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Album1) {
        this.mAlbum1 = Album1;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setEnabled(boolean Enabled) {
        this.mEnabled = Enabled;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the only observed field; any other id reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeHolder((com.telvitor.dashlinq.databinding.CategoryRowItemBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeHolder(com.telvitor.dashlinq.databinding.CategoryRowItemBinding Holder, int fieldId) {
        // Only the whole-object notification, field id 0, sets bit 0x1 and returns true, which
        // lets the base class schedule a rebind. Notifications for any specific property are
        // ignored.
        switch (fieldId) {
            // BR._all
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and zeroing under the lock means a setter that runs during this pass sets a
            // fresh bit and causes another pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each variable is read into a local once, so every view in this pass is bound from the
        // same values.
        boolean activeItem = mActiveItem;
        IBaseCategoryDataModel item = mItem;
        IUICategoryItem album2 = mAlbum2;
        IUICategoryItem album3 = mAlbum3;
        IUICategoryItem album1 = mAlbum1;
        boolean enabled = mEnabled;
        int activeItemTitleColor = 0;
        String transitionNameTitle = null;
        String titleTitle = null;
        String transitionSubtitle = null;
        String subtitle = null;
        int subtitleVisibility = 0;
        int album2Visibility = 0;
        int album3Visibility = 0;
        int album1Visibility = 0;

        // The title color depends on activeItem (0x2). For example, setActiveItem(true) leaves 0x2
        // set, the mask 0x82 matches and the color comes from itemActiveTextColor; false selects
        // the platform white.
        if ((dirtyFlags & 0x82L) != 0) {
            if ((dirtyFlags & 0x82L) != 0) {
                if (activeItem) {
                    // Bits above 0x80 are set only on the local copy to note which branch was
                    // taken and never reach mDirtyFlags.
                    dirtyFlags |= 0x8000L;
                } else {
                    dirtyFlags |= 0x4000L;
                }
            }
            activeItemTitleColor = getColorFromResource(this.title,
                    activeItem ? R.color.itemActiveTextColor : android.R.color.white);
        }
        // When item is null all four strings stay null, so the title and description are cleared
        // and the description is hidden.
        if ((dirtyFlags & 0x84L) != 0) {
            if (item != null) {
                transitionNameTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
                titleTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                transitionSubtitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                subtitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
            }
            // Only a null description hides the view with GONE, so it takes no space; a non-null
            // value keeps it VISIBLE.
            boolean hasSubtitle = subtitle != null;
            if ((dirtyFlags & 0x84L) != 0) {
                dirtyFlags |= hasSubtitle ? 0x800L : 0x400L;
            }
            subtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
        }
        // Each album slot is hidden with GONE when its variable is null. For example,
        // setAlbum2(null) sets 0x8, the mask 0x88 matches and albumCover2 becomes GONE while the
        // other covers keep their state.
        if ((dirtyFlags & 0x88L) != 0) {
            if ((dirtyFlags & 0x88L) != 0) {
                dirtyFlags |= album2 != null ? 0x2000L : 0x1000L;
            }
            album2Visibility = album2 != null ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x90L) != 0) {
            if ((dirtyFlags & 0x90L) != 0) {
                dirtyFlags |= album3 != null ? 0x200L : 0x100L;
            }
            album3Visibility = album3 != null ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            if ((dirtyFlags & 0xa0L) != 0) {
                dirtyFlags |= album1 != null ? 0x20000L : 0x10000L;
            }
            album1Visibility = album1 != null ? View.VISIBLE : View.GONE;
        }

        // Each cover uses the same mask that computed its visibility, so an image is reloaded only
        // when its own album or everything changed. loadImage is still called when the album is
        // null.
        if ((dirtyFlags & 0xa0L) != 0) {
            DataBindingAdapters.loadImage(this.albumCover1, album1);
            this.albumCover1.setVisibility(album1Visibility);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            DataBindingAdapters.loadImage(this.albumCover2, album2);
            this.albumCover2.setVisibility(album2Visibility);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            DataBindingAdapters.loadImage(this.albumCover3, album3);
            this.albumCover3.setVisibility(album3Visibility);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            TextViewBindingAdapter.setText(this.description, subtitle);
            this.description.setVisibility(subtitleVisibility);
            TextViewBindingAdapter.setText(this.title, titleTitle);
            // api target 21
            if (getBuildSdkInt() >= 21) {
                this.description.setTransitionName(transitionSubtitle);
                this.title.setTransitionName(transitionNameTitle);
            }
        }
        // The enabled state is applied to the root layout, not to the child views.
        if ((dirtyFlags & 0xc0L) != 0) {
            this.mboundView0.setEnabled(enabled);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            this.title.setTextColor(activeItemTitleColor);
        }
    }
}
