/*
 * Provides the local plugin's settings screen. The activity builds a fragment from its intent
 * extras, and the fragment shows the media path, a rescan entry and a cover-art dialog entry. The
 * path summary comes from saved state, then from the launch extras, and otherwise from the music
 * directory. Choosing a new folder in the file manager, or pressing rescan, calls
 * Plugin.scanMediaDB through the plugin's static instance. The USB branch switches media storage
 * back to local instead of scanning.
 */
package com.telvitor.plugin.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtResourcesDialog;
import com.telvitor.dashlinq.ui.customElements.filemanager.FileManagerActivity;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.utils.FileUtils;

import java.io.File;

import static com.telvitor.plugin.IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    /**
     * Hands the launch extras, including the "mPath" set by Plugin, to the fragment as its
     * arguments.
     */
    @Override
    protected BasePreferenceFragment instantiateFragment() {
        PluginPreferenceFragment fragment = new PluginPreferenceFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static final class PluginPreferenceFragment extends BasePluginPreferenceFragment {
        /**
         * Global preferences of the local plugin, exposed to the base fragment through getPref.
         */
        private PluginPreferences preferences =
                new PluginPreferences(PluginID.LOCAL, PLUGIN_PREFERENCES_TYPE_GLOBAL);

        private void removeGmcsPreference() {
            removePreference("gmcs");
        }

        private void removePurchasesPreference() {
            removePreference("purchases");
        }

        @Override
        protected PluginPreferences getPref() {
            return preferences;
        }

        /**
         * Handles the file manager result for request code 1. A non-empty path that differs from
         * the shown summary becomes the new summary. On USB storage the media storage is switched
         * back to local; otherwise the rescan entry is disabled and the new path is scanned.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Preference pref = findPreference("key_media_path_for_view");

                    String path = null;
                    if (data.getData() != null) {
                        path = data.getData().getPath();
                    }

                    // Choosing the folder that is already shown does nothing, so no redundant scan
                    // is started.
                    if (pref != null && !TextUtils.isEmpty(path) && !path.contentEquals(pref.getSummary())) {
                        pref.setSummary(path);

                        if (MediaStorage.get().isUsbStorage()) {
                            MediaStorage.get().switchStorage(getPrefContext(), MediaStorage.STORAGE.LOCAL, true);
                        } else {
                            findPreference("media_rescan").setEnabled(false);
                            scanMediaPath(path);
                        }
                    }
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            addPreferencesFromResource(R.xml.local_preference);

            findPreference("media_rescan").setOnPreferenceClickListener(this);

            Preference pref = findPreference("key_media_path_for_view");
            // Saved state is checked before the launch arguments, so a recreated screen keeps a
            // path picked in the file manager.
            String mPath = resolveMediaPath(savedInstanceState);
            pref.setSummary(mPath);
            pref.setOnPreferenceClickListener(this);
            pref.setIcon(null);

            findPreference("coverart_resouces").setOnPreferenceClickListener(this);

            findPreference("cau_auto").setOnPreferenceClickListener(this);

            removePurchasesPreference();
            removeGmcsPreference();
            removePreference("cau_auto");
        }

        @Override
        protected void onEnableScanButton(boolean enable) {
            findPreference("media_rescan").setEnabled(enable);
        }

        /**
         * Returns true for handled keys and false for any other. Rescan disables itself and scans
         * the path shown in the summary. The path entry opens the file manager at that path with
         * request code 1, and the result arrives in onActivityResult.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Context context = getPrefContext();
            String key = preference.getKey();

            switch (key) {
                case "cau_auto":
                    break;
                case "media_rescan":
                    preference.setEnabled(false);
                    Preference pathPref = findPreference("key_media_path_for_view");
                    scanMediaPath((String) pathPref.getSummary());
                    break;
                case "key_media_path_for_view":
                    String path = (String) preference.getSummary();
                    Intent intent = new Intent();
                    intent.setClass(context, FileManagerActivity.class);
                    intent.setData(FileUtils.getUri(new File(path)));
                    startActivityForResult(intent, 1);
                    break;
                case "coverart_resouces":
                    CoverArtResourcesDialog dlg = new CoverArtResourcesDialog(context);
                    dlg.show();
                    break;
                case "gmcs":
                case "purchases":
                default:
                    return false;
            }

            return true;
        }

        /**
         * Stores the summary under "mPath", the same key the launch intent uses, so
         * resolveMediaPath reads either source the same way.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            Preference pref = findPreference("key_media_path_for_view");
            if (pref != null) {
                outState.putCharSequence("mPath", pref.getSummary());
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = getPreferenceScreen().findPreference(key);
            if ("key_media_path_for_view".equals(key)) {
                preference.setSummary(preference.getSummary());
            }
        }

        /**
         * When the plugin has no registered instance, the exception message is shown as a toast
         * instead of a scan being requested.
         */
        private void scanMediaPath(String mediaPath) {
            try {
                Plugin.getInstance().scanMediaDB(mediaPath);
            } catch (IPlugin.NotInitializedException e) {
                showToast(e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Falls back from saved state to the fragment arguments. If neither yields a non-empty
         * "mPath", the music directory's absolute path is used, so the result is never empty.
         */
        private String resolveMediaPath(Bundle savedInstanceState) {
            String mPath = null;

            if (savedInstanceState == null) {
                savedInstanceState = getArguments();
            }

            if (savedInstanceState != null) {
                mPath = savedInstanceState.getString("mPath");
            }

            if (TextUtils.isEmpty(mPath)) {
                mPath = Preferences.getMusicDirectory().getAbsolutePath();
            }

            return mPath;
        }

    }

}
