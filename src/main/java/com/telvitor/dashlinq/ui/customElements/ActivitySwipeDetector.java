/*
 * Turns touch streams into simplified point paths for up to two fingers and asks a
 * GestureRecognizer for a gesture when the touch ends. onTouch clears the recognizer's point lists
 * on ACTION_DOWN and feeds each pointer's position through handleFinger. handleFinger drops
 * jitter, merges nearly straight segments, appends the point and pushes both current paths to the
 * SwipeInterface. On ACTION_UP the gesture number is reported and the drawn path is cleared.
 * onTouch is synchronized, so only one event at a time changes the shared point lists.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.telvitor.dashlinq.gesture.GestureRecognizer;
import com.telvitor.dashlinq.gesture.IGestures;

import java.util.ArrayList;

public class ActivitySwipeDetector implements View.OnTouchListener {
    /**
     * Distance in event pixels; a move shorter than this on both axes counts as no movement.
     */
    static final int MIN_DISTANCE_GESTURE = 50;
    static final double ANGLE_MINIMUM = Math.PI / 5.0; // 36 degrees
    /**
     * atan2 only returns values in [-π, π], so -5.0 can never be mistaken for a real angle.
     */
    static final double ANGLE_INVALID = -5.0;
    private SwipeInterface activity;
    private GestureRecognizer mRecognizer;

    public ActivitySwipeDetector(SwipeInterface activity) {
        this.activity = activity;
        mRecognizer = new GestureRecognizer();
    }

    /**
     * Returns the direction of the segment start→finish in radians, or ANGLE_INVALID when both
     * |dx| and |dy| are under MIN_DISTANCE_GESTURE; a 30 px by 40 px move is invalid.
     */
    private static double getAngle(Point start, Point finish) {
        int xBegin = start.x;
        int yBegin = start.y;
        int xEnd = finish.x;
        int yEnd = finish.y;
        int deltaX = xEnd - xBegin;
        int dx = Math.abs(deltaX);

        int deltaY = yEnd - yBegin;
        int dy = Math.abs(deltaY);

        if (dx < MIN_DISTANCE_GESTURE && dy < MIN_DISTANCE_GESTURE) {
            return ANGLE_INVALID;
        }

        return Math.atan2(deltaY, deltaX);
    }

    private void handleFinger(int x, int y, int pointerIndex) {
        ArrayList<Point> points;
        // Only the first two pointers are tracked; any further finger is ignored.
        if (pointerIndex == 0) {
            points = mRecognizer.getPointsPrimary();
        } else if (pointerIndex == 1) {
            points = mRecognizer.getPointsSecondary();
        } else {
            return;
        }

        Point point = new Point(x, y);

        // With one stored point, a new point within 50 px of it on both axes is dropped as jitter;
        // an empty list always takes the point.
        if (points.size() < 2) {
            if (points.size() == 1 && Math.abs(point.x - points.get(0).x) < MIN_DISTANCE_GESTURE && Math.abs(point.y - points.get(0).y) < MIN_DISTANCE_GESTURE) {
                return;
            }
        } else {
            // angle
            double angle1 = getAngle(point, points.get(points.size() - 1));
            if (angle1 == ANGLE_INVALID) {
                return;
            }
            double angle2 = getAngle(points.get(points.size() - 1), points.get(points.size() - 2));
            // drop the previous point when the direction barely changes
            if (Math.abs(angle2 - angle1) < ANGLE_MINIMUM ||
                    Math.abs(2 * Math.PI + Math.min(angle2, angle1) - Math.max(angle2, angle1)) < ANGLE_MINIMUM) {
                // The second test handles wrap-around at ±π: with angle1 = 3.0 and angle2 = -3.0
                // the plain difference is 6.0, but 2π - 6.0 ≈ 0.28 is under 0.63, so the turn
                // counts as straight and the middle point is replaced by the new one.
                points.remove(points.size() - 1);
            }
        }

        points.add(point);

        activity.updatePath(mRecognizer.getPointsPrimary(), mRecognizer.getPointsSecondary(), false);
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        final int fingerCounter = event.getPointerCount();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A result of -1 means no gesture, and the listener is not told in that case.
            int gesture = mRecognizer.assumeGesture();
            if (gesture != -1) {
                activity.recognizeGesture(v, gesture);
            }
            // gestures -1, 0, 1 and 2 are not consumed
            boolean isGestureFound = gesture != -1
                    && gesture != 1
                    && gesture != 2
                    && gesture != 0;
            activity.updatePath(null, null, isGestureFound);
            // Returning true consumes ACTION_UP only for gesture numbers outside -1 to 2.
            return isGestureFound;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch starts fresh paths; falling through records the first point of this
            // touch.
            mRecognizer.resetPoints();
        }
        for (int i = 0; i < fingerCounter; ++i) {
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            handleFinger(x, y, i);
        }
        // Down and move events are never consumed.
        return false;
    }

    /**
     * Clears stored points so a later touch cannot extend an unfinished path.
     */
    public void release() {
        mRecognizer.resetPoints();
    }

    public interface SwipeInterface extends IGestures {
        void recognizeGesture(View view, int gesture);

        void updatePath(ArrayList<Point> pointsPrimary, ArrayList<Point> pointsSecondary, boolean isGestureFound);
    }
}
