/*
 * Implements the category artist item binding as a thin layer over the included category row
 * binding. The setters for active state, enabled and item each store the value, set a dirty bit
 * and request a rebind. executeBindings forwards each changed value into holder, mirrors enabled
 * onto the root frame, and then runs holder's pending bindings. Invalidation, pending-binding
 * checks and the lifecycle owner are all passed down to holder, so the two bindings stay in step.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;

public class CategoryArtistItemBindingImpl extends CategoryArtistItemBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = new ViewDataBinding.IncludedLayouts(2);
    // Registers the category_row_item include inside the view at index 0, to be stored at index 1
    // of the mapped bindings array.
    sIncludes.setIncludes(0, new String[]{"category_row_item"}
        , new int[] {1}
        , new int[]{R.layout.category_row_item});
    sViewsWithIds = null;
  }
  @NonNull
  private final FrameLayout mboundView0;

  public CategoryArtistItemBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Two slots: the root frame at 0 and the included holder binding at 1.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private CategoryArtistItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Passes 1 as the local field count; holder is observed as local field 0, which onFieldChange
    // handles.
    super(bindingComponent, root, 1
      , null
      , null
      , null
      , null
      , (com.telvitor.dashlinq.databinding.CategoryRowItemBinding) bindings[1]
      , null
      );
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x80 is the all flag and lies in every forwarding mask (0x82, 0xc0 and 0x84).
        mDirtyFlags = 0x80L;
    }
    // holder is invalidated as well, since its own dirty flags decide what it redraws when
    // executeBindingsOn runs.
    holder.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in holder counts as pending here, because this binding's executeBindings also
    // runs holder's.
    if (holder.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (16 == variableId) {
      setActiveItem((Boolean) variable);
    }
    else if (2 == variableId) {
      setItem((IUICategoryItem) variable);
    }
    else if (7 == variableId) {
      setAlbum2((IUICategoryItem) variable);
    }
    else if (6 == variableId) {
      setAlbum1((IUICategoryItem) variable);
    }
    else if (4 == variableId) {
      setAlbum3((IUICategoryItem) variable);
    }
    else if (11 == variableId) {
      setEnabled((Boolean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setActiveItem(boolean ActiveItem) {
    this.mActiveItem = ActiveItem;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(16);
    super.requestRebind();
  }
  @Override
  public void setAlbum1(@Nullable IUICategoryItem Album1) {
    this.mAlbum1 = Album1;
  }
  @Override
  public void setAlbum2(@Nullable IUICategoryItem Album2) {
    this.mAlbum2 = Album2;
  }
  @Override
  public void setAlbum3(@Nullable IUICategoryItem Album3) {
    this.mAlbum3 = Album3;
  }
  @Override
  public void setEnabled(boolean Enabled) {
    this.mEnabled = Enabled;
    synchronized(this) {
      mDirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(11);
    super.requestRebind();
  }
  @Override
  public void setItem(@Nullable IUICategoryItem Item) {
    this.mItem = Item;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // Passes the same owner to holder so both bindings observe under one lifecycle.
    holder.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeHolder((com.telvitor.dashlinq.databinding.CategoryRowItemBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeHolder(com.telvitor.dashlinq.databinding.CategoryRowItemBinding Holder, int fieldId) {
    // Only field id 0 counts as a change here. It sets bit 0x1, which none of the masks in
    // executeBindings test.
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
      // Clears the mask under the lock so that setter calls made during this pass mark the next
      // one.
      mDirtyFlags = 0;
    }
    boolean activeItem = mActiveItem;
    com.telvitor.dashlinq.ui.browse.model.IUICategoryItem item = mItem;
    boolean enabled = mEnabled;
    if ((dirtyFlags & 0x82L) != 0) {
        this.holder.setActiveItem(activeItem);
    }
    // Example: setEnabled(false) sets 0x40, which matches 0xc0, so holder and the root frame are
    // both disabled while the active state and item are left alone.
    if ((dirtyFlags & 0xc0L) != 0) {
        this.holder.setEnabled(enabled);
        this.mboundView0.setEnabled(enabled);
    }
    if ((dirtyFlags & 0x84L) != 0) {
        this.holder.setItem(item);
    }
    // Runs holder's pending bindings now, so its views update in this same pass.
    executeBindingsOn(holder);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): holder
      flag 1 (0x2L): activeItem
      flag 2 (0x4L): item
      flag 6 (0x40L): enabled
      flag 7 (0x80L): all
    flag mapping end*/
}
