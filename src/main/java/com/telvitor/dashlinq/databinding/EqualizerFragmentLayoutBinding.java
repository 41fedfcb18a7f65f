/*
 * Gives typed access to the equalizer screen's views: action button, equalizer view, preset arrow,
 * preset icon, preset title and spinner area. It also holds three bindable variables that drive
 * those views: the current preset, the presenter that receives clicks, and the action-button
 * state. Setters are abstract so the concrete binding can record each change and schedule a
 * rebind, while the getters only return the stored field. Every static inflate and bind entry
 * point resolves the equalizer_fragment_layout resource and uses the default binding component
 * when none is given.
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
import com.telvitor.dashlinq.ui.customElements.equalizer.EqPreset;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerView;

public abstract class EqualizerFragmentLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView buttonAction;

  @NonNull
  public final EqualizerView equalizerView;

  @NonNull
  public final ImageView presetArrowIcon;

  @NonNull
  public final ImageView presetIcon;

  @NonNull
  public final FontTextView presetTitle;

  /**
   * Plain View that serves as the click target for opening the preset spinner; the concrete
   * binding attaches the listener with source id 1.
   */
  @NonNull
  public final View spinnerView;

  /**
   * Supplies the icon resource and title shown for the preset; when null, the concrete binding
   * applies icon resource 0 and a null title.
   */
  @Bindable
  protected EqPreset mCurrentPreset;

  /**
   * Receives both click callbacks. While it is null, clicks on the spinner area and the action
   * button do nothing.
   */
  @Bindable
  protected EqualizerFragment mPresenter;

  /**
   * Only the INVISIBLE value hides the action button. Any other value, including null, leaves it
   * VISIBLE.
   */
  @Bindable
  protected STATE_ACTION_BUTTON mStateButton;

  /**
   * Views arrive already resolved from the inflated layout. _localFieldCount is the number of
   * observable fields the binding tracks, and the concrete subclass passes 0.
   */
  protected EqualizerFragmentLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView buttonAction, EqualizerView equalizerView, ImageView presetArrowIcon,
      ImageView presetIcon, FontTextView presetTitle, View spinnerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonAction = buttonAction;
    this.equalizerView = equalizerView;
    this.presetArrowIcon = presetArrowIcon;
    this.presetIcon = presetIcon;
    this.presetTitle = presetTitle;
    this.spinnerView = spinnerView;
  }

  /**
   * Abstract so the implementation can mark the matching dirty bit and request a rebind. Views
   * change only on the next binding pass, not inside this call.
   */
  public abstract void setCurrentPreset(@Nullable EqPreset currentPreset);

  @Nullable
  public EqPreset getCurrentPreset() {
    // Returns the last value set even if the views have not been rebound to it yet.
    return mCurrentPreset;
  }

  public abstract void setPresenter(@Nullable EqualizerFragment presenter);

  @Nullable
  public EqualizerFragment getPresenter() {
    return mPresenter;
  }

  public abstract void setStateButton(@Nullable STATE_ACTION_BUTTON stateButton);

  @Nullable
  public STATE_ACTION_BUTTON getStateButton() {
    return mStateButton;
  }

  @NonNull
  public static EqualizerFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no layout params from a container apply and nothing is
    // attached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static EqualizerFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Use this overload when the view must be measured against, or added to, a parent container.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EqualizerFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates equalizer_fragment_layout and returns the binding created for that
    // layout's root.
    return ViewDataBinding.<EqualizerFragmentLayoutBinding>inflateInternal(inflater, R.layout.equalizer_fragment_layout, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static EqualizerFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<EqualizerFragmentLayoutBinding>inflateInternal(inflater, R.layout.equalizer_fragment_layout, null, false, component);
  }

  /**
   * For a view already inflated from equalizer_fragment_layout, wraps it in a binding instead of
   * inflating again.
   */
  public static EqualizerFragmentLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EqualizerFragmentLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    return (EqualizerFragmentLayoutBinding)bind(component, view, R.layout.equalizer_fragment_layout);
  }
}
