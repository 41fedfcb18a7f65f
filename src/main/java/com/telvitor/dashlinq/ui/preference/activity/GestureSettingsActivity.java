/*
 * Lists seven actions. Each action is bound to a gesture number (3, 4, 5, 6, 7, 8 or 10), and the
 * binding is stored as the action key under "gesture_key" plus that number in the global plugin
 * preferences. Clicking an action opens GestureChangeableSettingsActivity for a result.
 * onActivityResult passes the returned gesture to reorderGestures, which swaps it with the
 * action's current gesture, and then calls redrawGestures, which gives each action the icon of its
 * gesture. The preferences come from the stream service, or from a new default instance when the
 * service fails.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.DrawableRes;
import androidx.preference.Preference;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

public class GestureSettingsActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceClickListener {

    public static final String TAG = GestureSettingsActivity.class.getSimpleName();

    public static final String ACTION_KEY = "action_key";
    /**
     * Its value is also the literal prefix of the stored keys, for example "gesture_key" + 5.
     */
    public static final String GESTURE_KEY = "gesture_key";
    public static final String ACTION_NAME = "action_name";

    /**
     * These constants are preference keys in the XML screens as well as the values stored for each
     * gesture number.
     */
    public static final String ACTION_SWIPE_LEFT = "gestures_swipe_left";
    public static final String ACTION_SWIPE_RIGHT = "gestures_swipe_right";
    public static final String ACTION_SWIPE_UP = "gestures_swipe_up";
    public static final String ACTION_SWIPE_DOWN = "gestures_swipe_down";
    public static final String ACTION_TWO_SWIPE_LEFT = "gestures_two_swipe_left";
    public static final String ACTION_TWO_SWIPE_RIGHT = "gestures_two_swipe_right";
    public static final String ACTION_TWO_SWIPE_UP = "gestures_two_swipe_up";
    public static final String ACTION_TWO_SWIPE_DOWN = "gestures_two_swipe_down";
    public static final String ACTION_BACK_SWIPE = "gestures_swipe_back";
    public static final String ACTION_Z_SWIPE = "gestures_swipe_z";
    public static final String ACTION_V_SWIPE = "gestures_swipe_v";
    public static final String ACTION_TWO_TAP = "gestures_two_tap";

    private static final int GESTURE_REQUEST_CODE = 1;

    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new GesturesPrefFragment();
    }

    @Override
    protected void onActivityResult(int actionRequest, int resultCode, Intent data) {

        if (actionRequest == GESTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String action = data.getStringExtra(ACTION_KEY);
            // When the extra is missing, the gesture defaults to 3, the number whose default
            // action is ACTION_SWIPE_UP.
            int gesture = data.getIntExtra(GESTURE_KEY, 3);
            if (Logger.DEBUG) {
                Logger.d(TAG, "onActivityResult: action=" + actionRequest + " gesture=" + gesture);
            }

            reorderGestures(action, gesture);

            redrawGestures();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each of the seven actions opens the picker, which receives the action key and the
        // preference title for display. Other keys return false.
        boolean handled = false;

        String action = preference.getKey();

        switch (action) {
            case ACTION_SWIPE_UP:
            case ACTION_Z_SWIPE:
            case ACTION_BACK_SWIPE:
            case ACTION_TWO_SWIPE_UP:
            case ACTION_TWO_SWIPE_DOWN:
            case ACTION_V_SWIPE:
            case ACTION_TWO_TAP: {
                Intent chartsIntent = new Intent();
                chartsIntent.setClass(this, GestureChangeableSettingsActivity.class);
                chartsIntent.putExtra(ACTION_KEY, action);
                chartsIntent.putExtra(ACTION_NAME, preference.getTitle());
                startActivityForResult(chartsIntent, GESTURE_REQUEST_CODE);
                handled = true;
                break;
            }
        }

        return handled;
    }

    /**
     * Finds the number that currently holds the action by checking each number's stored value, or
     * its default action when nothing is stored; the first match wins, and 3 is used when none
     * matches. It then swaps the two numbers. For example, with the defaults, moving
     * ACTION_V_SWIPE (on 4) to 5 reads ACTION_Z_SWIPE from 5, writes it under 4 and writes
     * ACTION_V_SWIPE under 5. When both numbers are the same, the second write stores the action
     * again, so nothing changes.
     */
    private static void reorderGestures(String action, int gesture) {
        PluginPreferences pluginPreferences = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        String actionOfGesture;

        int gestureOfAction = 3;

        if (action.equals(pluginPreferences.getString("gesture_key" + 3, ACTION_SWIPE_UP)))
            gestureOfAction = 3;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 5, ACTION_Z_SWIPE)))
            gestureOfAction = 5;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 10, ACTION_BACK_SWIPE)))
            gestureOfAction = 10;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 7, ACTION_TWO_SWIPE_UP)))
            gestureOfAction = 7;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 6, ACTION_TWO_SWIPE_DOWN)))
            gestureOfAction = 6;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 4, ACTION_V_SWIPE)))
            gestureOfAction = 4;
        else if (action.equals(pluginPreferences.getString("gesture_key" + 8, ACTION_TWO_TAP)))
            gestureOfAction = 8;
        // Swap gestures
        actionOfGesture = pluginPreferences.getString("gesture_key" + gesture, "");
        // An empty value means nothing is stored for this number yet, so its default action is
        // used for the swap.
        if (actionOfGesture.length() == 0)
            switch (gesture) {
                case 3:
                    actionOfGesture = ACTION_SWIPE_UP;
                    break;
                case 5:
                    actionOfGesture = ACTION_Z_SWIPE;
                    break;
                case 10:
                    actionOfGesture = ACTION_BACK_SWIPE;
                    break;
                case 7:
                    actionOfGesture = ACTION_TWO_SWIPE_UP;
                    break;
                case 6:
                    actionOfGesture = ACTION_TWO_SWIPE_DOWN;
                    break;
                case 4:
                    actionOfGesture = ACTION_V_SWIPE;
                    break;
                case 8:
                    actionOfGesture = ACTION_TWO_TAP;
                    break;
            }

        pluginPreferences.applyString("gesture_key" + gestureOfAction, actionOfGesture);

        pluginPreferences.applyString("gesture_key" + gesture, action);

    }

    /**
     * Falls back to a new global PluginPreferences with a null first argument when the service
     * throws or returns null; both cases are logged. Every icon update calls this again.
     */
    private static PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE type) {
        PluginPreferences pluginPreferences = null;
        try {
            pluginPreferences = StreamServiceConnection.getService().getPluginPreferences(type);
            if (pluginPreferences != null) {
                return pluginPreferences;
            }
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        Logger.e("Create default PluginPreferences");
        return new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    private void redrawGestures() {
        // Assumes the fragment in R.id.content is this activity's GesturesPrefFragment.
        GesturesPrefFragment prefFragment = (GesturesPrefFragment) getFragmentManager().findFragmentById(R.id.content);

        setIconToNewPref(prefFragment, 3, ACTION_SWIPE_UP);
        setIconToNewPref(prefFragment, 5, ACTION_Z_SWIPE);
        setIconToNewPref(prefFragment, 10, ACTION_BACK_SWIPE);
        setIconToNewPref(prefFragment, 7, ACTION_TWO_SWIPE_UP);
        setIconToNewPref(prefFragment, 6, ACTION_TWO_SWIPE_DOWN);
        setIconToNewPref(prefFragment, 4, ACTION_V_SWIPE);
        setIconToNewPref(prefFragment, 8, ACTION_TWO_TAP);
    }

    /**
     * Reads the action stored for the gesture, or the given default, and gives that action's
     * preference the gesture's icon; an action with no matching preference is skipped.
     */
    private static void setIconToNewPref(GesturesPrefFragment prefFragment, int gesture, String defaultAction) {
        PluginPreferences pluginPreferences =
                getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        Preference pref = prefFragment.findPreference(pluginPreferences.getString("gesture_key" + gesture, defaultAction));
        if (pref != null) {
            pref.setIcon(getDrawableForGesture(gesture));
        }
    }

    @DrawableRes
    private static int getDrawableForGesture(int gesture) {
        // Numbers with no case of their own, like 3, get eq_swipe_up; 0 has its own drawable,
        // although no default binding uses 0.
        switch (gesture) {
            case 5:
                return R.drawable.eq_z_swipe;
            case 10:
                return R.drawable.eq_back_swipe;
            case 7:
                return R.drawable.eq_two_finger_up;
            case 6:
                return R.drawable.eq_two_finger_down;
            case 4:
                return R.drawable.eq_v_swipe;
            case 8:
                return R.drawable.eq_two_tap_cover;
            case 0:
                return R.drawable.eq_swipe_down;
            case 3:
            default:
                return R.drawable.eq_swipe_up;
        }
    }

    public static class GesturesPrefFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_gestures);

            GestureSettingsActivity gestureSettingsActivity = (GestureSettingsActivity) getActivity();

            // Handle preference changes by a click
            findPreference(GestureSettingsActivity.ACTION_TWO_TAP).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_SWIPE_UP).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_V_SWIPE).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_Z_SWIPE).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_BACK_SWIPE).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_UP).setOnPreferenceClickListener(gestureSettingsActivity);
            findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_DOWN).setOnPreferenceClickListener(gestureSettingsActivity);

            // Called after the preferences are inflated so the first icons match the stored
            // bindings; later redraws come from onActivityResult.
            gestureSettingsActivity.redrawGestures();
        }
    }
}
