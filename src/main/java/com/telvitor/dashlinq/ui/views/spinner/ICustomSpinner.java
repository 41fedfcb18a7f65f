/*
 * Contract for an anchored dropdown: show and hide, touch forwarding that closes it, and listeners
 * for item selection and show/hide events.
 */
package com.telvitor.dashlinq.ui.views.spinner;

import android.view.MotionEvent;
import android.view.View;

public interface ICustomSpinner {

    boolean dispatchTouchEvent(MotionEvent event);

    View getAnchorView();

    int getSelectedPosition();

    void hide();

    boolean isShowing();

    void setLifeCycleListener(ICustomSpinnerLifeCycleListener listener);

    void setOnItemSelectedListener(ICustomSpinnerItemSelectedListener listener);

    void show();
}
