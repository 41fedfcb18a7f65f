/*
 * Connects the equalizer layout's views to its three variables through a dirty-bit mask. Each
 * setter stores its value, ORs a bit into mDirtyFlags under the object lock and requests a rebind.
 * executeBindings later snapshots and clears the mask, then pushes only the affected values into
 * the views. The presenter bit never gates a view update, because the presenter is read only at
 * click time in _internalCallbackOnClick. Two OnClickListener wrappers route clicks there with
 * source ids 1 (spinner area) and 2 (action button). Bit 0x8 is set only by invalidateAll, and it
 * is the only bit that installs those listeners.
 */
package com.telvitor.dashlinq.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;

public class EqualizerFragmentLayoutBindingImpl extends EqualizerFragmentLayoutBinding implements com.telvitor.dashlinq.generated.callback.OnClickListener.Listener {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // presetArrowIcon and equalizerView are found by their IDs and placed in slots 5 and 6. The
    // remaining views occupy slots 0 to 4.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.presetArrowIcon, 5);
    sViewsWithIds.put(R.id.equalizerView, 6);
  }

  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  // listeners
  @Nullable
  private final android.view.View.OnClickListener mCallback7;

  @Nullable
  private final android.view.View.OnClickListener mCallback6;

  public EqualizerFragmentLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 7 is the size of the bindings array, slots 0 to 6.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private EqualizerFragmentLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot order: 4 action button, 6 equalizer view, 5 arrow, 2 preset icon, 3 title, 1 spinner
    // area. Zero local fields because nothing here is observed.
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[4]
        , (com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerView) bindings[6]
        , (android.widget.ImageView) bindings[5]
        , (android.widget.ImageView) bindings[2]
        , (com.telvitor.customElements.FontTextView) bindings[3]
        , (android.view.View) bindings[1]
        );
    // Clears the tags that mapBindings used to locate these views, so the tags are free for other
    // use.
    this.buttonAction.setTag(null);
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.presetIcon.setTag(null);
    this.presetTitle.setTag(null);
    this.spinnerView.setTag(null);
    // Associates this binding with the root so it can later be looked up from the root view.
    setRootTag(root);
    // listeners
    mCallback7 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 2);
    mCallback6 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 1);
    // The field initializer has already run, so invalidateAll replaces the all-ones mask with 0x8.
    // The first pass then runs every section.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns instead of ORing: 0x8 & 0xa = 0x8 and 0x8 & 0xc = 0x8, so this one bit alone
        // forces a full pass.
        mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any set bit, including the initial all-ones value, counts as pending.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // These ids are the same numbers passed to notifyPropertyChanged in the matching setters.
    // Unknown ids return false so the caller can tell that this layout has no such variable.
    if (5 == variableId) {
      setPresenter((com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment) variable);
    }
    else if (10 == variableId) {
      setCurrentPreset((com.telvitor.dashlinq.ui.customElements.equalizer.EqPreset) variable);
    }
    else if (15 == variableId) {
      setStateButton((com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setPresenter(@Nullable com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment Presenter) {
    // The field is written outside the lock, but the bit is ORed inside it, so executeBindings'
    // snapshot-and-clear cannot lose a concurrent change.
    this.mPresenter = Presenter;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers of this binding object itself, separate from refreshing its views.
    notifyPropertyChanged(5);
    super.requestRebind();
  }
  @Override
  public void setCurrentPreset(@Nullable com.telvitor.dashlinq.ui.customElements.equalizer.EqPreset CurrentPreset) {
    this.mCurrentPreset = CurrentPreset;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(10);
    super.requestRebind();
  }
  @Override
  public void setStateButton(@Nullable com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON StateButton) {
    this.mStateButton = StateButton;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(15);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Empty because no observable fields are registered (local field count 0).
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshot and clear under the lock. A setter that runs after this point sets a fresh bit
      // and requests another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.telvitor.dashlinq.ui.customElements.equalizer.EqPreset currentPreset = mCurrentPreset;
    int currentPresetIconRes = 0;
    boolean stateButtonInvisibility = false;
    com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON stateButton = mStateButton;
    java.lang.String currentPresetTitle = null;
    int stateButtonVisibilityViewINVISIBLEViewVISIBLE = 0;

    // 0xa is the currentPreset bit 0x2 or the full-pass bit 0x8. A null preset keeps icon 0 and
    // title null, and those values are still applied below.
    if ((dirtyFlags & 0xaL) != 0) {



        if (currentPreset != null) {
          // read currentPreset.iconRes
          currentPresetIconRes = currentPreset.getIconRes();
          // read currentPreset.title
          currentPresetTitle = currentPreset.getTitle();
        }
    }
    // 0xc is the stateButton bit 0x4 or 0x8. A null stateButton is not equal to INVISIBLE, so it
    // yields VISIBLE.
    if ((dirtyFlags & 0xcL) != 0) {



        // read stateButton == com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON.INVISIBLE
        stateButtonInvisibility = (stateButton) == (com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON.INVISIBLE);
      if((dirtyFlags & 0xcL) != 0) {
        if(stateButtonInvisibility) {
                dirtyFlags |= 0x20L;
        }
        else {
                dirtyFlags |= 0x10L;
        }
      }


        // read stateButton == com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON.INVISIBLE ? View.INVISIBLE : View.VISIBLE
        stateButtonVisibilityViewINVISIBLEViewVISIBLE = ((stateButtonInvisibility) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
    }

    if ((dirtyFlags & 0xcL) != 0) {

      // INVISIBLE, not GONE, so the button keeps its place in the constraint layout.
      this.buttonAction.setVisibility(stateButtonVisibilityViewINVISIBLEViewVISIBLE);
    }
    if ((dirtyFlags & 0x8L) != 0) {

      // Listeners are installed only on a full pass. Ordinary setter calls never reattach them.
      this.buttonAction.setOnClickListener(mCallback7);
      this.spinnerView.setOnClickListener(mCallback6);
    }
    if ((dirtyFlags & 0xaL) != 0) {

      // Both views are refreshed together, because icon and title come from the same preset.
      com.telvitor.dashlinq.utils.DataBindingAdapters.setImageResource(this.presetIcon, currentPresetIconRes);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.presetTitle, currentPresetTitle);
    }
  }
  // Listener Stub Implementations
  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // sourceId is the id given to each OnClickListener wrapper in the constructor.
    switch(sourceId) {
      case 1: {
        // localize variables for thread safety
        // presenter
        com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment presenter = mPresenter;
        // presenter != null
        boolean presenterJavaLangObjectNull = false;



        presenterJavaLangObjectNull = (presenter) != (null);
        if (presenterJavaLangObjectNull) {


          // Passes the clicked view, which is the spinner area.
          presenter.showCustomSpinner(callbackArg_0);
        }
        break;
      }
      case 2: {
        // localize variables for thread safety
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // stateButton
        com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON stateButton = mStateButton;
        // presenter
        com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment presenter = mPresenter;



        presenterJavaLangObjectNull = (presenter) != (null);
        if (presenterJavaLangObjectNull) {


          presenter.onClickActionButton(stateButton);
        }
        break;
      }
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): presenter
      flag 1 (0x2L): currentPreset
      flag 2 (0x4L): stateButton
      flag 3 (0x8L): null
      flag 4 (0x10L): stateButton == com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON.INVISIBLE ? View.INVISIBLE : View.VISIBLE
      flag 5 (0x20L): stateButton == com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerFragment.STATE_ACTION_BUTTON.INVISIBLE ? View.INVISIBLE : View.VISIBLE
    flag mapping end*/
}
