/*
 * A popup calls applyDim with the regions to darken and clearAllDim to undo every dim at once.
 */
package com.telvitor.dashlinq.ui.activity;

/**
 * A screen that can dim parts of itself (status bar, side panel) while a popup is shown.
 */
public interface OnDimContent {

    enum DIM_STATE {
        STATUS_BAR,
        SYSTEM_PANEL
    }

    void applyDim(DIM_STATE[] states);

    void clearAllDim();
}
