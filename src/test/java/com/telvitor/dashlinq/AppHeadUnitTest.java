package com.telvitor.dashlinq;

import android.os.Looper;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started on a car head unit: it binds the vendor's services and loads the head-unit plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AppHeadUnitTest {

    @Test
    public void startsOnTheHeadUnit() throws Exception {
        Robolectric.buildActivity(Launcher.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(VLineManager.getInstance().getVBaseManager().isConnected());
        assertFalse("the boot animation ends once the base service is bound", VLineVBaseService.isBootAnimationShown());
        List<String> plugins = new ArrayList<>();
        for (IPluginManager.IPluginInfo plugin : StreamServiceConnection.getService().getPluginManager().getPlugins()) {
            plugins.add(plugin.getName());
        }
        System.out.println(plugins);
        assertTrue(plugins.toString(), plugins.containsAll(java.util.Arrays.asList("Android Auto", "Apple iTunes", "Apple CarPlay", "AV IN")));
    }
}
