package com.telvitor.plugin;

import android.app.Service;
import android.os.Looper;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the plugin tests share: the app's own stream service, and waiting for the plugin manager's thread. */
public final class PluginTests {

    private PluginTests() {
    }

    /** Binds the app's stream service anew when the one connected was left by an earlier test's app. */
    public static void bindStreamService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (((Service) StreamServiceConnection.getService()).getApplication() != App.get()) {
            StreamServiceConnection.get().onServiceDisconnected(null);
            StreamServiceConnection.get().connectStreamPlayerService();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper while plugin events pass the plugin manager's thread, until the condition holds (at most 5 s). */
    public static void settleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }
}
