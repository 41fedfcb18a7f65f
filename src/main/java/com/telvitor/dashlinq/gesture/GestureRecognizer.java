/*
 * Classifies a finished touch gesture from two point lists, one per pointer, into an IGestures
 * code, or -1 when no test matches. The lists are reached through getPointsPrimary and
 * getPointsSecondary, which return the live internal lists, and resetPoints empties both.
 * assumeGesture runs the shape tests in a fixed order and returns the first match. The V, Z and
 * left-arrow tests reduce the primary list to 3 or 4 points with interpolate and, on success,
 * overwrite the primary list with the reduced points. All direction checks use screen coordinates,
 * where y grows downward.
 */
package com.telvitor.dashlinq.gesture;

import android.graphics.Point;

import java.util.ArrayList;

public class GestureRecognizer implements IGestures {
    /**
     * These are list positions 0 and 1, so the "last" index names the end point only when a list
     * holds exactly two points, as the single-swipe tests require.
     */
    public static final int FIRST_POINT_INDEX = 0;
    public static final int LAST_POINT_INDEX = 1;
    public static final int TWO_POINTS = 2;

    /**
     * Minimum travel in pixels along the main axis of a stroke: 100 horizontally, 80 vertically.
     */
    static final int MIN_H_DISTANCE = 100;
    static final int MIN_V_DISTANCE = 80;
    /**
     * A V's two arms must have a descent-to-ascent ratio within 1 ± 0.2.
     */
    static final float SCALE_KOEFFICIENT = 0.2f;

    private ArrayList<Point> mCheckPointsPrimary = new ArrayList<Point>();
    private ArrayList<Point> mCheckPointsSecondary = new ArrayList<Point>();

