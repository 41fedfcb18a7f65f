/*
 * Classifies a finished gesture into an IGestures code from two lists of check points, a primary
 * stroke and a secondary one. Callers fill the live lists from getPointsPrimary and
 * getPointsSecondary, call assumeGesture, and then clear them with resetPoints. assumeGesture runs
 * the shape tests in a fixed order and returns the first match, or -1. The tests read only point
 * counts and coordinates, with screen y growing downwards. The letter and arrow tests first reduce
 * the primary stroke with interpolate and, on a match, overwrite it with the reduced points.
 */
package com.telvitor.core.player.gesture;

import android.graphics.Point;

import java.util.ArrayList;

public class GestureRecognizer implements IGestures {
    /**
     * Minimum travel along y for a vertical stroke; MIN_H_DISTANCE is the same along x.
     */
    static final int MIN_V_DISTANCE = 80;
    static final int MIN_H_DISTANCE = 100;
    /**
     * V arms may differ in depth by this fraction. Vertical strokes allow sideways drift below 0.3
     * of their height, and horizontal ones allow drift below 0.4 of their width.
     */
    static final float SCALE_KOEFFICIENT = 0.2f;

    private ArrayList<Point> mCheckPointsPrimary = new ArrayList<>();
    private ArrayList<Point> mCheckPointsSecondary = new ArrayList<>();

    public static final int FIRST_POINT_INDEX = 0;
    public static final int LAST_POINT_INDEX = 1;
    public static final int TWO_POINTS = 2;

