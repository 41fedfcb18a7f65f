/*
 * Draws the stroke of a recognised gesture as one or two polylines, with a circle at each point.
 * updatePath swaps in new point lists and the bold flag, then asks for a redraw. Passing two nulls
 * instead keeps the last path on screen for HOLD_TIME and then clears it from a Timer thread. draw
 * and updatePath share the lists and mBold under the view's monitor and each list's own lock.
 */
package com.telvitor.core.player.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Рисует путь распознанного жеста.
 */

public class GesturePathView  extends View {
    private static final int STROKE_WIDTH = 2;
    private static final int STROKE_BOLD_WIDTH = 4;
    /**
     * Delay in milliseconds, as passed to Timer.schedule, before a released path is cleared.
     */
    private static final int HOLD_TIME = 1000;

    private static final int COLOR_AZURE = Color.rgb(240, 255, 255);
    private static final int COLOR_YELLOW = Color.YELLOW;

    private List<Point> mPathPrimary = new ArrayList<>();
    private List<Point> mPathSecondary = new ArrayList<>();
    private Paint mPaint = new Paint();
    private boolean mBold;

    /**
     * The pending clear task, at most one at a time; null when no clear is scheduled.
     */
    private Timer mHoldTimer;

    public GesturePathView(Context context) {
        super(context);
    }

    public GesturePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels any scheduled clear so that an older timer cannot wipe a path that arrived after it;
     * the task also calls it on itself once the clear is done.
     */
    private void stopHold() {
        if (mHoldTimer != null) {
            mHoldTimer.cancel();
            mHoldTimer = null;
        }
    }

    /**
     * Draws bold yellow while mBold is set, thin azure otherwise. Each path is drawn as segments
     * with a circle of radius 10 at every point. A path with fewer than two points is not drawn.
     */
    @Override
    public synchronized void draw(@NonNull Canvas canvas) {
        if (mPathPrimary != null) {
            synchronized (mPathPrimary) {
                try {
                    // Returning here also skips the secondary path, so a second stroke shows only
                    // while the primary has at least two points.
                    if (mPathPrimary.size() < 2) {
                        return;
                    }
                    mPaint.setColor(mBold ? COLOR_YELLOW : COLOR_AZURE);
                    mPaint.setStrokeWidth(mBold ? STROKE_BOLD_WIDTH : STROKE_WIDTH);
                    for (int i = 0; i < mPathPrimary.size() - 1; i++) {
                        canvas.drawLine(mPathPrimary.get(i).x, mPathPrimary.get(i).y,
                                mPathPrimary.get(i + 1).x, mPathPrimary.get(i + 1).y, mPaint);
                        // The loop stops one short of the end, so the last point gets its circle
                        // after the loop.
                        canvas.drawCircle(mPathPrimary.get(i).x, mPathPrimary.get(i).y, 10, mPaint);
                    }
                    canvas.drawCircle(mPathPrimary.get(mPathPrimary.size() - 1).x, mPathPrimary.get(mPathPrimary.size() - 1).y, 10, mPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mPathSecondary != null) {
                synchronized (mPathSecondary) {
                    try {
                        if (mPathSecondary.size() < 2) {
                            return;
                        }
                        // Reuses the colour and width already set for the primary path.
                        for (int i = 0; i < mPathSecondary.size() - 1; i++) {
                            canvas.drawLine(mPathSecondary.get(i).x, mPathSecondary.get(i).y,
                                    mPathSecondary.get(i + 1).x, mPathSecondary.get(i + 1).y, mPaint);
                            canvas.drawCircle(mPathSecondary.get(i).x, mPathSecondary.get(i).y, 10, mPaint);
                        }
                        canvas.drawCircle(mPathSecondary.get(mPathSecondary.size() - 1).x, mPathSecondary.get(mPathSecondary.size() - 1).y, 10, mPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Two nulls start the delayed clear. Any non-null list cancels a pending clear and replaces
     * the shown paths at once, with a null one becoming an empty list. mBold is set in both cases,
     * so it takes effect even during the hold.
     */
    public synchronized void updatePath(ArrayList<Point> primary, ArrayList<Point> secondary, boolean bold) {
        mBold = bold;

        synchronized (mPathPrimary) {
            synchronized (mPathSecondary) {
                if (primary == null && secondary == null) {
                    stopHold();
                    // A fresh Timer is made for each hold because a cancelled Timer cannot
                    // schedule again.
                    mHoldTimer = new Timer();
                    mHoldTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPathSecondary.clear();
                            mPathPrimary.clear();
                            // postInvalidate is used because this runs on the Timer's thread, not
                            // the UI thread.
                            GesturePathView.this.postInvalidate();
                            stopHold();
                        }
                    }, HOLD_TIME);
                } else {
                    stopHold();
                    mPathPrimary = primary != null ? primary : new ArrayList<Point>();
                    mPathSecondary = secondary != null ? secondary : new ArrayList<Point>();
                }
                // invalidate must run on the UI thread, so updatePath must be called from it.
                invalidate();
            }
        }
    }
}
