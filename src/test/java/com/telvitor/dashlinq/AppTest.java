/*
 * Robolectric tests of the application object in three areas. Its creation registers it as the
 * process-wide instance, builds its state and sets up notification channels. The stream service it
 * binds lists the LOCAL and FINDMYCAR plugins. The keep-screen-on wake lock follows whether the
 * app is marked running. Each test gets the application Robolectric creates for it, and idles the
 * main looper so posted connections and broadcasts are delivered before asserting.
 */
package com.telvitor.dashlinq;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.plugin.PluginID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateSetsUpTheApp() {
        // The application here is TestApp, a subclass of App, so the cast holds.
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.get());
        assertNotNull(app.getState());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannels().size() > 0);
    }

    @Test
    public void streamServiceAnswersWithLoadedPlugins() throws Exception {
        // TestApp delivers the service binder by posting onServiceConnected to the main looper, so
        // the queue must run before getService has a service to answer with.
        shadowOf(Looper.getMainLooper()).idle();
        IStreamService service = StreamServiceConnection.getService();
        List<String> loaded = new ArrayList<>();
        for (IPluginManager.IPluginInfo plugin : service.getPluginManager().getPlugins()) {
            loaded.add(plugin.getPackage());
        }
        // The list of loaded packages is the failure message, so a missing plugin shows what was
        // loaded instead.
        assertTrue(loaded.toString(), loaded.contains(PluginID.LOCAL.mPackage));
        assertTrue(loaded.contains(PluginID.FINDMYCAR.mPackage));
    }

    @Test
    public void aStoppedAppHoldsNoScreenLockWhenTheChargerIsPluggedIn() {
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is in place before the running state
        // changes below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keep_screen_on", true).commit();
        // Starting and then stopping reaches the stopped state through a real transition rather
        // than the initial one.
        app.setAppRunning(true);
        app.setAppRunning(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestWakeLock is the last lock the power manager shadow handed out, so this checks
        // the most recent one.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // started again, the app takes the lock on the charger again
        app.setAppRunning(true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Leaves the app stopped again at the end of the test.
        app.setAppRunning(false);
    }
}
