/*
 * Keeps the activity's content view as tall as the visible part of the window, so a panel covering
 * the bottom shrinks the layout instead of hiding it. A global layout listener on the content
 * frame's first child measures the visible display frame on each layout pass and, when that height
 * changes, rewrites the child's layout height and requests a new layout.
 */
package com.telvitor.plugin.youtube.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    /**
     * The instance is not stored; it stays reachable through the registered layout listener. The
     * content frame must already have a child, since the constructor reads child 0.
     */
    public static void apply(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContentForKeyboard();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void resizeContentForKeyboard() {
        int currentVisibleHeight = computeVisibleHeight();
        // lastVisibleHeight starts at 0, so the first pass always resizes; an unchanged height
        // does nothing, so the pass that requestLayout triggers does not resize again.
        if (currentVisibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int hiddenHeight = rootViewHeight - currentVisibleHeight;
            // A quarter of the root height is the threshold. Example: root 2000 px and visible
            // 1200 px give hidden 800 > 500, so the height becomes 1200; visible 1950 gives hidden
            // 50, so the height returns to 2000.
            if (hiddenHeight > rootViewHeight / 4) {
                // keyboard probably just became visible
                contentLayoutParams.height = rootViewHeight - hiddenHeight;
            } else {
                // keyboard probably just became hidden
                contentLayoutParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = currentVisibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

}
