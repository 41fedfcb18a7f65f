/*
 * Draws up to two touch paths as polylines with a 10 px dot at each point, either thin azure or
 * bold yellow. updatePath is the only method that changes the paths. It either swaps in new point
 * lists or, when both arguments are null, starts a timer that clears the lists one second later
 * and asks for a redraw from the timer thread. draw and updatePath are both synchronized on the
 * view, and each also locks the list objects it works on.
 */
package com.telvitor.dashlinq.gesture;

import android.annotation.SuppressLint;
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

public class GesturePathView extends View {
    private static final int STROKE_BOLD_WIDTH = 4;
    private static final int STROKE_WIDTH = 2;
    private static final int COLOR_AZURE = Color.rgb(240, 255, 255);
    private static final int COLOR_YELLOW = Color.YELLOW;
    /**
     * Delay in milliseconds passed to Timer.schedule, so a finished path stays visible for one
     * second before it is cleared.
     */
    private static final int HOLD_TIME = 1000;

    private boolean mBold;
    private List<Point> mPathPrimary = new ArrayList<Point>();
    private List<Point> mPathSecondary = new ArrayList<Point>();
    private Paint mPaint = new Paint();
    /**
     * Pending delayed clear, or null when none is scheduled; updatePath cancels any earlier one
     * before it sets a new one, so at most one is kept.
     */
    private Timer mHoldTimer;

    public GesturePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GesturePathView(Context context) {
        super(context);
    }

    /**
     * Cancels and forgets the pending clear, if any; called before each path update and by the
     * timer task itself once its clear has run.
     */
    private void stopHold() {
        if (mHoldTimer != null) {
            mHoldTimer.cancel();
            mHoldTimer = null;
        }
    }

    /**
     * Replaces View.draw without calling super, so only the lines and dots below are painted, with
     * no background or onDraw pass.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public synchronized void draw(@NonNull Canvas canvas) {
        if (mPathPrimary != null) {

            synchronized (mPathPrimary) {
                try {
                    // With fewer than two primary points nothing is drawn, and returning here also
                    // skips the secondary path.
                    if (mPathPrimary.size() < 2) {
                        return;
                    }

                    mPaint.setColor(mBold ? COLOR_YELLOW : COLOR_AZURE);
                    mPaint.setStrokeWidth(mBold ? STROKE_BOLD_WIDTH : STROKE_WIDTH);

                    for (int i = 0; i < mPathPrimary.size() - 1; i++) {
                        canvas.drawLine(
                                mPathPrimary.get(i).x, mPathPrimary.get(i).y,
                                mPathPrimary.get(i + 1).x, mPathPrimary.get(i + 1).y, mPaint);
                        canvas.drawCircle(
                                mPathPrimary.get(i).x, mPathPrimary.get(i).y, 10, mPaint);
                    }
                    canvas.drawCircle(
                            mPathPrimary.get(mPathPrimary.size() - 1).x,
                            mPathPrimary.get(mPathPrimary.size() - 1).y,
                            10, mPaint);
                } catch (Exception e) {
                    // An exception while drawing is only printed, and drawing stops for this path.
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }

        if (mPathSecondary != null) {
            synchronized (mPathSecondary) {
                try {
                    if (mPathSecondary.size() < 2) {
                        return;
                    }
                    // The secondary path reuses the color and stroke width set above for the
                    // primary path.
                    for (int i = 0; i < mPathSecondary.size() - 1; i++) {
                        canvas.drawLine(
                                mPathSecondary.get(i).x, mPathSecondary.get(i).y,
                                mPathSecondary.get(i + 1).x, mPathSecondary.get(i + 1).y, mPaint);

                        canvas.drawCircle(
                                mPathSecondary.get(i).x, mPathSecondary.get(i).y, 10, mPaint);
                    }
                    canvas.drawCircle(
                            mPathSecondary.get(mPathSecondary.size() - 1).x,
                            mPathSecondary.get(mPathSecondary.size() - 1).y,
                            10, mPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }

    }

    /**
     * Null for both paths starts the delayed clear; if either is non-null, both fields are
     * replaced, with a null argument becoming an empty list, and the caller's lists are stored as
     * given, not copied. mBold is set in both cases.
     */
    public synchronized void updatePath(ArrayList<Point> pathPrimary, ArrayList<Point> pathSecondary, boolean bold) {
        mBold = bold;
        // The old list objects are locked before the fields are reassigned, matching the locks
        // draw takes on them.
        synchronized (mPathPrimary) {
            synchronized (mPathSecondary) {
                if (pathPrimary == null && pathSecondary == null) {
                    // keep the last path visible for a moment, then clear it
                    stopHold();
                    mHoldTimer = new Timer();
                    mHoldTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPathSecondary.clear();
                            mPathPrimary.clear();
                            // postInvalidate is used because this runs on the Timer thread rather
                            // than the UI thread.
                            postInvalidate();
                            stopHold();
                        }
                    }, HOLD_TIME);

                } else {
                    stopHold();
                    // An empty list instead of null keeps the synchronized blocks and size checks
                    // in draw usable.
                    mPathPrimary = pathPrimary != null ? pathPrimary : new ArrayList<Point>();
                    mPathSecondary = pathSecondary != null ? pathSecondary : new ArrayList<Point>();
                }

                // Schedules a redraw for both branches; invalidate itself must be called from the
                // UI thread.
                invalidate();
            }
        }
    }
}
