/*
 * Acts as a launch trampoline. If no Bluetooth devices are saved, it opens the missing-Bluetooth
 * dialog activity. Otherwise it opens a map of the last stored car location. It then finishes
 * itself at once.
 */
package com.telvitor.plugin.findmycar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SidePanelConfigurationActivity;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.ViewUtils;

public class FindMyCarActivity extends SidePanelConfigurationActivity {

    private Intent buildMapsIntent() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Builds a maps query from the stored latitude and longitude, defaulting each to "0" and
        // turning decimal commas into dots, so "41,38" and "2,17" give q=41.38,2.17(My Car).
        String url = "http://maps.google.com/maps?q=" + sp.getString("last_location_latitude", "0").replace(",", ".") + "," + sp.getString("last_location_longitude", "0").replace(",", ".") + "(My Car)&iwloc=A&hl=es";
        return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[] deviceAddresses = AppPreferencesActivity.getSavedBTDevices(this);
        if (deviceAddresses.length == 0) {
            startActivity(new Intent(this, DisplayMissingBluetoothConnectionsActivity.class));
        } else {
            Intent i = buildMapsIntent();
            // resolveActivity returns null when no installed app handles the view intent; starting
            // it anyway would throw ActivityNotFoundException, so a toast is shown instead.
            boolean mapsInstalled = i.resolveActivity(getPackageManager()) != null;
            if (mapsInstalled)
                startActivity(i);
            else
                ViewUtils.showToast(this, R.string.maps_not_installed);
        }

        // Runs after either branch, so this activity does not stay on the back stack.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies full-screen mode each time the window regains focus.
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }

}
