/*
 * Checks that SwipeDetector reports a swipe only when both the distance and the speed exceed its
 * limits, and only in the direction of movement.
 */
package com.telvitor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDetectorTest {

    /**
     * Only the coordinates matter to the detector here; the time and the action are fixed.
     */
    private static MotionEvent at(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    @Test
    public void swipeNeedsDistanceAndSpeed() {
        // The player's detector: more than 175 px and faster than 300 px/s.
        SwipeDetector detector = new SwipeDetector(175, 300);
        // 200 px to the right at 400 px/s passes both limits; the two following checks fail on
        // distance (150 px) and on speed (200 px/s).
        assertTrue(detector.isSwipeRight(at(100, 50), at(300, 60), 400));
        assertFalse(detector.isSwipeLeft(at(100, 50), at(300, 60), 400));
        assertFalse(detector.isSwipeRight(at(100, 50), at(250, 60), 400));
        assertFalse(detector.isSwipeRight(at(100, 50), at(300, 60), 200));
        // Moving from y 400 to y 100 with a negative velocity is a swipe up, not down.
        assertTrue(detector.isSwipeUp(at(0, 400), at(0, 100), -900));
        assertFalse(detector.isSwipeDown(at(0, 400), at(0, 100), -900));
    }
}
