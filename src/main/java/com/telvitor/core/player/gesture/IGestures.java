/*
 * Integer codes for gesture kinds, from 0 to 14; GestureRecognizer.assumeGesture returns some of
 * them, or -1 when no shape matches.
 */
package com.telvitor.core.player.gesture;

public interface IGestures {
    int GESTURE_SWIPE_DOWN = 0;
    int GESTURE_SWIPE_LEFT = 1;
    int GESTURE_SWIPE_RIGHT = 2;
    int GESTURE_SWIPE_UP = 3;

    int GESTURE_LETTER_V = 4;
    int GESTURE_LETTER_Z = 5;

    int GESTURE_MULTI_SWIPE_DOWN = 6;
    int GESTURE_MULTI_SWIPE_UP = 7;

    int GESTURE_MULTI_TAP = 8;
    int GESTURE_SINGLE_TAP = 9;

    int GESTURE_ARROW_LEFT = 10;
    int GESTURE_ARROW_RIGHT = 11;
    int GESTURE_SINGLE_PRESS = 12;

    int GESTURE_MULTI_SWIPE_LEFT = 13;
    int GESTURE_MULTI_SWIPE_RIGHT = 14;
}
