/*
 * Stops an AbsListView where it is; a null view is ignored, so callers need no check of their own.
 */
package com.telvitor.utils;

import android.widget.AbsListView;

public class AbsListViewUtils {

    /**
     * Ends a running fling or smooth scroll: a zero-distance smooth scroll makes the list stop
     * where it is.
     */
    public static void stopScroll(AbsListView view) {
        if (view != null) {
            view.smoothScrollBy(0, 0);
        }
    }
}
