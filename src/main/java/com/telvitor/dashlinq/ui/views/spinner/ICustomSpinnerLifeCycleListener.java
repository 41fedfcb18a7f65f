/*
 * onStart follows adding the list to the screen; onStop follows each hide().
 */
package com.telvitor.dashlinq.ui.views.spinner;

public interface ICustomSpinnerLifeCycleListener {
    void onStart();

    void onStop();
}
