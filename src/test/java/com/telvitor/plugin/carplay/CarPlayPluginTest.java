/*
 * Checks CarPlay on the head unit, with the same home-screen setup and settings flow as Android
 * Auto. One test checks that the CarPlay sliders write to slot 1 of the preference store. The same
 * test then walks wireless pairing: a discovery broadcast adds a row for the device, a tap asks
 * for a bond, and bond-state broadcasts move the row's summary from not paired to pairing to
 * connected. The other test shows that an iPhone session alone makes the plugin ready and shown,
 * and that ending it undoes both.
 */
package com.telvitor.plugin.carplay;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.SeekBarPreference;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.carplay.ui.activity.PluginPreferencesActivity;
import com.telvitor.vlineservice.preferences.VLinePreferencesService;
import com.telvitor.vlineservice.vbase.VLineVBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CarPlay on the head unit: its settings with wireless pairing, and an iPhone's session picked from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class CarPlayPluginTest {

    private static final String CARPLAY = PluginID.CARPLAY.mPackage;
    private ActivityController<Launcher> home;
    private Launcher launcher;
    /**
     * Set by enableInSettings and read by the pairing test to find the rows.
     */
    private PreferenceFragment settings;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(Launcher.class).setup();
        launcher = home.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen goes with the test, so its grid's background work posts nothing to the next test's app. */
    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    private void pick() {
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(CARPLAY), CARPLAY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks CarPlay while it is off: its settings open, where the hidden switch turns it on. */
    private void enableInSettings() {
        pick();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), started.getComponent().getClassName());
        PluginPreferencesActivity screen = Robolectric.buildActivity(PluginPreferencesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen hosts its PreferenceFragment in R.id.content.
        settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        Preference activate = settings.findPreference("activate_carplay");
        // Eleven clicks on the activate row; the assertion after it shows CarPlay is then enabled.
        for (int tap = 0; tap < 11; tap++) {
            activate.performClick();
        }
        assertTrue(VLineVBaseService.isCarPlayEnabled());
    }

    @Test
    public void settingsKeepTheAudioInTheHeadUnitAndPairAnIPhone() {
        enableInSettings();
        // Each slider's listener must accept the value, and the store then holds it under slot 1.
        assertTrue(((SeekBarPreference) settings.findPreference("carplay_mic_gain")).callChangeListener(20));
        assertTrue(((SeekBarPreference) settings.findPreference("carplay_aec_delay")).callChangeListener(120));
        assertEquals(20, VLinePreferencesService.value("mic_gain", 1));
        assertEquals(120, VLinePreferencesService.value("aec_delay", 1));

        // discovery finds an iPhone offering wireless CarPlay (the class bit the head unit marks it with)
        BluetoothDevice iPhone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(iPhone).setName("Ann's iPhone");
        // The found broadcast carries the device, its name and a class built from a raw int; that
        // int ORs a separate bit with PHONE_SMART.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, iPhone)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Ann's iPhone")
                .putExtra(BluetoothDevice.EXTRA_CLASS, bluetoothClass(0x1000000 | BluetoothClass.Device.PHONE_SMART)));
        // Lets the settings' discovery receiver run before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Each found device gets a row keyed by its address, titled with its name, and marked not
        // paired.
        Preference row = settings.findPreference(iPhone.getAddress());
        assertEquals("Ann's iPhone", row.getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_cp_wireless_notpaired), row.getSummary().toString());

        // a tap pairs it (the Bluetooth stack takes the bond request)
        shadowOf(iPhone).setCreatedBond(true);
        row.performClick();
        // Bond changes are broadcast by hand: BONDING moves the row to "pairing", and the later
        // BONDED moves it to "connected".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, iPhone)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_cp_wireless_pairing), row.getSummary().toString());
        // paired, the head unit links it for wireless CarPlay
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, iPhone)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_cp_wireless_connected_ok), row.getSummary().toString());
    }

    /**
     * BluetoothClass has no public constructor here, so the int is written into a Parcel and read
     * back through CREATOR; the class value is that int.
     */
    private static BluetoothClass bluetoothClass(int value) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeInt(value);
        // Rewinds to the start so CREATOR reads the int just written.
        parcel.setDataPosition(0);
        BluetoothClass result = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    @Test
    public void anIPhonesSessionShowsCarPlay() throws Exception {
        enableInSettings();
        IStreamService service = StreamServiceConnection.getService();
        // Enabled in settings but with no iPhone session yet, the plugin is not ready.
        assertFalse(service.getPluginManager().isPluginReady(CARPLAY));

        // An iPhone session alone makes the plugin ready; picking it then puts CarPlay on screen.
        VLineVBaseService.iPhone(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPluginManager().isPluginReady(CARPLAY));
        pick();
        assertTrue(VLineVBaseService.isCarPlayShown());

        // Ending the session clears readiness and takes CarPlay off the screen.
        VLineVBaseService.iPhone(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getPluginManager().isPluginReady(CARPLAY));
        assertFalse(VLineVBaseService.isCarPlayShown());
    }
}
