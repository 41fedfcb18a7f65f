/*
 * Settings screen where the user assigns gestures to seven actions, with each action's current
 * gesture shown as its icon. Assignments are kept in plugin preferences under GESTURE_KEY plus a
 * numeric gesture id. Each entry holds an action key, and each id has a fixed default action when
 * nothing is stored. Clicking an action opens GestureChangeableSettingsActivity for result. The
 * returned action and gesture are swapped into the stored mapping by reorderGestures, then
 * redrawGestures re-reads the mapping and updates every icon.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.utils.Logger;

public class GestureSettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {

    public static final String TAG = GestureSettingsActivity.class.getSimpleName();

    /**
     * Icon drawables for each gesture; getDrawableForGesture picks among them by gesture id.
     */
    public static final int GESTURE_TWO_TAP = R.drawable.eq_two_tap_cover;
    public static final int GESTURE_SWIPE_UP_DRAWABLE = R.drawable.eq_swipe_up;
    public static final int GESTURE_SWIPE_DOWN_DRAWABLE = R.drawable.eq_swipe_down;
    public static final int GESTURE_Z_SWIPE_DRAWABLE = R.drawable.eq_z_swipe;
    public static final int GESTURE_BACK_SWIPE_DRAWABLE = R.drawable.eq_back_swipe;
    public static final int GESTURE_TWO_SWIPE_UP_DRAWABLE = R.drawable.eq_two_finger_up;
    public static final int GESTURE_TWO_SWIPE_DOWN_DRAWABLE = R.drawable.eq_two_finger_down;
    public static final int GESTURE_V_SWIPE_DRAWABLE = R.drawable.eq_v_swipe;

    public static final String ACTION_TWO_TAP = "gestures_two_tap";
    public static final String ACTION_SWIPE_LEFT = "gestures_swipe_left";
    public static final String ACTION_SWIPE_RIGHT = "gestures_swipe_right";
    public static final String ACTION_SWIPE_UP = "gestures_swipe_up";
    public static final String ACTION_SWIPE_DOWN = "gestures_swipe_down";
    public static final String ACTION_Z_SWIPE = "gestures_swipe_z";
    public static final String ACTION_BACK_SWIPE = "gestures_swipe_back";
    public static final String ACTION_TWO_SWIPE_LEFT = "gestures_two_swipe_left";
    public static final String ACTION_TWO_SWIPE_RIGHT = "gestures_two_swipe_right";
    public static final String ACTION_TWO_SWIPE_UP = "gestures_two_swipe_up";
    public static final String ACTION_TWO_SWIPE_DOWN = "gestures_two_swipe_down";
    public static final String ACTION_V_SWIPE = "gestures_swipe_v";

    /**
     * Extra names shared with GestureChangeableSettingsActivity; GESTURE_KEY also prefixes the
     * stored preference keys, as in "gesture_key3".
     */
    public static final String ACTION_KEY = "action_key";
    public static final String ACTION_NAME = "action_name";
    public static final String GESTURE_KEY = "gesture_key";

    public static final int GESTURE_REQUEST_CODE = 1;

    @Override
    protected boolean isMustFragmentContent() {
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.content, new GesturesPrefFragment()).commit();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean isContainKey = false;
        final String key = preference.getKey();
        Intent intent = new Intent();
        intent.setClass(this, GestureChangeableSettingsActivity.class);
        // Only these seven actions open the chooser; any other key returns false so the click is
        // handled normally.
        if(key.equals(ACTION_TWO_TAP)
                || key.equals(ACTION_SWIPE_UP)
                || key.equals(ACTION_Z_SWIPE)
                || key.equals(ACTION_BACK_SWIPE)
                || key.equals(ACTION_TWO_SWIPE_UP)
                || key.equals(ACTION_TWO_SWIPE_DOWN)
                || key.equals(ACTION_V_SWIPE)) {
            isContainKey = true;
            intent.putExtra(ACTION_KEY, key);
            // The preference title is passed along so the chooser can use it as its own title.
            intent.putExtra(ACTION_NAME, preference.getTitle());
            startActivityForResult(intent, GESTURE_REQUEST_CODE);
        }
        return isContainKey;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results from other requests, cancelled choices and results without data.
        if(requestCode != GESTURE_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        String action = data.getStringExtra(ACTION_KEY);
        // A result with no gesture id is treated as swipe up, id 3.
        int gesture = data.getIntExtra(GESTURE_KEY, 3);
        Logger.d(TAG, "onActivityResult: action=" + action + " gesture=" + gesture);

        reorderGestures(action, gesture);
        redrawGestures();
    }

    // Gesture ids: 0 swipe down, 3 swipe up, 4 V, 5 Z, 6 two-finger down, 7 two-finger up, 8 two tap, 10 back
    private static int getDrawableForGesture(int gesture) {
        int drawableRes;
        switch (gesture) {
            case 8:
                drawableRes = GESTURE_TWO_TAP;
                break;
            case 3:
                drawableRes = GESTURE_SWIPE_UP_DRAWABLE;
                break;
            case 0:
                drawableRes = GESTURE_SWIPE_DOWN_DRAWABLE;
                break;
            case 5:
                drawableRes = GESTURE_Z_SWIPE_DRAWABLE;
                break;
            case 10:
                drawableRes = GESTURE_BACK_SWIPE_DRAWABLE;
                break;
            case 6:
                drawableRes = GESTURE_TWO_SWIPE_DOWN_DRAWABLE;
                break;
            case 7:
                drawableRes = GESTURE_TWO_SWIPE_UP_DRAWABLE;
                break;
            case 4:
                drawableRes = GESTURE_V_SWIPE_DRAWABLE;
                break;
            default:
                // Unknown ids get the swipe-up icon.
                drawableRes = GESTURE_SWIPE_UP_DRAWABLE;
        }
        return drawableRes;
    }

    private void redrawGestures() {
        // Assumes the fragment in R.id.content is this activity's GesturesPrefFragment. Each call
        // below looks up the action stored for one gesture id and gives that action's preference
        // the gesture's icon.
        GesturesPrefFragment fragment = ((GesturesPrefFragment) getFragmentManager().findFragmentById(R.id.content));
        setIconToNewPref(fragment, 3, ACTION_SWIPE_UP);
        setIconToNewPref(fragment, 5, ACTION_Z_SWIPE);
        setIconToNewPref(fragment, 10, ACTION_BACK_SWIPE);
        setIconToNewPref(fragment, 7, ACTION_TWO_SWIPE_UP);
        setIconToNewPref(fragment, 6, ACTION_TWO_SWIPE_DOWN);
        setIconToNewPref(fragment, 4, ACTION_V_SWIPE);
        setIconToNewPref(fragment, 8, ACTION_TWO_TAP);
    }

    /**
     * Set new sequence of gestures in SharedPreference
     *
     * @param action  - new action
     * @param gesture - new gesture
     */
    private void reorderGestures(String action, int gesture) {
        // Finds which gesture id currently holds the action being reassigned, comparing against
        // stored values or their defaults; if none match, id 3 is used.
        int previousGesture = 3;
        if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 3, ACTION_SWIPE_UP))) {
            previousGesture = 3;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 5, ACTION_Z_SWIPE))) {
            previousGesture = 5;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 10, ACTION_BACK_SWIPE))) {
            previousGesture = 10;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 7, ACTION_TWO_SWIPE_UP))) {
            previousGesture = 7;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 6, ACTION_TWO_SWIPE_DOWN))) {
            previousGesture = 6;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 4, ACTION_V_SWIPE))) {
            previousGesture = 4;
        } else if (action.equals(getPluginPreferences().getString(GESTURE_KEY + 8, ACTION_TWO_TAP))) {
            previousGesture = 8;
        }

        // Reads the action the chosen gesture currently holds, falling back to that gesture's
        // default when nothing is stored; an id outside the switch keeps an empty string.
        String newAction = getPluginPreferences().getString(GESTURE_KEY + gesture, "");
        if (newAction.length() == 0) {
            switch (gesture) {
                case 3:
                    newAction = ACTION_SWIPE_UP;
                    break;
                case 5:
                    newAction = ACTION_Z_SWIPE;
                    break;
                case 10:
                    newAction = ACTION_BACK_SWIPE;
                    break;
                case 7:
                    newAction = ACTION_TWO_SWIPE_UP;
                    break;
                case 6:
                    newAction = ACTION_TWO_SWIPE_DOWN;
                    break;
                case 4:
                    newAction = ACTION_V_SWIPE;
                    break;
                case 8:
                    newAction = ACTION_TWO_TAP;
                    break;
            }
        }

        // Swaps the two entries. With defaults, assigning gesture 8 to gestures_swipe_z finds it
        // under id 5 and reads gestures_two_tap for id 8, then stores gesture_key5 =
        // gestures_two_tap and gesture_key8 = gestures_swipe_z.
        getPluginPreferences().applyString(GESTURE_KEY + previousGesture, newAction);
        getPluginPreferences().applyString(GESTURE_KEY + gesture, action);
    }

    private void setIconToNewPref(GesturesPrefFragment fragment, int gesture, String action) {
        // The action argument is this id's default, so when nothing is stored the default pairing
        // is drawn; a stored action with no matching preference is skipped.
        final String keyAction = getPluginPreferences().getString(GESTURE_KEY + gesture, action);
        Preference prefs = fragment.findPreference(keyAction);
        if(prefs != null) {
            prefs.setIcon(getDrawableForGesture(gesture));
        }
    }

    protected static PluginPreferences getPluginPreferences() {
        try {
            // Assignments are read and written through the stream service's current plugin
            // preferences.
            final PluginPreferences preferences = StreamServiceConnection.getService().getPluginPreferences();
            if (preferences != null) {
                return preferences;
            }
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        Logger.e("Create default PluginPreferences");
        // When the service throws or returns null, a new PluginPreferences named "nobody" is
        // returned, so reads and writes in that case go to it.
        return new PluginPreferences("nobody");
    }

    public static class GesturesPrefFragment extends BasePreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_gestures);

            GestureSettingsActivity activity = ((GestureSettingsActivity) getActivity());

            // These keys must exist in preference_gestures.
            findPreference(ACTION_TWO_TAP).setOnPreferenceClickListener(activity);
            findPreference(ACTION_SWIPE_UP).setOnPreferenceClickListener(activity);
            findPreference(ACTION_V_SWIPE).setOnPreferenceClickListener(activity);
            findPreference(ACTION_Z_SWIPE).setOnPreferenceClickListener(activity);
            findPreference(ACTION_BACK_SWIPE).setOnPreferenceClickListener(activity);
            findPreference(ACTION_TWO_SWIPE_UP).setOnPreferenceClickListener(activity);
            findPreference(ACTION_TWO_SWIPE_DOWN).setOnPreferenceClickListener(activity);

            // Icons are drawn once the preferences are added and listeners set, so the first
            // display reflects the stored assignments.
            activity.redrawGestures();
        }
    }
}
