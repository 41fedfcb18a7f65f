package com.telvitor.dashlinq.ui;

/**
 * Implemented by views that show a busy indicator during work.
 */
public interface IProgressIndicator {

    /**
     * @param start - true if start animation is needed, false if stop
     */
    void onProgressIndicator(boolean start);
}
