/*
 * Camera plugin settings screen. The fragment loads camera_preference and listens on three
 * activate_camera entries; a click on any of them opens CameraBackground with a matching cam_index
 * extra, but only when a VLineManager instance already exists. When the fragment pauses, it stops
 * the camera stream.
 */
package com.telvitor.plugin.camera.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.BasePreferenceActivity;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.PluginID;
import com.telvitor.vline.VLineManager;

public class PluginPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new PluginPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mStatusBar != null) {
            // The status bar may be null, so the title is set only when it exists.
            mStatusBar.setTitle("VLine Camera");
        }
    }

    public static final class PluginPreferenceFragment extends BasePluginPreferenceFragment {

        /**
         * Same plugin preference store as CameraBackground, returned to the base fragment by
         * getPref.
         */
        private PluginPreferences preferences = new PluginPreferences(PluginID.CAMERA);

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            super.onCreatePreferences(bundle, s);
            addPreferencesFromResource(R.xml.camera_preference);
            Preference pref = findPreference("activate_camera_1");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("activate_camera_2");
            pref.setOnPreferenceClickListener(this);
            pref = findPreference("activate_camera_3");
            pref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onPause() {
            // Stops the stream only if a manager already exists; none is created here.
            super.onPause();
            VLineManager mVLineManager = VLineManager.getInstance();
            if (mVLineManager != null) {
                mVLineManager.getVBaseManager().stopCameraStream();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }

        @Override
        protected PluginPreferences getPref() {
            return preferences;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Handles only the three activate_camera keys; any other key returns false.
            boolean result = false;
            String key = preference.getKey();
            if (key.equals("activate_camera_1") ||
                    key.equals("activate_camera_2") ||
                    key.equals("activate_camera_3")) {
                launchCamera(key);
                result = true;
            }
            return result;
        }

        private void launchCamera(String pref) {
            // When no VLineManager instance exists, the click is consumed but nothing is launched.
            VLineManager mVLineManager = VLineManager.getInstance();
            if (mVLineManager != null) {
                // Example: activate_camera_1 gives 1, activate_camera_2 gives 2 and
                // activate_camera_3 gives 0. Only cam_index is set, so CameraBackground uses its
                // defaults for the action and full-screen extras.
                int camIndex = pref.equals("activate_camera_2") ? 2 : 1;
                camIndex = pref.equals("activate_camera_3") ? 0 : camIndex;
                Intent intent = new Intent(getActivity(), CameraBackground.class);
                intent.putExtra("cam_index", camIndex);
                startActivity(intent);
            }
        }
    }


}
