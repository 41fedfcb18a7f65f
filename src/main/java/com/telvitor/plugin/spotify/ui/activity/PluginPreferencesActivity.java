/*
 * Hosts the Spotify plugin's settings screen. The activity installs a fragment that loads the
 * global Spotify plugin preferences from XML. The fragment hides the "cau_auto" entry, shows the
 * delete-cache entry only while a user is signed in, and handles clicks that open the cover-art
 * sources dialog or clear the plugin cache.
 */
package com.telvitor.plugin.spotify.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtResoursesDialog;
import com.telvitor.dashlinq.ui.preference.activity.AppCompatPreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.spotify.Plugin;

public class PluginPreferencesActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new PluginPreferenceFragment())
                    .commit();
        }
    }

    public static final class PluginPreferenceFragment extends BasePluginPreferenceFragment {

        /**
         * These keys must match the entries defined in R.xml.spotify_preference.
         */
        public static final String GENERAL_CATEGORY_KEY = "general_category";
        public static final String DELETE_CACHE_KEY = "delete_cache";

        /**
         * Holds the GLOBAL-scope preferences for the SPOTIFY plugin, which getPref hands to the
         * base fragment.
         */
        private PluginPreferences mPluginPreferences = new PluginPreferences(PluginID.SPOTIFY, IPlugin.PLUGIN_PREFERENCES_TYPE.GLOBAL);

        @Override
        protected PluginPreferences getPref() {
            return mPluginPreferences;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            super.onCreatePreferences(bundle, s);
            // The XML must be loaded before removePreference and findPreference, because both look
            // up entries that it defines.
            addPreferencesFromResource(R.xml.spotify_preference);

            removePreference(GENERAL_CATEGORY_KEY, "cau_auto");
            try {
                // With no current user, the delete-cache entry is removed. Otherwise this fragment
                // becomes its click listener. If the plugin is not initialized, the exception is
                // printed and the entry stays without a listener.
                if (Plugin.getInstance().getCurrentUser() == null)
                    removePreference(GENERAL_CATEGORY_KEY, DELETE_CACHE_KEY);
                else
                    findPreference(DELETE_CACHE_KEY).setOnPreferenceClickListener(this);
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            // The cover-art entry consumes the click and returns true. Delete-cache prints any
            // failure and then breaks out to return false.
            switch (key) {
                case "coverart_resouces":
                    new CoverArtResoursesDialog(getActivity()).show();
                    return true;
                case DELETE_CACHE_KEY:
                    try {
                        Plugin.getInstance().deleteCache();
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    } catch (IPlugin.NotInitializedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }

    }
}
