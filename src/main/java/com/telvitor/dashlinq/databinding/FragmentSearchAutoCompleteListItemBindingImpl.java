/*
 * Binds an autocomplete row to its item and highlight string through a three-bit dirty mask.
 * Setters store the value, OR a bit into mDirtyFlags under the lock and request a rebind.
 * executeBindings snapshots and clears the mask, reloads the icon only when the item changed or on
 * a full pass, and redraws the highlighted title whenever any bit is set. The constructor ends
 * with invalidateAll, so the first pass runs every section.
 */
package com.telvitor.dashlinq.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.IMediaDB;

public class FragmentSearchAutoCompleteListItemBindingImpl extends FragmentSearchAutoCompleteListItemBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // No views are mapped by ID. All three are found by tag: slot 0 is the root, 1 the icon, 2 the
    // text.
    sViewsWithIds = null;
  }

  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public FragmentSearchAutoCompleteListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 3 is the bindings array size, slots 0 to 2.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private FragmentSearchAutoCompleteListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[1]
        , (com.telvitor.customElements.FontTextView) bindings[2]
        );
    this.icon.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.text.setTag(null);
    setRootTag(root);
    // Replaces the all-ones initial mask with 0x4, which is nonzero against both 0x6 and 0x7, so
    // the first pass covers everything.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Ids 13 and 2 match the numbers passed to notifyPropertyChanged in the corresponding setters.
    // Any other id returns false.
    if (13 == variableId) {
      setIlluminatedText((java.lang.String) variable);
    }
    else if (2 == variableId) {
      setItem((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setIlluminatedText(@Nullable String IlluminatedText) {
    this.mIlluminatedText = IlluminatedText;
    synchronized(this) {
      // The bit is set under the lock so the snapshot-and-clear in executeBindings cannot drop it.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(13);
    super.requestRebind();
  }
  @Override
  public void setItem(@Nullable IUICategoryItem Item) {
    this.mItem = Item;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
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
    java.lang.String illuminatedText = mIlluminatedText;
    com.telvitor.dashlinq.ui.browse.model.IUICategoryItem item = mItem;
    java.lang.String itemProperty = null;
    com.telvitor.dashlinq.ui.browse.model.IUICategory itemRootCategory = null;

    // 0x7 means any change at all.
    if ((dirtyFlags & 0x7L) != 0) {



        // Example: after setIlluminatedText alone the mask is 0x1, and 0x1 & 0x6 = 0. The root
        // category is not read and the icon is left as it is.
        if ((dirtyFlags & 0x6L) != 0 && item != null) {
          // read item.rootCategory
          itemRootCategory = item.getRootCategory();
        }


        // The title is reread on any change, because the highlighted text depends on both the item
        // and the highlight string.
        if (item != null) {
          // read item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE)
          itemProperty = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
        }
    }
    if ((dirtyFlags & 0x6L) != 0) {

        // When the item is null, loadImage receives a null category.
        com.telvitor.dashlinq.utils.DataBindingAdapters.loadImage(this.icon, itemRootCategory);
    }
    if ((dirtyFlags & 0x7L) != 0) {

        // The highlight color is resolved from the resource through the text view on every pass
        // that reaches this point.
        com.telvitor.dashlinq.utils.FontTextViewHelper.setIlluminatedText(this.text,         itemProperty, illuminatedText, androidx.databinding.ViewDataBinding.getColorFromResource(text, R.color.category_item_illuminated_text_color));
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): illuminatedText
      flag 1 (0x2L): item
      flag 2 (0x4L): null
    flag mapping end*/
}
