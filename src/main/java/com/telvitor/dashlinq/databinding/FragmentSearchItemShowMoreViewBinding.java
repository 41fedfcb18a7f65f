/*
 * Declares the typed binding for the show-more footer layout. It holds the root LinearLayout and
 * two bindable variables, a category type and a search category presenter, whose setters a
 * subclass supplies. The non-deprecated static overloads only add
 * DataBindingUtil.getDefaultComponent() and forward. Every creation path therefore ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.fragment_search_item_show_more_view, and the result is cast to this type.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.presenter.ISearchCategoryPresenter;
import com.telvitor.db.IMediaDB;

public abstract class FragmentSearchItemShowMoreViewBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout footer;

  /**
   * Holds whatever the subclass setter stored. getCategoryType returns it as is, which is null
   * until it is set.
   */
  @Bindable
  protected IMediaDB.CATEGORY_TYPE mCategoryType;

  @Bindable
  protected ISearchCategoryPresenter mPresenter;

  /**
   * _localFieldCount goes to ViewDataBinding, which sizes its table of observed fields from it.
   */
  protected FragmentSearchItemShowMoreViewBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout footer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.footer = footer;
  }

  public abstract void setCategoryType(@Nullable IMediaDB.CATEGORY_TYPE categoryType);

  @Nullable
  public IMediaDB.CATEGORY_TYPE getCategoryType() {
    return mCategoryType;
  }

  public abstract void setPresenter(@Nullable ISearchCategoryPresenter presenter);

  @Nullable
  public ISearchCategoryPresenter getPresenter() {
    return mPresenter;
  }

  /**
   * These overloads pass DataBindingUtil.getDefaultComponent() as the component to the deprecated overloads below.
   */
  @NonNull
  public static FragmentSearchItemShowMoreViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentSearchItemShowMoreViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSearchItemShowMoreViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, the parent only supplies layout params. With
    // attachToRoot true, the footer is also added to that parent.
    return (FragmentSearchItemShowMoreViewBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_search_item_show_more_view, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentSearchItemShowMoreViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // There is no parent and attachToRoot is false, so the footer comes back detached and its root
    // layout_ attributes are not applied until it is added to a parent.
    return (FragmentSearchItemShowMoreViewBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_search_item_show_more_view, null, false, component);
  }

  public static FragmentSearchItemShowMoreViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSearchItemShowMoreViewBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The binding that ViewDataBinding.bind returns for this layout id is cast to this type.
    return (FragmentSearchItemShowMoreViewBinding)ViewDataBinding.bind(component, view, R.layout.fragment_search_item_show_more_view);
  }
}
