/*
 * Callback pair that shows or hides an overlay for a given view, each returning a boolean.
 */
package com.telvitor.dashlinq.ui.listeners;

import android.view.View;

public interface OnOverlayListener {
    boolean showOverlay(View view);

    boolean hideOverlay(View view);
}
