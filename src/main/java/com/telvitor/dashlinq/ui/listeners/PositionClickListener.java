/*
 * Callback that reports a click by its integer position only.
 */
package com.telvitor.dashlinq.ui.listeners;

public interface PositionClickListener {
    void onClick(int position);
}
