package com.telvitor.dashlinq;

import com.telvitor.utils.Logger;

/**
 * Stand-in for the app's Google Analytics events (the analytics library is not served here): an
 * event is only logged.
 */
public class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    public static void sendMessage(String category, String action) {
        Logger.d(TAG, "event " + category + ": " + action);
    }
}
