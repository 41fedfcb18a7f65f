/*
 * Declares the typed binding for the browse category item layout. It holds the layout's
 * background, title, description, icon and icon container views as final fields, plus three
 * bindable values: enabled, illuminated title and the category item. The subclass turns these
 * values into view state. The static inflate methods build the layout through
 * ViewDataBinding.inflateInternal, and bind attaches to a view that already exists. Both paths end
 * in the concrete subclass, whose setters store a value and schedule a rebind, while the getters
 * here only read the stored field.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;

public abstract class BrowseCategoryItemLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout background;

  @NonNull
  public final FontTextView categoryDescription;

  @NonNull
  public final FontTextView categoryTitle;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconContainer;

  /**
   * Boxed, so it can be null. The subclass unboxes it with safeUnbox, so null counts as false and
   * the item renders as disabled.
   */
  @Bindable
  protected Boolean mEnabled;

  @Bindable
  protected Boolean mIlluminatedCategoryTitleText;

  @Bindable
  protected IUICategory mItem;

  /**
   * Receives views the subclass has already located in the inflated hierarchy; _localFieldCount is
   * the number of observed fields the base class tracks, which the subclass passes as zero.
   */
  protected BrowseCategoryItemLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout background, FontTextView categoryDescription,
      FontTextView categoryTitle, ImageView icon, FrameLayout iconContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.categoryDescription = categoryDescription;
    this.categoryTitle = categoryTitle;
    this.icon = icon;
    this.iconContainer = iconContainer;
  }

  public abstract void setEnabled(@Nullable Boolean enabled);

  @Nullable
  public Boolean getEnabled() {
    return mEnabled;
  }

  public abstract void setIlluminatedCategoryTitleText(@Nullable Boolean hightlightedCategoryTitleText);

  @Nullable
  public Boolean getIlluminatedCategoryTitleText() {
    return mIlluminatedCategoryTitleText;
  }

  public abstract void setItem(@Nullable IUICategory item);

  @Nullable
  public IUICategory getItem() {
    return mItem;
  }

  @NonNull
  public static BrowseCategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BrowseCategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.browse_category_item_layout under root and attaches it only when
    // attachToRoot is true; root may be null.
    return ViewDataBinding.<BrowseCategoryItemLayoutBinding>inflateInternal(inflater, R.layout.browse_category_item_layout, root, attachToRoot, component);
  }

  @NonNull
  public static BrowseCategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BrowseCategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root view is inflated detached and gets no layout params from a
    // parent.
    return ViewDataBinding.<BrowseCategoryItemLayoutBinding>inflateInternal(inflater, R.layout.browse_category_item_layout, null, false, component);
  }

  public static BrowseCategoryItemLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BrowseCategoryItemLayoutBinding bind(@NonNull View view, @Nullable Object component
      ) {
    // The cast holds only for views inflated from browse_category_item_layout.
    return (BrowseCategoryItemLayoutBinding)bind(component, view, R.layout.browse_category_item_layout);
  }
}
