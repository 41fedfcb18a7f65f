/*
 * Test helpers that poll instead of sleeping for a fixed time. settleUntil advances the main
 * looper by the real time that has passed while other threads work. async and readAll bound a
 * worker call or a cache read by the same limit. Two listeners record what a stream cache and the
 * stream service report, in lists that one thread can add to while another reads them.
 */
package com.telvitor.plugin;

import android.os.Bundle;
import android.os.Looper;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the plugin tests share: waiting for the app's threads, and what the stream service and a stream cache tell
 * their player.
 */
public final class PluginTests {

    /** A wait ends as soon as its condition holds; the limit only stops one that never does, however loaded the machine. */
    private static final long LIMIT_MS = 60000;

    private PluginTests() {
    }

    /**
     * Runs the main looper while the app's threads work (the plugin manager's, the plugins', the player's), its clock
     * in step with theirs, until the condition holds. A condition that throws does not hold yet.
     */
    public static void settleUntil(Callable<Boolean> condition) throws Exception {
        settleUntil("the condition", condition);
    }

    /** The same, naming what is waited for. */
    public static void settleUntil(String what, Callable<Boolean> condition) throws Exception {
        long start = System.nanoTime();
        long clock = start;
        while (!holds(condition)) {
            // Past the limit the condition is called once more outside holds(), so a condition
            // that throws fails the test with its own exception, and one that returns false fails
            // with the "timed out" message.
            if (System.nanoTime() - start > LIMIT_MS * 1000000) {
                assertTrue("timed out waiting for " + what, condition.call());
            }
            Thread.sleep(20);
            long now = System.nanoTime();
            // The looper's clock advances by the real time since the last step, not by a fixed
            // amount: after a 23 ms pause, 23 ms worth of delayed main-thread work becomes due,
            // keeping it in step with threads that run on real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
        }
    }

    /** Runs media DB work that may reach the network on a worker thread, as the browse screen's presenters do. */
    public static <T> T async(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // A fresh single thread for each call; get throws TimeoutException past the limit, and
            // shutdownNow then interrupts a call that is still running.
            return worker.submit(call).get(LIMIT_MS, TimeUnit.MILLISECONDS);
        } finally {
            worker.shutdownNow();
        }
    }

    /** Reads the stream cache to its end as the player's data source does: a read of nothing waits for the network. */
    public static byte[] readAll(IStreamCache cache) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + LIMIT_MS;
        // read returns -1 at the end and 0 while no data has arrived yet. Each zero read sleeps 10
        // ms, and once the limit has passed the assertion fails with the progress so far, such as
        // "read 4096 of 8192".
        for (int n; (n = cache.read(buffer, new int[8], 0, buffer.length)) != -1; ) {
            if (n > 0) {
                out.write(buffer, 0, n);
            } else {
                assertTrue("read " + out.size() + " of " + cache.length(), System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        return out.toByteArray();
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** What a stream cache tells its player, in order: "opened <title>", "error <type>", "cached"; its error message. */
    public static final class CacheEvents implements IStreamCache.IStreamCacheListener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * volatile, as onError may run on a different thread from the one calling finished().
         */
        public volatile String error;

        @Override
        public long getPositionMs() {
            // Always reports position 0 to the cache.
            return 0;
        }

        @Override
        public void onTrackUpdated(TrackCategoryItem track) {
        }

        @Override
        public void onOpened(TrackCategoryItem track) {
            events.add("opened " + track.getTitle());
        }

        @Override
        public void onError(IStreamCache.ERROR_TYPE error, String msg) {
            events.add("error " + error);
            // Kept as "TYPE: message" for assertion messages, while events gets only the type.
            this.error = error + ": " + msg;
        }

        @Override
        public void onCaching(int percent) {
        }

        @Override
        public void onCachingFinished() {
            events.add("cached");
        }

        @Override
        public void onCachingClose() {
        }

        /** Whether the cache has the whole track or gave up. */
        public boolean finished() {
            // Either outcome ends a wait: a finished download or any error.
            return events.contains("cached") || error != null;
        }
    }

    /** What the stream service tells its screens: the titles it reports playing, and its error messages. */
    public static final class ServiceEvents implements IStreamService.IStreamServiceCallback {
        public final List<String> playing = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();

        /** Listens to the app's stream service from now on. */
        public static ServiceEvents listen() throws Exception {
            ServiceEvents events = new ServiceEvents();
            StreamServiceConnection.getService().addCallback(events);
            return events;
        }

        @Override
        public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
            if (event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_ERROR_MESSAGE) {
                // Only error messages are kept, read from the event's bundle under the service's
                // error extra; all other events are ignored.
                errors.add(bundle.getString("com.telvitor.StreamService.extra.ERROR_MESSAGE"));
            }
        }

        @Override
        public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
            // Only states that are playing and name a track are recorded, once for every such
            // report, so the same title can appear several times in a row.
            if (state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY && state.mTrack != null) {
                playing.add(state.mTrack.getTitle());
            }
        }
    }
}
