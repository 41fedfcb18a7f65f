/*
 * Lets the user pick a gesture for one action and returns that choice to the screen that started
 * it for a result. onCreate reads the action key and a title from the launching intent. The nested
 * fragment inflates seven gesture preferences and registers the activity as their click listener.
 * A click maps the preference key to a gesture number, writes that number and the original action
 * into the launching intent, returns it with RESULT_OK and finishes.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;

public class GestureChangeableSettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * The action passed in by the caller, or null when the extra is missing; in that case "" is
     * put into the result.
     */
    private String mAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mAction = intent.getStringExtra(GestureSettingsActivity.ACTION_KEY);
            String actionName = intent.getStringExtra(GestureSettingsActivity.ACTION_NAME);
            // The title changes only when the caller supplied a name.
            if (actionName != null) {
                setTitle(actionName);
            }
        }
    }

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new GesturesPrefFragment();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Maps the clicked key to a gesture number, for example ACTION_Z_SWIPE to 5 and
        // ACTION_TWO_TAP to 8. The launching intent is reused as the result, so all of its extras
        // go back to the caller as well. An unknown key returns false and leaves this screen open.
        boolean handled = false;

        String action = preference.getKey();
        Intent intent = getIntent();

        switch (action) {
            case GestureSettingsActivity.ACTION_SWIPE_UP: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 3);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_Z_SWIPE: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 5);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_BACK_SWIPE: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 10);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_TWO_SWIPE_UP: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 7);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_TWO_SWIPE_DOWN: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 6);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_V_SWIPE: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 4);
                handled = true;
                break;
            }
            case GestureSettingsActivity.ACTION_TWO_TAP: {
                intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 8);
                handled = true;
                break;
            }
        }

        if (handled) {
            // The action is echoed back so the caller knows which action the chosen gesture
            // belongs to.
            intent.putExtra(GestureSettingsActivity.ACTION_KEY, (mAction != null) ? mAction : "");
            setResult(RESULT_OK, intent);
            finish();
        }

        return handled;
    }

    public static class GesturesPrefFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_gestures_changeable);

            // The host activity must implement OnPreferenceClickListener, and the XML must define
            // all seven keys, because findPreference returning null would throw on the next call.
            Preference.OnPreferenceClickListener listener = (Preference.OnPreferenceClickListener) getActivity();
            // Handle preference changes by a click
            findPreference(GestureSettingsActivity.ACTION_TWO_TAP).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_SWIPE_UP).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_Z_SWIPE).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_BACK_SWIPE).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_UP).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_DOWN).setOnPreferenceClickListener(listener);
            findPreference(GestureSettingsActivity.ACTION_V_SWIPE).setOnPreferenceClickListener(listener);
        }
    }
}