    /**
     * Matches a single-pointer "<": at most 6 raw points, reduced to 3, where p1 lies left of both
     * ends and no higher than p0, and p2 lies to the right of p1 and no higher than it on screen.
     */
    private boolean assumeArrowLeft() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        } else if (mCheckPointsPrimary.size() > 6) {
            return false;
        }
        ArrayList<Point> points = interpolate(mCheckPointsPrimary, 3);
        if (points.size() != 3) {
            return false;
        }

        Point p0, p1, p2;
        p0 = points.get(0);
        p1 = points.get(1);
        p2 = points.get(2);

        if (p0.x < p1.x) {
            return false;
        }
        if (p0.y > p1.y) {
            return false;
        }
        if (p2.x < p1.x) {
            return false;
        }
        if (p2.y < p1.y) {
            return false;
        }

        // interpolate may return the list itself. Clearing it in that case would empty points before
        // the copy.
        if (mCheckPointsPrimary != points) {
            mCheckPointsPrimary.clear();
            for (Point point : points) {
                mCheckPointsPrimary.add(point);
            }
        }

        return true;
    }

    /**
     * Matches a single-pointer V: at most 6 raw points reduced to 3, with x never decreasing and
     * the middle point lowest on screen.
     */
    private boolean assumeLetterV() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        } else if (mCheckPointsPrimary.size() > 6) {
            return false;
        }
        ArrayList<Point> points = interpolate(mCheckPointsPrimary, 3);
        if (points.size() != 3) {
            return false;
        }

        Point p0, p1, p2;
        p0 = points.get(0);
        p1 = points.get(1);
        p2 = points.get(2);

        if (p0.x > p1.x) {
            return false;
        }
        if (p1.x > p2.x) {
            return false;
        }
        if (p0.y > p1.y) {
            return false;
        }
        if (p2.y > p1.y) {
            return false;
        }
        // The cast makes this a float division. Example: p0.y=100, p1.y=300, p2.y=120 gives
        // 200/180 ≈ 1.11, within 0.2 and accepted, while p2.y=200 gives 2.0 and is rejected.
        float e = (float) (p1.y - p0.y) / (p1.y - p2.y);
        if (Math.abs(e - 1.0f) > SCALE_KOEFFICIENT) {
            return false;
        }

        if (mCheckPointsPrimary != points) {
            mCheckPointsPrimary.clear();
            for (Point point : points) {
                mCheckPointsPrimary.add(point);
            }
        }

        return true;

    }

    /**
     * Matches a single-pointer Z: at most 8 raw points reduced to 4, two rightward strokes joined
     * by a diagonal that runs back left, with the second stroke not above the first.
     */
    private boolean assumeLetterZ() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        } else if (mCheckPointsPrimary.size() > 8) {
            return false;
        }
        ArrayList<Point> points = interpolate(mCheckPointsPrimary, 4);
        if (points.size() != 4) {
            return false;
        }

        Point p0, p1, p2, p3;
        p0 = points.get(0);
        p1 = points.get(1);
        p2 = points.get(2);
        p3 = points.get(3);

        if (p0.x > p1.x) {
            return false;
        }
        if (p2.x > p1.x) {
            return false;
        }
        if (p2.x > p3.x) {
            return false;
        }
        if (p0.y > p2.y) {
            return false;
        }
        if (p1.y > p3.y) {
            return false;
        }
        if (p1.y > p2.y) {
            return false;
        }

        // Each horizontal stroke must itself move more than 100 px to the right with little
        // vertical drift.
        if (!checkLineHorizontalRight(p0, p1)) {
            return false;
        }
        if (!checkLineHorizontalRight(p2, p3)) {
            return false;
        }

        if (mCheckPointsPrimary != points) {
            mCheckPointsPrimary.clear();
            for (Point point : points) {
                mCheckPointsPrimary.add(point);
            }
        }

        return true;

    }

    /**
     * Each pointer needs 2 or 3 points, and the first and last of each are compared.
     */
    private boolean assumeMultiSwipeDown() {
        if (mCheckPointsPrimary.size() < 2 || mCheckPointsPrimary.size() > 3) {
            return false;
        }
        if (mCheckPointsSecondary.size() < 2 || mCheckPointsSecondary.size() > 3) {
            return false;
        }

        // Both pointers must move down by more than 80 px, with sideways drift under 0.3 times
        // that distance.
        return checkLineVerticalDown(mCheckPointsPrimary.get(0), mCheckPointsPrimary.get(mCheckPointsPrimary.size() - 1))
                && checkLineVerticalDown(mCheckPointsSecondary.get(0), mCheckPointsSecondary.get(mCheckPointsSecondary.size() - 1));
    }

    /**
     * Only the first two points of each list are compared, whatever the list length.
     */
    private boolean assumeMultiSwipeLeft() {
        if (mCheckPointsPrimary.size() < 2) {
            return false;
        }
        if (mCheckPointsSecondary.size() < 2) {
            return false;
        }

        boolean p1 = checkLineHorizontalLeft(mCheckPointsPrimary.get(0), mCheckPointsPrimary.get(1));
        boolean p2 = checkLineHorizontalLeft(mCheckPointsSecondary.get(0), mCheckPointsSecondary.get(1));

        return p1 && p2;
    }

    private boolean assumeMultiSwipeRight() {
        if (mCheckPointsPrimary.size() < 2) {
            return false;
        }
        if (mCheckPointsSecondary.size() < 2) {
            return false;
        }

        boolean p1 = checkLineHorizontalRight(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(LAST_POINT_INDEX));
        boolean p2 = checkLineHorizontalRight(mCheckPointsSecondary.get(FIRST_POINT_INDEX), mCheckPointsSecondary.get(LAST_POINT_INDEX));

        return p1 && p2;
    }

    private boolean assumeMultiSwipeUp() {
        if (mCheckPointsPrimary.size() < 2 || mCheckPointsPrimary.size() > 3) {
            return false;
        }
        if (mCheckPointsSecondary.size() < 2 || mCheckPointsSecondary.size() > 3) {
            return false;
        }

        return checkLineVerticalUp(mCheckPointsPrimary.get(0), mCheckPointsPrimary.get(mCheckPointsPrimary.size() - 1))
                && checkLineVerticalUp(mCheckPointsSecondary.get(0), mCheckPointsSecondary.get(mCheckPointsSecondary.size() - 1));
    }

    /**
     * True only when both pointers left points and neither list holds more than one.
     */
    private boolean assumeMultiTap() {
        if (mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.isEmpty()) {
            return false;
        }

        return mCheckPointsPrimary.size() <= 1 && mCheckPointsSecondary.size() <= 1;
    }

    private boolean assumeSwipeDown() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        // The arguments go last-then-first, so this is true when the finger moved up the screen
        // (first.y − last.y > 80); assumeGesture reports this as GESTURE_SWIPE_UP.
        return checkLineVerticalDown(mCheckPointsPrimary.get(LAST_POINT_INDEX), mCheckPointsPrimary.get(FIRST_POINT_INDEX));
    }

    private boolean assumeSwipeLeft() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        return checkLineHorizontalLeft(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(LAST_POINT_INDEX));
    }

    private boolean assumeSwipeRight() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        return checkLineHorizontalRight(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(LAST_POINT_INDEX));
    }

    private boolean assumeSwipeUp() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        // Reversed arguments again: true when the finger moved down the screen, reported by
        // assumeGesture as GESTURE_SWIPE_DOWN.
        return checkLineVerticalUp(mCheckPointsPrimary.get(LAST_POINT_INDEX), mCheckPointsPrimary.get(FIRST_POINT_INDEX));
    }

    private boolean checkLineHorizontalLeft(Point p1, Point p2) {
        // Example: (200,0) to (50,30): travel 150 > 100 leftward and drift 30 < 0.4×150 = 60, so
        // it is accepted.
        return (((Math.abs(p2.y - p1.y)) < (0.4f * Math.abs(p2.x - p1.x))) && (p1.x - p2.x > MIN_H_DISTANCE));
    }

    private boolean checkLineHorizontalRight(Point p1, Point p2) {
        return (((Math.abs(p2.y - p1.y)) < (0.4f * Math.abs(p2.x - p1.x))) && (p2.x - p1.x > MIN_H_DISTANCE));
    }

    private boolean checkLineVerticalDown(Point p1, Point p2) {
        // Example: (0,0) to (20,100): descent 100 > 80 and drift 20 < 0.3×100 = 30, so it is
        // accepted.
        return ((p2.y - p1.y > MIN_V_DISTANCE) && ((Math.abs(p2.x - p1.x)) < (0.3f * Math.abs(p2.y - p1.y))));
    }

    private boolean checkLineVerticalUp(Point p1, Point p2) {
        return ((p1.y - p2.y > MIN_V_DISTANCE) && ((Math.abs(p2.x - p1.x)) < (0.3f * Math.abs(p2.y - p1.y))));
    }

    // Merges the shortest segments until only target points remain;
    // returns the points unchanged if a segment to merge is too long.
    private ArrayList<Point> interpolate(ArrayList<Point> points, int target) {
        // A null, empty or one-point list is returned as given.
        if (points == null || points.size() < 2) {
            return points;
        }
        // Returning the same object here is what the callers' identity check before copying relies
        // on.
        if (target >= points.size()) {
            return points;
        }

        // distance[i] is the Manhattan length of the segment from point i to point i+1.
        int distance[] = new int[points.size() - 1];
        for (int i = 0; i < points.size() - 1; i++) {
            distance[i] = Math.abs(points.get(i + 1).x - points.get(i).x) + Math.abs(points.get(i + 1).y - points.get(i).y);
        }

        boolean compressed[] = new boolean[points.size()];

        // Example: A(0,0), B(10,0), C(100,0), D(110,0) with target 3 gives distances 10, 90, 10
        // and one merge. The tie goes to segment 2, so the result is A, B, (105,0).
        int toCompress = points.size() - target;

        while (toCompress > 0) {
            int l = -1;
            // Scanning backward with a strict comparison keeps the later index on ties between
            // equal lengths.
            for (int i = distance.length - 1; i >= 0; i--) {
                if (!compressed[i] && (l == -1 || distance[l] > distance[i])) {
                    l = i;
                }
            }

            // If a segment that must be merged is longer than 200 px, the input is returned
            // unchanged, and it then fails the callers' size check.
            if (distance[l] > 200) {
                return points;
            }
            compressed[l] = true;
            toCompress--;
        }
        ArrayList<Point> result = new ArrayList<Point>();

        Point compressionPoint = null;
        // A merged segment i folds points i and i+1 into their midpoint, and further merged
        // segments keep averaging in the next point. The merged point is emitted at the next
        // unmerged index; only segment indices are ever marked, so the final point always closes a
        // run.
        for (int i = 0; i < compressed.length; i++) {
            if (!compressed[i]) {
                if (compressionPoint == null) {
                    result.add(points.get(i));
                } else {
                    result.add(compressionPoint);
                    compressionPoint = null;
                }
                continue;
            }
            if (compressionPoint == null) {
                compressionPoint = new Point();
                compressionPoint.x = (points.get(i).x + points.get(i + 1).x) / TWO_POINTS;
                compressionPoint.y = (points.get(i).y + points.get(i + 1).y) / TWO_POINTS;
            } else {
                compressionPoint.x = (compressionPoint.x + points.get(i + 1).x) / TWO_POINTS;
                compressionPoint.y = (compressionPoint.y + points.get(i + 1).y) / TWO_POINTS;
            }
        }

        return result;
    }

    /**
     * Shape tests with exactly 2 primary points fail their size check, so a two-point stroke can
     * only match a single swipe.
     */
    public int assumeGesture() {
        if (assumeMultiTap()) {
            return GESTURE_MULTI_TAP;
        }
        if (assumeSwipeDown()) {
            return GESTURE_SWIPE_UP;
        }
        if (assumeSwipeUp()) {
            return GESTURE_SWIPE_DOWN;
        }
        if (assumeSwipeLeft()) {
            return GESTURE_SWIPE_LEFT;
        }
        if (assumeSwipeRight()) {
            return GESTURE_SWIPE_RIGHT;
        }
        if (assumeMultiSwipeDown()) {
            return GESTURE_MULTI_SWIPE_DOWN;
        }
        if (assumeMultiSwipeUp()) {
            return GESTURE_MULTI_SWIPE_UP;
        }
        if (assumeLetterV()) {
            return GESTURE_LETTER_V;
        }
        if (assumeLetterZ()) {
            return GESTURE_LETTER_Z;
        }
        if (assumeArrowLeft()) {
            return GESTURE_ARROW_LEFT;
        }
        return -1;
    }

    /**
     * Returns the live list, not a copy, so a caller's additions feed the next assumeGesture.
     */
    public ArrayList<Point> getPointsPrimary() {
        return mCheckPointsPrimary;
    }

    public ArrayList<Point> getPointsSecondary() {
        return mCheckPointsSecondary;
    }

    /**
     * Must run between gestures, since the tests read whatever points remain in both lists.
     */
    public void resetPoints() {
        mCheckPointsPrimary.clear();
        mCheckPointsSecondary.clear();
    }

}
