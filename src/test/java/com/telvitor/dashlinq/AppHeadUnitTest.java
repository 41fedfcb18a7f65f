/*
 * Builds the home screen under HeadUnitApp, then checks what the head-unit start left behind. Both
 * vendor service managers must be connected, the boot animation flag cleared, the head-unit
 * plugins loaded without the car finder, and the AV-in widget not disabled. The vendor bindings
 * reach the app through posts to the main looper (TestApp.bindService), so the test advances the
 * looper before checking anything. closeHome destroys the screen after each test.
 */
package com.telvitor.dashlinq;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.vline.VLineManager;
import com.telvitor.vline.widgets.AvInWidgetProvider;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started on a car head unit: it binds the vendor's services, ends the boot animation and loads the head-unit plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AppHeadUnitTest {

    private ActivityController<Launcher> home;

    /** The home screen goes with the test, so its grid's background work posts nothing to the next test's app. */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    @Test
    public void startsOnTheHeadUnit() throws Exception {
        home = Robolectric.buildActivity(Launcher.class).setup();
        // Runs the main looper over 500 ms of its clock, so work posted with delays up to then
        // also runs, the posted service connections among it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(VLineManager.getInstance().getVBaseManager().isConnected());
        assertTrue(VLineManager.getInstance().getVLineMediaServiceManager().isConnected());
        assertFalse("the boot animation ends once the base service is bound", VLineVBaseService.isBootAnimationShown());
        List<String> plugins = new ArrayList<>();
        // The names come from the plugin manager of the stream service the launcher bound.
        for (IPluginManager.IPluginInfo plugin : StreamServiceConnection.getService().getPluginManager().getPlugins()) {
            plugins.add(plugin.getName());
        }
        // containsAll lets further plugins through; the failure message prints the names found.
        assertTrue(plugins.toString(), plugins.containsAll(Arrays.asList("Android Auto", "Apple iTunes", "Apple CarPlay", "AV IN")));
        assertFalse("no finding the car from inside it", plugins.contains("Where is My Car"));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Either the default or the enabled state passes; only an explicit disable fails.
        assertNotEquals("the head-unit widgets stay", PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), AvInWidgetProvider.class)));
    }
}
