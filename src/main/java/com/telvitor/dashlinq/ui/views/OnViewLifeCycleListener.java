/*
 * Callback pair through which a view is told to start and stop.
 */
package com.telvitor.dashlinq.ui.views;

public interface OnViewLifeCycleListener {
    void onStart();
    void onStop();
}
