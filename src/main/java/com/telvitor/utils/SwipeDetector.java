/*
 * Answers, for the two events and the velocity a fling listener receives, whether the gesture was
 * a swipe in one of four directions. Each direction method measures travel from the start event e1
 * to the end event e2 along its own axis and applies one shared threshold test.
 */
package com.telvitor.utils;

import android.view.MotionEvent;

/**
 * Classifies a fling: it is a swipe in a direction when it travels more than minDistance pixels
 * that way and its speed on that axis is above minVelocity pixels per second.
 */
public class SwipeDetector {
    private final int mMinDistance;
    private final int mMinVelocity;

    public SwipeDetector(int minDistance, int minVelocity) {
        mMinDistance = minDistance;
        mMinVelocity = minVelocity;
    }

    public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
        // The distance is positive only when the finger moved left: going from x=500 to x=300
        // gives 200.
        return isSwipe(e1.getX() - e2.getX(), velocityX);
    }

    public boolean isSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX) {
        return isSwipe(e2.getX() - e1.getX(), velocityX);
    }

    public boolean isSwipeUp(MotionEvent e1, MotionEvent e2, float velocityY) {
        return isSwipe(e1.getY() - e2.getY(), velocityY);
    }

    public boolean isSwipeDown(MotionEvent e1, MotionEvent e2, float velocityY) {
        return isSwipe(e2.getY() - e1.getY(), velocityY);
    }

    private boolean isSwipe(float distance, float velocity) {
        // The distance is signed, so a move in the opposite direction never counts. The velocity's
        // sign is ignored, and both thresholds are strict.
        return distance > mMinDistance && Math.abs(velocity) > mMinVelocity;
    }
}
