/*
 * Declares the typed binding for the launcher widget fragment layout. It holds four FrameLayout
 * containers, four ImageView icons and a bindable presenter whose type is WidgetFragment. The
 * presenter setter is abstract, so a subclass decides how setting it affects the views. Every
 * static inflate and bind overload ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind
 * with R.layout.launcher_widget_fragment_layout and casts the result to this type. The
 * non-deprecated overloads first add DataBindingUtil.getDefaultComponent().
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.fragment.WidgetFragment;

public abstract class LauncherWidgetFragmentLayoutBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout item0;

  @NonNull
  public final FrameLayout item1;

  @NonNull
  public final FrameLayout item2;

  @NonNull
  public final FrameLayout item3;

  @NonNull
  public final ImageView widget1Icon;

  @NonNull
  public final ImageView widget2Icon;

  @NonNull
  public final ImageView widget3Icon;

  @NonNull
  public final ImageView widget4Icon;

  /**
   * Holds the WidgetFragment instance that the subclass setter stored. getPresenter returns it,
   * which is null until it is set.
   */
  @Bindable
  protected WidgetFragment mPresenter;

  protected LauncherWidgetFragmentLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout item0, FrameLayout item1, FrameLayout item2,
      FrameLayout item3, ImageView widget1Icon, ImageView widget2Icon, ImageView widget3Icon,
      ImageView widget4Icon) {
    // _localFieldCount goes to ViewDataBinding, which sizes its table of observed fields from it.
    // The view fields are assigned after that constructor returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.item0 = item0;
    this.item1 = item1;
    this.item2 = item2;
    this.item3 = item3;
    this.widget1Icon = widget1Icon;
    this.widget2Icon = widget2Icon;
    this.widget3Icon = widget3Icon;
    this.widget4Icon = widget4Icon;
  }

  /**
   * The subclass implements the setter, so how a new presenter reaches the views is decided there.
   */
  public abstract void setPresenter(@Nullable WidgetFragment presenter);

  @Nullable
  public WidgetFragment getPresenter() {
    return mPresenter;
  }

  /**
   * These overloads pass DataBindingUtil.getDefaultComponent() as the component to the deprecated overloads.
   */
  @NonNull
  public static LauncherWidgetFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LauncherWidgetFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LauncherWidgetFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, the parent only supplies layout params. With
    // attachToRoot true, the view is also added to it.
    return (LauncherWidgetFragmentLayoutBinding)ViewDataBinding.inflateInternal(inflater, R.layout.launcher_widget_fragment_layout, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static LauncherWidgetFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // There is no parent and attachToRoot is false, so the inflated layout comes back detached and
    // its root layout_ attributes wait for a parent.
    return (LauncherWidgetFragmentLayoutBinding)ViewDataBinding.inflateInternal(inflater, R.layout.launcher_widget_fragment_layout, null, false, component);
  }

  public static LauncherWidgetFragmentLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LauncherWidgetFragmentLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The binding that ViewDataBinding.bind returns for the launcher widget layout id is cast to
    // this type.
    return (LauncherWidgetFragmentLayoutBinding)ViewDataBinding.bind(component, view, R.layout.launcher_widget_fragment_layout);
  }
}
