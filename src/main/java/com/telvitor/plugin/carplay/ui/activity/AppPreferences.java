/*
 * Builds the CarPlay settings screen from the carplay_preference XML, where the activate_carplay
 * entry switches CarPlay startup between automatic and manual. The current flag is read from the
 * VLineManager base manager when the screen is created and again on each click. The entry's
 * summary is set to the auto or manual text to match that flag. Preferences for this screen are
 * scoped to Plugin.CARPLAY through getPref.
 */
package com.telvitor.plugin.carplay.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.telvitor.core.R;
import com.telvitor.core.player.ui.activity.BaseAppPreferences;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.plugin.Plugin;
import com.telvitor.vline.VLineManager;

public class AppPreferences extends BaseAppPreferences {

    public static final String GENERAL_CATEGORY_KEY = "general_category";
    public static final String ACTIVATE_CARPLAY_KEY = "activate_carplay";

    private PluginPreferences mPluginPreferences = new PluginPreferences(Plugin.CARPLAY);

    @Override
    protected PluginPreferences getPref() {
        return mPluginPreferences;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.carplay_preference);
        // The listener is registered on this activity, so clicks on this entry reach
        // onPreferenceClick below.
        Preference carplayAutopPref = findPreference(ACTIVATE_CARPLAY_KEY);
        carplayAutopPref.setOnPreferenceClickListener(this);
        if (VLineManager.getInstance().getVBaseManager().getCarPlayAutoStartup()) {
            carplayAutopPref.setSummary(R.string.settings_cp_act_auto);
        } else {
            carplayAutopPref.setSummary(R.string.settings_cp_act_manual);
        }
        if(mStatusBar != null) {
            mStatusBar.setTitle("CarPlay Settings");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, java.lang.String key) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true only for the activate_carplay key, which marks the click as handled; any
        // other key returns false.
        boolean mark = false;
        if (preference.getKey().equals(ACTIVATE_CARPLAY_KEY)) {
            boolean carPlayAutoStartup = VLineManager.getInstance().getVBaseManager().getCarPlayAutoStartup();
            VLineManager.getInstance().getVBaseManager().setCarPlayAutoStartup(!carPlayAutoStartup);
            // The summary follows the new value, which is the negation of the flag read before the
            // write: if the old flag was false, startup is now automatic.
            if (!carPlayAutoStartup) {
                preference.setSummary(R.string.settings_cp_act_auto);
            } else {
                preference.setSummary(R.string.settings_cp_act_manual);
            }
            mark = true;
        }
        return mark;
    }

}
