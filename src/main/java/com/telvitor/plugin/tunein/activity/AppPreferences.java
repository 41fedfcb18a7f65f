/*
 * Settings screen for the plugin, built on the shared base preferences activity with its own
 * preference store and XML layout. onCreate loads the layout, hooks the gestures entry to this
 * activity's click handler and drops entries that do not apply. A click on the cache entry starts
 * a size calculation. Its listener then starts a second calculation, with the flag set to true and
 * the same listener, on state 0, and shows a toast on the UI thread on state 1.
 */
package com.telvitor.plugin.tunein.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.telvitor.config.Config;
import com.telvitor.core.R;
import com.telvitor.core.player.ui.activity.BaseAppPreferences;
import com.telvitor.core.player.ui.activity.GestureSettingsActivity;
import com.telvitor.core.player.ui.widget.cover.CoverArtResoursesDialog;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.cache.CalculateSizeCache;
import com.telvitor.plugin.Plugin;
import com.telvitor.utils.Logger;

public class AppPreferences extends BaseAppPreferences {

	public static final String GENERAL_CATEGORY_KEY = "general_category";
	public static final String GESTURES_KEY = "gestures";
	/**
	 * Preference store for the plugin, handed to the base class through getPref.
	 */
	private PluginPreferences mPluginPreferences = new PluginPreferences(Plugin.TUNEIN);

	private CalculateSizeCache.OnStateListener deleteCacheListener = new CalculateSizeCache.OnStateListener() {

		private void showToastAndUpdateFragment() {
			Toast.makeText(AppPreferences.this, R.string.toast_cache_deleted, Toast.LENGTH_LONG).show();
		}

		public void onDeleteCacheSuccess() {
			// The toast is posted with runOnUiThread so it appears on the UI thread whichever
			// thread reports the state.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToastAndUpdateFragment();
				}
			});
		}

		public void onNeedDeleteCache() {
			Logger.d(TAG, "delete cache");
			new CalculateSizeCache(AppPreferences.this, true, deleteCacheListener).run();
		}

		@Override
		public void onState(int state) {
			// 0: the cache has to be deleted, 1: the cache was deleted
			switch (state) {
				case 0:
					onNeedDeleteCache();
					break;
				case 1:
					onDeleteCacheSuccess();
					break;
			}
		}
	};

	private void calculateSizeCache() {
		Logger.d(TAG, "calculate size cache");
		new CalculateSizeCache(this, false, deleteCacheListener).run();
	}

	@Override
	protected PluginPreferences getPref() {
		return mPluginPreferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(com.telvitor.core.R.xml.tunein_preference);

		String key = GESTURES_KEY;
		Preference gesturePref = findPreference(key);
		gesturePref.setOnPreferenceClickListener(this);

		// The cau_auto entry is removed in every configuration; the three below are removed only
		// when Config.isVLine() is true.
		removePreference(GENERAL_CATEGORY_KEY, "cau_auto");

		// Check Vline
		if (Config.isVLine()) {
			removePreference(GENERAL_CATEGORY_KEY, "lib_side_swipe");
			removePreference(GENERAL_CATEGORY_KEY, GESTURES_KEY);
			removePreference(GENERAL_CATEGORY_KEY, "auto_hide_panels");
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(GESTURES_KEY)) {
			startActivity(new Intent(this, GestureSettingsActivity.class));
			return true;
		} else if (key.equals("coverart_resouces")) {
			new CoverArtResoursesDialog(this).show();
			return true;
		} else if (key.equals("cache_option")) {
			// This branch returns false after starting the calculation, so the click is not
			// reported as handled, unlike the two branches above; unknown keys also return false.
			calculateSizeCache();
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
