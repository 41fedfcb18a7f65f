/*
 * Implements the browse category item binding by recording changed inputs in a bit mask and
 * writing only the affected views on each executeBindings pass. Each setter stores its value, ORs
 * its bit into mDirtyFlags under the object lock, notifies observers and asks for a rebind.
 * executeBindings then snapshots and clears the mask, reads the title, description and icon from
 * the item, and picks text colors from the enabled and illuminated state. A disabled item gets the
 * disabled color for both title and description, whatever its illumination.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.db.IMediaDB;

public class BrowseCategoryItemLayoutBindingImpl extends BrowseCategoryItemLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // icon_container has no binding expression, so it is found by id and placed in slot 4 of the
    // mapped array; the bound views fill slots 0 to 3.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.icon_container, 4);
  }

  public BrowseCategoryItemLayoutBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the inflated root and fills an array of five views, which the private
    // constructor casts into the base fields.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private BrowseCategoryItemLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
      , (com.telvitor.customElements.FontTextView) bindings[3]
      , (com.telvitor.customElements.FontTextView) bindings[2]
      , (android.widget.ImageView) bindings[1]
      , (android.widget.FrameLayout) bindings[4]
      );
    // Clears the tags that mapBindings used to find the bound views, now that each view is held in
    // a field.
    this.background.setTag(null);
    this.categoryDescription.setTag(null);
    this.categoryTitle.setTag(null);
    this.icon.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x8 is the all flag. It lies inside every mask executeBindings tests (0x9, 0xe and 0xc),
        // so the next pass rewrites every view.
        mDirtyFlags = 0x8L;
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

  /**
   * Dispatches a value by its binding id to the matching typed setter and returns false for any
   * other id; a value of the wrong type throws ClassCastException.
   */
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (2 == variableId) {
      setItem((IUICategory) variable);
    }
    else if (12 == variableId) {
      setIlluminatedCategoryTitleText((Boolean) variable);
    }
    else if (11 == variableId) {
      setEnabled((Boolean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setItem(@Nullable IUICategory Item) {
    this.mItem = Item;
    synchronized(this) {
      // Bit 0x1 only matches mask 0x9, so changing just the item rewrites the title, description
      // and icon but recomputes no colors.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }
  public void setIlluminatedCategoryTitleText(@Nullable Boolean IlluminatedCategoryTitleText) {
    this.mIlluminatedCategoryTitleText = IlluminatedCategoryTitleText;
    synchronized(this) {
      // Bit 0x2 falls in mask 0xe, so changing illumination also reruns the enabled branch and the
      // title color.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(12);
    super.requestRebind();
  }
  public void setEnabled(@Nullable Boolean Enabled) {
    this.mEnabled = Enabled;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(11);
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
      // Snapshots and resets the mask under the lock, so a setter running during this pass sets
      // fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String itemPropertyCategoryItemPropertyTitle = null;
    boolean enabledBackgroundGet = false;
    java.lang.String itemPropertyCategoryItemPropertyDescription = null;
    int enabledDescriptionCategoryDescriptionAndroidColorItemDescriptionTextColor1TextDisabledColor = 0;
    int categoryTitleTextColor = 0;
    IUICategory item = mItem;
    java.lang.Boolean illuminatedCategoryTitleText = mIlluminatedCategoryTitleText;
    int iconResInt0 = 0;
    java.lang.Boolean enabled = mEnabled;

    if ((dirtyFlags & 0x9L) != 0) {
        // A null item leaves the title and description null and the icon resource 0.
        if (item != null) {
            // read item title, description and icon
            itemPropertyCategoryItemPropertyTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
            itemPropertyCategoryItemPropertyDescription = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
            iconResInt0 = item.getIconRes();
        }
    }
    if ((dirtyFlags & 0xeL) != 0) {
            // read enabled
            enabledBackgroundGet = safeUnbox(enabled);
        if((dirtyFlags & 0xeL) != 0) {
            if(enabledBackgroundGet) {
                    // Bits 0x20 and 0x10 record which title-color branch applies; only 0x20 lets
                    // the illumination check below run.
                    dirtyFlags |= 0x20L;
            }
            else {
                    dirtyFlags |= 0x10L;
            }
        }
        if((dirtyFlags & 0xcL) != 0) {
            if(enabledBackgroundGet) {
                    dirtyFlags |= 0x200L;
            }
            else {
                    dirtyFlags |= 0x100L;
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {
            // read enabled ? @color/itemDescriptionTextColor1 : @color/textDisabled
            enabledDescriptionCategoryDescriptionAndroidColorItemDescriptionTextColor1TextDisabledColor = enabledBackgroundGet ? getColorFromResource(categoryDescription, R.color.itemDescriptionTextColor1) : getColorFromResource(categoryDescription, R.color.textDisabled);
        }
    }
    // Example: enabled true and illuminated true set 0x20 and then 0x80, giving
    // itemActiveTextColor. Enabled true with illuminated null unboxes to false and gives white.
    if ((dirtyFlags & 0x20L) != 0) {
        // read illuminatedCategoryTitleText ? @color/itemActiveTextColor : @android:color/white
        boolean illuminatedCategoryTitleTextGet = safeUnbox(illuminatedCategoryTitleText);
        if (illuminatedCategoryTitleTextGet) {
                dirtyFlags |= 0x80L;
        }
        else {
                dirtyFlags |= 0x40L;
        }
        categoryTitleTextColor = illuminatedCategoryTitleTextGet ? getColorFromResource(categoryTitle, R.color.itemActiveTextColor) : getColorFromResource(categoryTitle, android.R.color.white);
    }
    if ((dirtyFlags & 0xeL) != 0) {
        // a disabled item always gets @color/textDisabled for its title
        if (!enabledBackgroundGet) {
            categoryTitleTextColor = getColorFromResource(categoryTitle, R.color.textDisabled);
        }
    }
    else {
        // This value is never applied, because the title color is set only under mask 0xe below.
        categoryTitleTextColor = 0;
    }
    if ((dirtyFlags & 0xcL) != 0) {
        this.background.setEnabled(enabledBackgroundGet);
        this.categoryDescription.setTextColor(enabledDescriptionCategoryDescriptionAndroidColorItemDescriptionTextColor1TextDisabledColor);
    }
    if ((dirtyFlags & 0x9L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryDescription, itemPropertyCategoryItemPropertyDescription);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryTitle, itemPropertyCategoryItemPropertyTitle);
        // An icon resource of 0 from a null item is passed to the image adapter unchanged.
        com.telvitor.dashlinq.utils.DataBindingAdapters.setImageResource(this.icon, iconResInt0);
    }
    if ((dirtyFlags & 0xeL) != 0) {
        this.categoryTitle.setTextColor(categoryTitleTextColor);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): item
      flag 1 (0x2L): illuminatedCategoryTitleText
      flag 2 (0x4L): enabled
      flag 3 (0x8L): all
      flag 4 (0x10L): enabled is false (title color)
      flag 5 (0x20L): enabled is true (title color)
      flag 6 (0x40L): illuminatedCategoryTitleText is false
      flag 7 (0x80L): illuminatedCategoryTitleText is true
      flag 8 (0x100L): enabled is false (description color)
      flag 9 (0x200L): enabled is true (description color)
    flag mapping end*/
}
