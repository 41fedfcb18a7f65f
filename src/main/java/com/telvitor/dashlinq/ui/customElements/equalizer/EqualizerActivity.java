/*
 * Hosts the equalizer screen under a status bar and serves its fragments as their launcher-actions
 * and activity-controls host. The one open custom spinner is kept in mCustomSpinner: touches go to
 * it first, back closes it before leaving, and showing a new one hides the old one. The key
 * observer is looked up lazily from the fragment tagged "EqualizerFragment", and the cached
 * reference is dropped on start and stop so a recreated fragment is found again.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.listeners.ILauncherActions;
import com.telvitor.dashlinq.ui.listeners.OnActivityControls;
import com.telvitor.dashlinq.ui.listeners.OnFragmentTouchListener;
import com.telvitor.dashlinq.ui.views.spinner.CustomSpinner;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinner;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItemSelectedListener;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.input.FocusHelper;
import com.telvitor.navi.NavigationUtil;

public class EqualizerActivity extends BaseStatusBarActivity implements OnActivityControls, ILauncherActions {

  public final static int REQUEST_EQ = 101;

  private ICustomSpinner mCustomSpinner;
  private ViewGroup mMainContentContainer;
  private IVlineKeyObserver mIVlineKeyObserver;

  private IVlineKeyObserver findEqualizerFragmentKeyObserver() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("EqualizerFragment");
    return fragment instanceof IVlineKeyObserver ? (IVlineKeyObserver) fragment : null;
  }

  /**
   * A null result is not cached, so the lookup repeats on each call until a matching fragment is
   * present.
   */
  private IVlineKeyObserver getFragmentObserver() {
    if (mIVlineKeyObserver == null)
      mIVlineKeyObserver = findEqualizerFragmentKeyObserver();
    return mIVlineKeyObserver;
  }

  public static void startEqualizer(final Activity activity) {
    activity.startActivity(new Intent(activity, EqualizerActivity.class));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // An open spinner gets first claim on every touch, and if it consumes the event the views
    // below never see it.
    if (mCustomSpinner != null && mCustomSpinner.dispatchTouchEvent(ev))
      return true;

    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onBackPressed() {
    if (mCustomSpinner != null) {
      // With a spinner open, back only closes it and clears the reference, so a second back press
      // is needed to leave the activity.
      mCustomSpinner.hide();
      mCustomSpinner = null;
    } else
      super.onBackPressed();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.equalizer_activity_layout);

    initStatusBar((StatusBar) findViewById(R.id.status_bar));

    mMainContentContainer = (ViewGroup) findViewById(R.id.mainContentContainer);

    // On VLine builds the root view and the status bar title are made focusable.
    if (Config.isVLine()) {
      FocusHelper.makeFocusable(findViewById(R.id.view_root));
      if (mStatusBar != null) {
        mStatusBar.madeTitleFocusable();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Clears the cached observer so the next getFragmentObserver call looks the fragment up again.
    mIVlineKeyObserver = null;

  }

  @Override
  protected void onStop() {
    super.onStop();
    mIVlineKeyObserver = null;

  }

  @Override
  public void onNavigationDrawerSwipeEnable(boolean enable) {

  }

  @Override
  public void onWidgetNavigationClick() {
    NavigationUtil.startNavigationActivity(this);
  }

  @Override
  public void onWidgetWeatherClick() {

  }

  @Override
  public void onWidgetPlayerClick() {

  }

  @Override
  public void onWidgetHomeClick() {

  }

  @Override
  public void onWidgetVoiceActionClick() {
    // The action dialog is skipped while the activity is finishing.
    if (!isFinishing())
      showSelectActionDialog(0);
  }

  @Override
  public void registerFragmentTouchListener(OnFragmentTouchListener listener) {
    showToast("registerFragmentTouchListener: Not implement");
  }

  @Override
  public void unregisterFragmentTouchListener(OnFragmentTouchListener listener) {
    showToast("unregisterFragmentTouchListener: Not implement");
  }

  @Override
  public void showCustomSpinner(View itemAnchor, ICustomSpinnerItem[] items, ICustomSpinnerItemSelectedListener listener) {
    // Only one spinner is kept at a time: any previous one is hidden before the new one replaces
    // the reference.
    if (mCustomSpinner != null) {
      mCustomSpinner.hide();
    }

    // The spinner is given the main content container and the tapped anchor view along with the
    // items to list.
    mCustomSpinner = new CustomSpinner(mMainContentContainer, itemAnchor, items);
    mCustomSpinner.setOnItemSelectedListener(listener);
    mCustomSpinner.show();
  }

  @Override
  public void showMenuButtonIntoStatusBar() {
    showToast("showMenuButtonIntoStatusBar: Not implement");
  }

  @Override
  public void setTitleIntoStatusBar(CharSequence title) {
    if (mStatusBar != null) {
      mStatusBar.setTitle(title);
    }
  }

}
