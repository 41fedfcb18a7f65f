/*
 * Host controls for fragments: a custom spinner anchored to a view, a status bar title and menu
 * button, and touch listener registration. Each registerFragmentTouchListener call is meant to be
 * paired with unregisterFragmentTouchListener.
 */
package com.telvitor.dashlinq.ui.listeners;

import android.view.View;

import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItemSelectedListener;

public interface OnActivityControls {

    void showCustomSpinner(View anchor, ICustomSpinnerItem[] items, ICustomSpinnerItemSelectedListener onSpinnerItemSelectedListener);

    void setTitleIntoStatusBar(CharSequence title);

    void showMenuButtonIntoStatusBar();

    void registerFragmentTouchListener(OnFragmentTouchListener fragmentTouchListener);

    void unregisterFragmentTouchListener(OnFragmentTouchListener fragmentTouchListener);
}