    /**
     * Order settles ties: multi-tap wins over everything, and V is tried before the left arrow,
     * which also uses three points. Single swipes need an empty secondary list, so they never
     * overlap the multi-swipes.
     */
    public int assumeGesture() {
        if (assumeMultiTap()) {
            return GESTURE_MULTI_TAP;
        }

        // assumeSwipeDown passes when the first point lies more than 80 below the last, so the
        // finger moved up the screen, hence GESTURE_SWIPE_UP; assumeSwipeUp is the mirror case.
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
     * True only when each list holds exactly one point.
     */
    private boolean assumeMultiTap() {
        if (!mCheckPointsSecondary.isEmpty() && !mCheckPointsPrimary.isEmpty() &&
                mCheckPointsPrimary.size() <= 1 && mCheckPointsSecondary.size() <= 1) {
            return true;
        }

        return false;
    }

    private boolean assumeSwipeDown() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }

        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        // первая точка ниже последней на экране
        return checkLineVerticalDown(mCheckPointsPrimary.get(LAST_POINT_INDEX),
                mCheckPointsPrimary.get(FIRST_POINT_INDEX));
    }

    private boolean assumeSwipeUp() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }

        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }

        // последняя точка ниже первой на экране
        return checkLineVerticalUp(mCheckPointsPrimary.get(LAST_POINT_INDEX),
                mCheckPointsPrimary.get(FIRST_POINT_INDEX));
    }

    private boolean assumeSwipeRight() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }

        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }
        return checkLineHorizontalRight(mCheckPointsPrimary.get(FIRST_POINT_INDEX),
                mCheckPointsPrimary.get(LAST_POINT_INDEX));
    }

    private boolean assumeSwipeLeft() {
        if (!mCheckPointsSecondary.isEmpty()) {
            return false;
        }
        if (mCheckPointsPrimary.size() != TWO_POINTS) {
            return false;
        }
        return checkLineHorizontalLeft(mCheckPointsPrimary.get(FIRST_POINT_INDEX),
                mCheckPointsPrimary.get(LAST_POINT_INDEX));
    }

    /**
     * Each stroke may have two or three points, and only its ends are compared, so a middle point
     * is ignored.
     */
    private boolean assumeMultiSwipeDown() {
        if (mCheckPointsPrimary.size() < TWO_POINTS || mCheckPointsPrimary.size() > 3
                || mCheckPointsSecondary.size() < TWO_POINTS || mCheckPointsSecondary.size() > 3) {
            return false;
        }
        return checkLineVerticalDown(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(mCheckPointsPrimary.size() - 1))
                && checkLineVerticalDown(mCheckPointsSecondary.get(FIRST_POINT_INDEX), mCheckPointsSecondary.get(mCheckPointsSecondary.size() - 1));
    }

    private boolean assumeMultiSwipeUp() {
        if (mCheckPointsPrimary.size() < TWO_POINTS || mCheckPointsPrimary.size() > 3
                || mCheckPointsSecondary.size() < TWO_POINTS || mCheckPointsSecondary.size() > 3) {
            return false;
        }
        return checkLineVerticalUp(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(mCheckPointsPrimary.size() - 1))
                && checkLineVerticalUp(mCheckPointsSecondary.get(FIRST_POINT_INDEX), mCheckPointsSecondary.get(mCheckPointsSecondary.size() - 1));
    }

    private boolean assumeMultiSwipeRight() {
        if (mCheckPointsPrimary.size() < TWO_POINTS || mCheckPointsSecondary.size() < TWO_POINTS) {
            return false;
        }
        boolean firstPrimary = checkLineHorizontalRight(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(LAST_POINT_INDEX));
        boolean secondSecondary = checkLineHorizontalRight(mCheckPointsSecondary.get(FIRST_POINT_INDEX), mCheckPointsSecondary.get(LAST_POINT_INDEX));
        return firstPrimary && secondSecondary;
    }

    private boolean assumeMultiSwipeLeft() {
        if (mCheckPointsPrimary.size() < TWO_POINTS || mCheckPointsSecondary.size() < TWO_POINTS) {
            return false;
        }
        boolean firstPrimary = checkLineHorizontalLeft(mCheckPointsPrimary.get(FIRST_POINT_INDEX), mCheckPointsPrimary.get(LAST_POINT_INDEX));
        boolean secondSecondary = checkLineHorizontalLeft(mCheckPointsSecondary.get(FIRST_POINT_INDEX), mCheckPointsSecondary.get(LAST_POINT_INDEX));
        return firstPrimary && secondSecondary;
    }

    private boolean assumeLetterV() {
        if (!mCheckPointsSecondary.isEmpty() || mCheckPointsPrimary.size() > 6) {
            return false;
        }
        // With exactly three points interpolate returns this same list, so nothing is copied back
        // below. With two points it also returns the list unchanged, and the size test rejects it.
        ArrayList<Point> temp = mCheckPointsPrimary;
        temp = interpolate(temp, 3);
        if (temp.size() != 3) {
            return false;
        }
        Point p1 = temp.get(0);
        Point p2 = temp.get(1);
        Point p3 = temp.get(2);

        // p2 - ниже p1 и p3
        if (p1.x > p2.x || p1.y > p2.y || p3.x < p2.x || p3.y > p2.y) {
            return false;
        }

        // проверка, что расстояния между p2 и p1 и между p3 и p2 примерно равны
        float diff = (float) (p2.y - p1.y) / (p2.y - p3.y);
        if (Math.abs(diff - 1) > SCALE_KOEFFICIENT) {
            return false;
        }

        // On a match the primary list's contents are replaced in place with the reduced points, so
        // getPointsPrimary then returns them.
        if (mCheckPointsPrimary != temp) {
            mCheckPointsPrimary.clear();
            for (Point p : temp) {
                mCheckPointsPrimary.add(p);
            }
        }

        return true;
    }

    private boolean assumeLetterZ() {
        if (!mCheckPointsSecondary.isEmpty() || mCheckPointsPrimary.size() > 8) {
            return false;
        }
        ArrayList<Point> temp = mCheckPointsPrimary;
        temp = interpolate(temp, 4);
        if (temp.size() != 4) {
            return false;
        }

        Point p1 = temp.get(0);
        Point p2 = temp.get(1);
        Point p3 = temp.get(2);
        Point p4 = temp.get(3);

        // Z shape: p2 lies right of p1 and p3, and p4 right of p3. In screen terms p1 sits above
        // p3, and p2 above both p3 and p4.
        if (p1.x > p2.x || p3.x > p2.x || p3.x > p4.x || p1.y > p3.y || p2.y > p4.y || p2.y > p3.y) {
            return false;
        }

        if (!checkLineHorizontalRight(p1, p2) || !checkLineHorizontalRight(p3, p4)) {
            return false;
        }

        if (mCheckPointsPrimary != temp) {
            mCheckPointsPrimary.clear();
            for (Point p : temp) {
                mCheckPointsPrimary.add(p);
            }
        }

        return true;
    }

    private boolean assumeArrowLeft() {
        if (!mCheckPointsSecondary.isEmpty() || mCheckPointsPrimary.size() > 6) {
            return false;
        }
        ArrayList<Point> temp = mCheckPointsPrimary;
        temp = interpolate(temp, 3);
        if (temp.size() != 3) {
            return false;
        }

        Point p1 = temp.get(0);
        Point p2 = temp.get(1);
        Point p3 = temp.get(2);

        // Left arrow shape: p2 lies left of p1 and p3, with p1 above it and p3 below it.
        if (p1.x < p2.x || p1.y > p2.y || p3.x < p2.x || p3.y < p2.y) {
            return false;
        }

        if (mCheckPointsPrimary != temp) {
            mCheckPointsPrimary.clear();
            for (Point p : temp) {
                mCheckPointsPrimary.add(p);
            }
        }

        return true;
    }

    private boolean checkLineVerticalDown(Point firstPointLine, Point secondPointLine) {
        final int minDistance = MIN_V_DISTANCE;
        // Passes when the stroke goes down by more than 80 and sideways by less than 0.3 of that.
        // For example (100,100) to (120,200) gives dy 100 and |dx| 20 < 30.
        return (secondPointLine.y - firstPointLine.y) > minDistance && Math.abs(secondPointLine.x - firstPointLine.x) < (SCALE_KOEFFICIENT+0.1f) * Math.abs(secondPointLine.y - firstPointLine.y);
    }

    private boolean checkLineVerticalUp(Point firstPointLine, Point secondPointLine) {
        final int minDistance = MIN_V_DISTANCE;

        return (firstPointLine.y - secondPointLine.y) > minDistance && Math.abs(secondPointLine.x - firstPointLine.x) < (SCALE_KOEFFICIENT+0.1f) * Math.abs(secondPointLine.y - firstPointLine.y);
    }

    private boolean checkLineHorizontalRight(Point firstPointLine, Point secondPointLine) {
        final int minDistance = MIN_H_DISTANCE;

        // Passes when the stroke goes right by more than 100 and vertically by less than 0.4 of
        // its width. For example (0,0) to (150,50) gives 50 < 60.
        return Math.abs(secondPointLine.y - firstPointLine.y) < (SCALE_KOEFFICIENT+0.2f) * Math.abs(secondPointLine.x - firstPointLine.x)
                && (secondPointLine.x - firstPointLine.x) > minDistance;
    }

    private boolean checkLineHorizontalLeft(Point firstPointLine, Point secondPointLine) {
        final int minDistance = MIN_H_DISTANCE;

        return Math.abs(secondPointLine.y - firstPointLine.y) < (SCALE_KOEFFICIENT+0.2f) * Math.abs(secondPointLine.x - firstPointLine.x)
                && (firstPointLine.x -secondPointLine.x) > minDistance;
    }

    /**
     * Shrinks a polyline to newNumber points by repeatedly merging the shortest segment, measured
     * as |dx| + |dy|, into a midpoint. The source comes back unchanged if it is null, too short or
     * already small enough, or if a segment to merge is longer than 200, so callers must check the
     * size. For example (0,0),(100,0),(110,10),(200,100) reduced to 3 has lengths 100, 20 and 180,
     * which gives (0,0),(105,5),(200,100).
     */
    private ArrayList<Point> interpolate(ArrayList<Point> source, int newNumber) {
        if (source == null || source.size() < 2 || newNumber >= source.size()) {
            return source;
        }

        int[] bounds = new int[source.size()-1];
        boolean[] merged = new boolean[source.size()];

        int iterations = source.size() - newNumber;

        for (int i = 0; i < source.size()-1; i++) {
            int dx = Math.abs(source.get(i+1).x - source.get(i).x);
            int dy = Math.abs(source.get(i+1).y - source.get(i).y);

            bounds[i] = dx + dy;
        }

        for (int i = 0; i < iterations; i++) {
            int min = -1;
            // Scans from the end with a strict comparison, so among equal lengths the
            // highest-index segment is merged first.
            for (int k = bounds.length-1; k >=0; k--) {
                if (merged[k]) {
                    continue;
                }
                if (min == -1 || bounds[min] > bounds[k]) {
                    min = k;
                }
            }
            final int maxBound = 200;
            if (bounds[min] > maxBound) {
                return source;
            }
            merged[min] = true;
        }

        ArrayList<Point> result = new ArrayList<>();

        Point previousMerged = null;
        // merged has one more slot than there are segments, and that last slot is never set, so a
        // pending merged point is always written out.
        for (int i = 0; i < merged.length; i++) {
            if (!merged[i]) {
                if (previousMerged == null) {
                    result.add(source.get(i));
                } else {
                    // The point that ends a merged run was already folded into previousMerged, so
                    // the merged point goes out in its place.
                    result.add(previousMerged);
                    previousMerged = null;
                }
            } else {
                if (previousMerged == null) {
                    previousMerged = new Point();
                    previousMerged.x = (source.get(i).x + source.get(i + 1).x) / 2;
                    previousMerged.y = (source.get(i).y + source.get(i + 1).y) / 2;
                } else {
                    // Consecutive merged segments chain: each next point is averaged with the
                    // running point, so later points weigh more than in a plain mean.
                    previousMerged.x = (previousMerged.x + source.get(i + 1).x) / 2;
                    previousMerged.y = (previousMerged.y + source.get(i + 1).y) / 2;
                }

            }
        }

        return result;
    }

    /**
     * Returns the live list, not a copy; callers add points to it, and a letter or arrow match
     * rewrites it.
     */
    public ArrayList<Point> getPointsPrimary() {
        return mCheckPointsPrimary;
    }

    public ArrayList<Point> getPointsSecondary() {
        return mCheckPointsSecondary;
    }

    public void resetPoints() {
        mCheckPointsPrimary.clear();
        mCheckPointsSecondary.clear();
    }

}
