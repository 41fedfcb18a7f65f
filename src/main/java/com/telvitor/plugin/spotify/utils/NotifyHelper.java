/*
 * Delivers category-changed notifications to the plugin on the main thread, spacing them out with
 * one shared timestamp of the last scheduled post.
 */
package com.telvitor.plugin.spotify.utils;

import android.os.Handler;
import android.os.Looper;

import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;

public final class NotifyHelper {

    /**
     * Time at which the most recent post is scheduled to run, which may be in the future. It is
     * read and written only inside the synchronized postThrottled.
     */
    private static long lastUpdateTime = 0;

    public static void notifyCategoryUpdated(final IMediaDB.CATEGORY_TYPE categoryType) {
        postThrottled(new Runnable() {
            @Override
            public void run() {
                try {
                    Plugin.getInstance().notifyCategoryChanged(categoryType);
                } catch (IPlugin.NotInitializedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Posts to the main thread, keeping successive events at least THROTTLE ms apart.
    private static synchronized void postThrottled(Runnable action) {
        final long THROTTLE = 32L;
        long now = System.currentTimeMillis();
        long delta = now - lastUpdateTime;
        long delay = 0L;
        // Example: with the last post due at 1000, a call at 1010 gets delay 22 and a new mark of
        // 1032; a call at 1020 then sees delta -12, waits 44, and lands at 1064.
        if (delta < 0L) {
            delay = lastUpdateTime - now + THROTTLE;
        } else if (delta < THROTTLE) {
            delay = THROTTLE - delta;
        }
        SpotifyLogger.debug(NotifyHelper.class.getSimpleName(), "Sending update ui event with delay: " + delay);
        lastUpdateTime = now + delay;
        new Handler(Looper.getMainLooper()).postDelayed(action, delay);
    }
}
