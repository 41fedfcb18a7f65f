/*
 * Smooth scroller that ignores the snap preference and moves the target's center to the box's
 * center. Example: box 0–1000 and view 100–300 give 500 − 200 = 300.
 */
package com.telvitor.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller {

    CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        return (boxStart + (boxEnd - boxStart) / 2) -
                (viewStart + (viewEnd - viewStart) / 2);
    }
}
