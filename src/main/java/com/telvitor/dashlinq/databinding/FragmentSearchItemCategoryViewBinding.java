/*
 * Gives typed access to a search category row's title and description text views and to the two
 * strings bound to them. The concrete binding implements the abstract setters, marks what changed
 * and schedules a rebind, while the getters return the stored fields. Every inflate and bind
 * overload resolves the fragment_search_item_category_view layout, using the default binding
 * component unless one is supplied.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.R;

public abstract class FragmentSearchItemCategoryViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView description;

  @NonNull
  public final TextView title;

  /**
   * Shown in the description view. A null value is passed straight to the text adapter.
   */
  @Bindable
  protected String mDescription;

  /**
   * Shown in the title view. It is independent of the description, so either can change alone.
   */
  @Bindable
  protected String mTitle;

  /**
   * Views arrive in description-then-title order, which matches this parameter list and not the
   * order of the field declarations.
   */
  protected FragmentSearchItemCategoryViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView description, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.title = title;
  }

  /**
   * Abstract so the implementation can flag the change. The view updates on the next binding pass.
   */
  public abstract void setDescription(@Nullable String description);

  @Nullable
  public String getDescription() {
    return mDescription;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @NonNull
  public static FragmentSearchItemCategoryViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentSearchItemCategoryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplying root lets the row's layout params come from the container.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSearchItemCategoryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_search_item_category_view and returns the binding for its root.
    return ViewDataBinding.<FragmentSearchItemCategoryViewBinding>inflateInternal(inflater, R.layout.fragment_search_item_category_view, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentSearchItemCategoryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSearchItemCategoryViewBinding>inflateInternal(inflater, R.layout.fragment_search_item_category_view, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout.
   */
  public static FragmentSearchItemCategoryViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSearchItemCategoryViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentSearchItemCategoryViewBinding)bind(component, view, R.layout.fragment_search_item_category_view);
  }
}
