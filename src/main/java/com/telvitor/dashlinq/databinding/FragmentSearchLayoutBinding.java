/*
 * Declares the typed binding for the search screen layout. Its ConstraintLayout root holds a
 * search view, a results RecyclerView with a scroller and a letter strip, an empty-state text, a
 * progress bar, a voice-search label placed between two guidelines, and an included tool-bar
 * category layout. It exposes two bindable variables, a category item and a category-list click
 * listener, whose setters are left to the subclass. All the static inflate and bind overloads end
 * in ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.fragment_search_layout,
 * and the result is cast to this type.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.customElements.FastScrollLetterView;
import com.telvitor.dashlinq.ui.customElements.SearchView;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;

public abstract class FragmentSearchLayoutBinding extends ViewDataBinding {
  @NonNull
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
  public final ConstraintLayout rootViewLayout;

  @NonNull
  public final FontTextView searchByVoiceText;

  @NonNull
  public final SearchView searchView;

  /**
   * A guideline draws nothing. It is a position in the ConstraintLayout that other views are
   * constrained to.
   */
  @NonNull
  public final Guideline voiceSearchViewEnd;

  @NonNull
  public final Guideline voiceSearchViewStart;

  /**
   * Holds the listener the subclass setter stored. getClickListener returns it, which is null
   * until it is set.
   */
  @Bindable
  protected IShowCategoryList mClickListener;

  @Bindable
  protected IUICategory mItem;

  /**
   * The views arrive already cast from the subclass's bindings array, in parameter order rather
   * than slot order.
   */
  protected FragmentSearchLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ToolBarCategoryLayoutBinding categoryInfoLayout, TextView emptyText,
      FastScrollLetterView fastScrollLetterView, RecyclerViewScroller fastScroller,
      ProgressBar progressView, RecyclerView recyclerView, ConstraintLayout rootViewLayout,
      FontTextView searchByVoiceText, SearchView searchView, Guideline voiceSearchViewEnd,
      Guideline voiceSearchViewStart) {
    super(_bindingComponent, _root, _localFieldCount);
    this.categoryInfoLayout = categoryInfoLayout;
    // Marks this binding as the container of the included one, so rebind requests from the child
    // go through this binding.
    setContainedBinding(this.categoryInfoLayout);
    this.emptyText = emptyText;
    this.fastScrollLetterView = fastScrollLetterView;
    this.fastScroller = fastScroller;
    this.progressView = progressView;
    this.recyclerView = recyclerView;
    this.rootViewLayout = rootViewLayout;
    this.searchByVoiceText = searchByVoiceText;
    this.searchView = searchView;
    this.voiceSearchViewEnd = voiceSearchViewEnd;
    this.voiceSearchViewStart = voiceSearchViewStart;
  }

  /**
   * The subclass records a dirty bit and requests a rebind, so the included layout receives the
   * listener on the next pass.
   */
  public abstract void setClickListener(@Nullable IShowCategoryList clickListener);

  @Nullable
  public IShowCategoryList getClickListener() {
    return mClickListener;
  }

  /**
   * The implementation here only declares the setter. The subclass pushes the item into the
   * included tool-bar binding.
   */
  public abstract void setItem(@Nullable IUICategory item);

  @Nullable
  public IUICategory getItem() {
    return mItem;
  }

  /**
   * These overloads pass DataBindingUtil.getDefaultComponent() as the component to the deprecated overloads.
   */
  @NonNull
  public static FragmentSearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentSearchLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, the parent only supplies layout params. With
    // attachToRoot true, the view is added to it as well.
    return (FragmentSearchLayoutBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_search_layout, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentSearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // There is no parent and attachToRoot is false, so the inflated layout comes back detached.
    return (FragmentSearchLayoutBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_search_layout, null, false, component);
  }

  public static FragmentSearchLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSearchLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The binding that ViewDataBinding.bind returns for R.layout.fragment_search_layout is cast to
    // this type.
    return (FragmentSearchLayoutBinding)ViewDataBinding.bind(component, view, R.layout.fragment_search_layout);
  }
}
