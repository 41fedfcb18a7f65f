/*
 * An abstract test Application whose subclasses name the device model. onCreate sets that model
 * before the app starts, so the configuration chosen during start-up follows it. The static
 * helpers drive a test the way the head unit would: open the plugin's shortcut through
 * SplashActivity, wait until the stream service reports the plugin current and ready, and open the
 * MediaPanel it started. Then read the player's text or tap its buttons.
 */
package com.telvitor.vline;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.TestApp;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.plugin.PluginTests;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a car head unit: the device reports its model (a "vline" one, read by config.Config from Build.MODEL)
 * before the app starts, so the head-unit plugin set loads and the vendor services are bound (their stand-ins in
 * stubs/, through TestApp).
 */
public abstract class HeadUnitTestApp extends TestApp {

    protected abstract String model();

    @Override
    public void onCreate() {
        // The model is set and Config released before super.onCreate, so that start-up sees this
        // model.
        ShadowBuild.setModel(model());
        Config.release();
        super.onCreate();
    }

    /**
     * The driver taps the plugin's widget on the head unit's home screen: once the plugin is started and ready, the
     * media panel it brings up is opened.
     */
    public static MediaPanel openFromWidget(final String pluginPackage) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, SplashActivity.buildShortcutIntent(pluginPackage, App.get())).setup();
        // Idling the main looper for 100 ms lets messages posted with a delay run, not just the
        // ones due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final IStreamService service = StreamServiceConnection.getService();
        // The wait ends only when the plugin is both the current one and ready.
        PluginTests.settleUntil(() -> pluginPackage.equals(service.getCurrentPluginPkg())
                && service.getPluginManager().isPluginReady(pluginPackage));
        Intent opened;
        // Started intents are consumed in order until the MediaPanel one, so intents started
        // earlier are skipped.
        do {
            opened = shadowOf(App.get()).getNextStartedActivity();
        } while (!opened.getComponent().getClassName().equals(MediaPanel.class.getName()));
        // The panel is built from the intent the app started, so it gets that intent's extras.
        MediaPanel panel = Robolectric.buildActivity(MediaPanel.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    /** The track the panel's player shows, as title|artist|album. */
    public static String shown(MediaPanel panel) {
        // For example "Title|Artist|Album"; empty views give empty fields between the bars.
        return ((TextView) panel.findViewById(R.id.additional_title)).getText() + "|"
                + ((TextView) panel.findViewById(R.id.additional_artist)).getText() + "|"
                + ((TextView) panel.findViewById(R.id.additional_album)).getText();
    }

    /** Taps a button of the panel's player. */
    public static void tap(MediaPanel panel, int id) throws InterruptedException {
        Thread.sleep(600); // presses closer than half a second to a track change are dropped
        panel.findViewById(id).performClick();
        // Idling afterwards lets whatever the click posted to the main thread run before the test
        // checks the panel.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
