/*
 * Checks that BaseIntentService stops itself only after the work for its latest start has
 * returned. SlowService blocks in onHandleIntent on a latch the test releases, while the test
 * reads the service shadow's stop-self state. The work runs on a real worker thread, so the test
 * first waits for the work to start, then polls for the stop after letting the work finish.
 */
package com.telvitor.dashlinq.service;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseIntentServiceTest {

    /** A service whose work for an intent lasts until the test lets it finish. */
    public static class SlowService extends BaseIntentService {
        /**
         * working tells the test that handling has begun; finish is the test's signal to return.
         */
        final CountDownLatch working = new CountDownLatch(1);
        final CountDownLatch finish = new CountDownLatch(1);

        public SlowService() {
            super("SlowService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Runs the base class's handling before blocking, so its bookkeeping for the start is
            // in place.
            super.onHandleIntent(intent);
            working.countDown();
            try {
                // The 10-second bound keeps a failing test from leaving the worker blocked for
                // good.
                finish.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void theServiceStopsOnlyOnceTheWorkForItsLastStartIsDone() throws Exception {
        // startCommand(0, 1) starts with flags 0 and start id 1, the id later expected in
        // getStopSelfId.
        SlowService service = Robolectric.buildService(SlowService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(service.working.await(10, TimeUnit.SECONDS));
        // Running whatever is queued on the service's looper means a stop posted before the work
        // ends would already show here.
        shadowOf(service.mServiceLooper).idle();
        assertFalse("stopped while its work runs", shadowOf(service).isStoppedBySelf());

        service.finish.countDown();
        long end = System.currentTimeMillis() + 10000;
        // The stop comes from the worker thread once onHandleIntent returns, so the test polls for
        // up to 10 seconds rather than idling a looper.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(service).getStopSelfId());
    }
}
