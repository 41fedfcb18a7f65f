/*
 * Gives typed access to an autocomplete list row's icon and text views and to two bindable
 * variables: the category item shown in the row and the string to highlight in its title. The
 * concrete binding implements the setters, records each change and schedules a rebind, while the
 * getters return the stored fields directly. The inflate and bind overloads resolve the
 * fragment_search_auto_complete_list_item layout and fall back to the default binding component
 * when none is passed.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;

public abstract class FragmentSearchAutoCompleteListItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final FontTextView text;

  /**
   * Passed together with the item's title to FontTextViewHelper.setIlluminatedText. It may be
   * null.
   */
  @Bindable
  protected String mIlluminatedText;

  /**
   * Provides both the title property for the text and the root category that loadImage uses for
   * the icon.
   */
  @Bindable
  protected IUICategoryItem mItem;

  /**
   * Receives the icon and text views already resolved from the inflated row.
   */
  protected FragmentSearchAutoCompleteListItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView icon, FontTextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.text = text;
  }

  /**
   * Abstract so the implementation can mark its dirty bit. The text updates only on the next
   * binding pass.
   */
  public abstract void setIlluminatedText(@Nullable String illuminatedText);

  @Nullable
  public String getIlluminatedText() {
    return mIlluminatedText;
  }

  public abstract void setItem(@Nullable IUICategoryItem item);

  @Nullable
  public IUICategoryItem getItem() {
    return mItem;
  }

  @NonNull
  public static FragmentSearchAutoCompleteListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and does not attach the row.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentSearchAutoCompleteListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Pass the list's container as root so the row's layout params are generated against it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSearchAutoCompleteListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_search_auto_complete_list_item and returns the binding for its root.
    return ViewDataBinding.<FragmentSearchAutoCompleteListItemBinding>inflateInternal(inflater, R.layout.fragment_search_auto_complete_list_item, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentSearchAutoCompleteListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSearchAutoCompleteListItemBinding>inflateInternal(inflater, R.layout.fragment_search_auto_complete_list_item, null, false, component);
  }

  /**
   * Wraps an already inflated row view instead of inflating a new one.
   */
  public static FragmentSearchAutoCompleteListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSearchAutoCompleteListItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentSearchAutoCompleteListItemBinding)bind(component, view, R.layout.fragment_search_auto_complete_list_item);
  }
}
