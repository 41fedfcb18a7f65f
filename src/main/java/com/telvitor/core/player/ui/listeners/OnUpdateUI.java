/*
 * Single callback asking the implementer to refresh its UI.
 */
package com.telvitor.core.player.ui.listeners;

public interface OnUpdateUI {
    void refreshUI();
}
