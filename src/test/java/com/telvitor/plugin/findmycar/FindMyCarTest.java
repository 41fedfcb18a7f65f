/*
 * Drives the Find My Car plugin end to end under Robolectric. A car's Bluetooth address is saved
 * in the preferences, its A2DP route is added and removed and its ACL disconnect is broadcast; the
 * host then starts LocationService with REMEMBER_CAR_POSITION, and the test feeds it GPS fixes.
 * Tapping the plugin's tile afterwards opens a VIEW intent at the stored position. setUp grants
 * fine location and enables GPS before each test, and tearDown clears the shadow's static link
 * flag so no test inherits another's audio link. Other tests cover the dialog shown when no car
 * device is saved, the fallback to the last known location, and the kept position when permission
 * is denied.
 */
package com.telvitor.plugin.findmycar;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioSystem;
import android.media.MediaRouter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.plugin.PluginID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where is My Car: the car's position is stored when its Bluetooth audio goes, and the plugin's tile opens a map at
 * it, or asks for the car's Bluetooth device first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = FindMyCarTest.ShadowA2dpOutput.class)
public class FindMyCarTest {

    /** The audio system's A2DP output: available while the car's Bluetooth audio is linked. */
    @Implements(AudioSystem.class)
    public static class ShadowA2dpOutput extends ShadowAudioSystem {
        /**
         * Static, so it is shared by every test in the run. Tests set it just before changing the
         * Bluetooth route, and tearDown resets it to false.
         */
        static boolean sLinked;

        @Implementation
        protected static int getDeviceConnectionState(int device, String address) {
            // Answers 1 only when device is 0x80 and sLinked is true, and 0 for any other device
            // or address. For example, device 0x80 reads 0 once sLinked has been cleared before
            // the route is removed.
            return device == 0x80 && sLinked ? 1 : 0;
        }
    }

    private App app;
    private LocationManager locations;
    private Launcher launcher;

    @Before
    public void setUp() {
        // The test works on the application object itself, so shadowOf(app) records every activity
        // and service the host starts.
        app = App.get();
        // The service needs fine location to take fixes. The permission test revokes it again with
        // denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabled so that the GPS provider, which every fix and the last known location below come
        // from, counts as available.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        ShadowA2dpOutput.sLinked = false;
    }

    private void startLauncher() throws Exception {
        // Takes the home screen through its full lifecycle, then runs the main looper so its
        // posted startup work has finished before a test changes routes or taps tiles.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the plugin's tile on the home screen and opens the screen it starts. */
    private FindMyCarActivity tapTile() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drains activities started earlier, such as the FINISH_APP splash intent.
        // As a result, the intent read just below is the one this tap starts.
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(PluginID.FINDMYCAR.mPackage), PluginID.FINDMYCAR.mPackage);
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The tap must resolve to FindMyCarActivity. The screen is then built from that same
        // intent, so it receives whatever extras the host put in it.
        assertEquals(FindMyCarActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(FindMyCarActivity.class, screen).setup().get();
    }

    private void gpsFix(double latitude, double longitude) {
        // Advances the looper by one second before each fix, so successive fixes carry later
        // times. Robolectric's SystemClock moves with the looper, so elapsedRealtimeNanos grows
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the simulated fix is
        // a complete location.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** The location service as the host starts it on the app's request. */
    private LocationService startedLocationService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(LocationService.REMEMBER_CAR_POSITION, false));
        // Robolectric only records startService calls, so the recorded intent is checked and then
        // replayed: the service is created and gets onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void storesWhereTheCarWasLeftAndOpensMapsAtIt() throws Exception {
        // getRemoteDevice only builds a device object for this address, which is enough to put it
        // into the disconnect broadcast below.
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Saving the address under bluetooth_connections marks this device as the car. The dialog
        // test leaves the key unset and gets the dialog instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_connections", car.getAddress()).commit();
        startLauncher();
        MediaRouter router = (MediaRouter) app.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Set before the route is added, so the audio system reports A2DP linked at the moment the
        // route appears.
        ShadowA2dpOutput.sLinked = true;
        shadowOf(router).addBluetoothRoute();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) ;

        // the car's Bluetooth goes: its audio route, then its link, which closes the app
        ShadowA2dpOutput.sLinked = false;
        // Services started while connecting were drained by the loop above, so the next started
        // service is the one the disconnect causes.
        shadowOf(router).removeBluetoothRoute();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        shadowOf(Looper.getMainLooper()).idle();
        LocationService service = startedLocationService();
        // The disconnect does two things: it starts LocationService and it starts an activity
        // carrying FINISH_APP, which closes the app.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(SplashActivity.FINISH_APP, false));
        // Three fixes a second apart. The stored position is the last one, 52.3,13.3, as the map
        // URL below confirms.
        gpsFix(52.1, 13.1);
        gpsFix(52.2, 13.2);
        gpsFix(52.3, 13.3);
        // Thirty more seconds of looper time let the service finish its work and call stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A maps activity with an http VIEW filter is registered so the intent the screen starts
        // resolves. The package exists only for this test.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, view);
        FindMyCarActivity screen = tapTile();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The third fix's latitude and longitude, 52.3 and 13.3, appear as q=52.3,13.3, followed
        // by the label (My Car).
        assertEquals("http://maps.google.com/maps?q=52.3,13.3(My Car)&iwloc=A&hl=es", map.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void asksForTheCarsBluetoothDeviceFirst() throws Exception {
        // No car device is saved here, so the tile's screen starts the missing-connections
        // activity instead of a map.
        startLauncher();
        FindMyCarActivity screen = tapTile();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        DisplayMissingBluetoothConnectionsActivity dialogHost = Robolectric.buildActivity(DisplayMissingBluetoothConnectionsActivity.class, ask).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is the host's first fragment, and its positive button leads to settings.
        DialogFragment fragment = (DialogFragment) dialogHost.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(dialogHost).getNextStartedActivity();
        assertEquals(AppPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        // Settings open directly on bluetooth_connections, the same key the first test fills in.
        assertEquals("bluetooth_connections", settings.getStringExtra("pref_scr_key"));
        assertTrue(dialogHost.isFinishing());
    }

    @Test
    public void withoutFixesTheLastKnownPositionIsStoredAndReadBack() {
        // A last known GPS location is set and no fixes are simulated, so the service has nothing
        // newer and stores this one.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER) {{
            setLatitude(48.5);
            setLongitude(9.25);
            setTime(System.currentTimeMillis());
        }});
        app.startService(new Intent(app, LocationService.class).putExtra(LocationService.REMEMBER_CAR_POSITION, true));
        LocationService service = startedLocationService();
        // Sixty seconds of looper time pass without any fix, and the service still stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // getLastPossibleLocation reads the stored position back; it is compared within 1e-6.
        Location car = LocationService.getLastPossibleLocation(app);
        assertEquals(48.5, car.getLatitude(), 1e-6);
        assertEquals(9.25, car.getLongitude(), 1e-6);
    }

    @Test
    public void withoutLocationPermissionTheStoredCarPositionIsKept() {
        // A position of 48.5,9.25 is stored as strings under the keys the service writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_location_latitude", "48.5").putString("last_location_longitude", "9.25").commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.startService(new Intent(app, LocationService.class).putExtra(LocationService.REMEMBER_CAR_POSITION, true));
        LocationService service = startedLocationService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With permission denied, the service stops without overwriting, so the latitude string is
        // still 48.5.
        assertEquals("48.5", PreferenceManager.getDefaultSharedPreferences(app).getString("last_location_latitude", null));
    }
}
