/*
 * Gives typed access to a search section header's single text view and its bindable title string.
 * setTitle is abstract so an implementation can record the change and schedule a rebind, and
 * getTitle returns the stored field directly. The inflate and bind overloads resolve the
 * fragment_search_item_header_view layout and use the default binding component unless one is
 * passed in.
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

public abstract class FragmentSearchItemHeaderViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView header;

  /**
   * Holds the last value given to setTitle. Views show it only after a binding pass.
   */
  @Bindable
  protected String mTitle;

  /**
   * Receives the header text view already resolved from the inflated layout.
   */
  protected FragmentSearchItemHeaderViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView header) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @NonNull
  public static FragmentSearchItemHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and does not attach the header.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentSearchItemHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplying root lets the header's layout params be generated for that container.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSearchItemHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_search_item_header_view and returns the binding for its root.
    return ViewDataBinding.<FragmentSearchItemHeaderViewBinding>inflateInternal(inflater, R.layout.fragment_search_item_header_view, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentSearchItemHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSearchItemHeaderViewBinding>inflateInternal(inflater, R.layout.fragment_search_item_header_view, null, false, component);
  }

  /**
   * Wraps a header view already inflated from this layout instead of inflating a new one.
   */
  public static FragmentSearchItemHeaderViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSearchItemHeaderViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentSearchItemHeaderViewBinding)bind(component, view, R.layout.fragment_search_item_header_view);
  }
}
