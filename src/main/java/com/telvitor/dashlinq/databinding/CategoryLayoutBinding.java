/*
 * Abstract base for the category_layout binding that holds the mapped views, the nested toolbar
 * binding and the presenter, item and click-listener variables. The static inflate and bind
 * overloads go through ViewDataBinding with R.layout.category_layout, and the concrete binding
 * returned implements the setters that fill the protected fields read by the getters.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.presenter.ICategoryPresenter;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;

public abstract class CategoryLayoutBinding extends ViewDataBinding {
  protected CategoryLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ToolBarCategoryLayoutBinding categoryInfoLayout, TextView emptyText,
      FastScrollLetterView fastScrollLetterView, RecyclerViewScroller fastScroller,
      ProgressBar progressView, RecyclerView recyclerView, ConstraintLayout rootContainerView) {
    // _localFieldCount tells ViewDataBinding how many observed fields the subclass tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.categoryInfoLayout = categoryInfoLayout;
    // Registers the included toolbar binding as contained in this one.
    setContainedBinding(this.categoryInfoLayout);
    this.emptyText = emptyText;
    this.fastScrollLetterView = fastScrollLetterView;
    this.fastScroller = fastScroller;
    this.progressView = progressView;
    this.recyclerView = recyclerView;
    this.rootContainerView = rootContainerView;
  }

  /**
   * Implementations store the argument in the matching protected field, which is what the getters
   * below return.
   */
  public abstract void setPresenter(@Nullable ICategoryPresenter presenter);

  public abstract void setItem(@Nullable IUICategory item);

  public abstract void setClickListener(@Nullable IShowCategoryList clickListener);

  @Nullable
  public ICategoryPresenter getPresenter() {
    return mPresenter;
  }

  @Nullable
  public IUICategory getItem() {
    return mItem;
  }

  @Nullable
  public IShowCategoryList getClickListener() {
    return mClickListener;
  }

  public static CategoryLayoutBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // The overloads without a component pass DataBindingUtil.getDefaultComponent() to the
    // component-taking overloads.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryLayoutBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    // Inflates category_layout into root, attaching it only when attachToRoot is true, and returns
    // the binding created for that layout.
    return ViewDataBinding.<CategoryLayoutBinding>inflateInternal(inflater, R.layout.category_layout, root, attachToRoot, bindingComponent);
  }

  public static CategoryLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryLayoutBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    // With no parent, the root view is inflated without a parent's layout parameters and is not
    // attached anywhere.
    return ViewDataBinding.<CategoryLayoutBinding>inflateInternal(inflater, R.layout.category_layout, null, false, bindingComponent);
  }

  public static CategoryLayoutBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryLayoutBinding bind(View view, Object bindingComponent) {
    // The view must be the root of a category_layout, because the result is cast to this type.
    return (CategoryLayoutBinding)bind(bindingComponent, view, R.layout.category_layout);
  }

  /**
   * This is the included toolbar layout's binding; the implementation passes it the item as its
   * category, along with the click listener.
   */
  @Nullable
  public final ToolBarCategoryLayoutBinding categoryInfoLayout;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final FastScrollLetterView fastScrollLetterView;

  @NonNull
  public final RecyclerViewScroller fastScroller;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ConstraintLayout rootContainerView;

  /**
   * These three fields start null and hold whatever the last setter call stored.
   */
  @Nullable
  protected ICategoryPresenter mPresenter;

  @Nullable
  protected IUICategory mItem;

  @Nullable
  protected IShowCategoryList mClickListener;
}
