/*
 * Gesture picker that GestureSettingsActivity opens for result, passing the action key and its
 * display name as extras. It shows the gesture list in a fragment. Clicking one of the seven known
 * gestures writes that gesture's numeric id and the original action key into the launching intent,
 * returns it with RESULT_OK and finishes. The ids must match those GestureSettingsActivity uses to
 * store and draw gestures.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.fragment.BasePreferenceFragment;

public class GestureChangeableSettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Action key from the caller, sent back unchanged, or as an empty string when it was absent.
	 */
	private String mAction;

	@Override
	protected boolean isMustFragmentContent() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(R.id.content, new GesturesPrefFragment()).commit();

		Intent intent = getIntent();
		if(intent != null) {
			mAction = intent.getStringExtra(GestureSettingsActivity.ACTION_KEY);
			String actionName = intent.getStringExtra(GestureSettingsActivity.ACTION_NAME);
			if(actionName != null) {
				// setTitle reaches the AppCompat delegate through onTitleChanged, so the chosen
				// action's display name is shown there.
				setTitle(actionName);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean isPositiveCase = true;
		final String key = preference.getKey();
		// The launching intent is reused as the result, so its original extras come back together
		// with the gesture id.
		Intent intent = getIntent();
		// Gesture ids returned to GestureSettingsActivity for the chosen action
		switch (key) {
			case GestureSettingsActivity.ACTION_TWO_TAP:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 8);
				break;
			case GestureSettingsActivity.ACTION_SWIPE_UP:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 3);
				break;
			case GestureSettingsActivity.ACTION_Z_SWIPE:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 5);
				break;
			case GestureSettingsActivity.ACTION_BACK_SWIPE:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 10);
				break;
			case GestureSettingsActivity.ACTION_TWO_SWIPE_UP:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 7);
				break;
			case GestureSettingsActivity.ACTION_TWO_SWIPE_DOWN:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 6);
				break;
			case GestureSettingsActivity.ACTION_V_SWIPE:
				intent.putExtra(GestureSettingsActivity.GESTURE_KEY, 4);
				break;
			default:
				// Unknown keys leave the screen open and return false, so default click handling
				// still runs.
				isPositiveCase = false;
		}
		if(isPositiveCase) {
			intent.putExtra(GestureSettingsActivity.ACTION_KEY, mAction != null ? mAction : "");
			setResult(RESULT_OK, intent);
			finish();
		}
		return isPositiveCase;
	}

	public static class GesturesPrefFragment extends BasePreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_gestures_changeable);

			// The fragment relies on being hosted by this activity, which receives every click;
			// each key below must exist in preference_gestures_changeable or findPreference
			// returns null.
			GestureChangeableSettingsActivity activity = ((GestureChangeableSettingsActivity) getActivity());

			findPreference(GestureSettingsActivity.ACTION_TWO_TAP).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_SWIPE_UP).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_Z_SWIPE).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_BACK_SWIPE).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_UP).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_TWO_SWIPE_DOWN).setOnPreferenceClickListener(activity);
			findPreference(GestureSettingsActivity.ACTION_V_SWIPE).setOnPreferenceClickListener(activity);
		}
	}
}
