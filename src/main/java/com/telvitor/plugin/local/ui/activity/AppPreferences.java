/*
 * Builds the local plugin's settings screen from an XML resource and handles clicks for media
 * rescan, home folder, gestures and cover-art sources. Clicking HomeFolder opens
 * FileManagerActivity with request code 1. onActivityResult then stores the chosen path and either
 * switches storage (on USB) or points the media database at the new path, clears cached covers,
 * cleans the media control and starts a background rescan. The rescan entry is disabled when a
 * scan starts or when the database is not ready. Values come from a PluginPreferences bound to
 * Plugin.LOCAL, and the folder summary follows stored changes through onSharedPreferenceChanged.
 */
package com.telvitor.plugin.local.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.text.TextUtils;

import com.telvitor.config.Config;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.activity.BaseAppPreferences;
import com.telvitor.core.player.ui.activity.GestureSettingsActivity;
import com.telvitor.core.player.ui.widget.cover.CoverArtResoursesDialog;
import com.telvitor.core.player.ui.widget.filemanager.FileManagerActivity;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.core.player.utils.FolderPreference;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.generic.interfaces.LocalMediaControl;
import com.telvitor.plugin.local.MediaScanBackgroundService;

import java.io.File;

public class AppPreferences extends BaseAppPreferences {

    public static final String GENERAL_CATEGORY_KEY = "general_category";
    public static final String GMCS_KEY = "gmcs";
    private static final String PURCHASES_KEY = "purchases";
    private static final String PURCHASES_CATEGORY_KEY = "purchases_category";
    public static final String CLOUD_STORAGE_CATEGORY_KEY = "cloud_storage_category";
    public static final String GESTURES_KEY = "gestures";

    /**
     * Store bound to Plugin.LOCAL; getPref hands this same instance to the base class so both
     * sides read and write one store.
     */
    private PluginPreferences mPluginPreferences = new PluginPreferences(Plugin.LOCAL);

    @Override
    protected PluginPreferences getPref() {
        return mPluginPreferences;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onPreferenceClick uses to launch the file manager; other codes
        // and cancelled picks are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    String path = data.getData().getPath();
                    if (!TextUtils.isEmpty(path)) {
                        FolderPreference homeFolder = (FolderPreference) findPreference("HomeFolder");
                        if (homeFolder != null) {
                            // Picking the folder that is already set does nothing, so no cover
                            // wipe or rescan happens.
                            if (!path.equals(homeFolder.getText())) {
                                homeFolder.setText(path);
                                homeFolder.setSummary(path);
                                // On USB storage the new path is only recorded here and storage is
                                // switched to LOCAL; the rescan branch below is not taken.
                                if (MediaStorage.get().isUsbStorage()) {
                                    MediaStorage.get().switchStorage(this, MediaStorage.STORAGE.LOCAL, true);
                                } else {
                                    App.getPlayerManager().getMediaDB().setMediaPath(path);
                                    // Covers from the old folder are deleted before the rescan so
                                    // the cover cache matches the new media path.
                                    File coverFolder = Plugin.LOCAL.getCoverFolder();
                                    if (coverFolder.exists()) {
                                        FileUtils.deleteRecursive(coverFolder);
                                    }
                                    ((LocalMediaControl) App.getPlayerManager().getMediaControl()).clean();
                                    // Disabled for as long as the scan service runs, the same as
                                    // after a manual rescan click.
                                    findPreference("media_rescan").setEnabled(false);
                                    MediaScanBackgroundService.startMediaScanService(AppPreferences.this, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any findPreference call below, or those lookups find
        // nothing.
        addPreferencesFromResource(R.xml.local_preference);

        Preference mediaRescan = findPreference("media_rescan");
        mediaRescan.setOnPreferenceClickListener(this);

        // Falls back to FileUtils.getMediaFolder() when no HomeFolder value has been stored; the
        // result becomes the folder entry's summary.
        String mediaFolder = mPluginPreferences.getString("HomeFolder", FileUtils.getMediaFolder());
        if (TextUtils.isEmpty(mediaFolder)) {
            findPreference("media_rescan").setKey(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        Preference preferenceFolder = findPreference("HomeFolder");
        preferenceFolder.setSummary(mediaFolder);
        preferenceFolder.setOnPreferenceClickListener(this);

        findPreference(GESTURES_KEY).setOnPreferenceClickListener(this);

        findPreference("coverart_resouces").setOnPreferenceClickListener(this);
        findPreference("cau_auto").setOnPreferenceClickListener(this);
        // Purchases and cloud-storage categories and the cau_auto entry are taken off this screen.
        removePreferenceCategory(PURCHASES_CATEGORY_KEY);
        removePreferenceCategory(CLOUD_STORAGE_CATEGORY_KEY);
        removePreference(GENERAL_CATEGORY_KEY, "cau_auto");

        // Rescan stays unavailable until the media database reports ready.
        if (!App.getPlayerManager().getMediaDB().isReady()) {
            findPreference("media_rescan").setEnabled(false);
        }

        //Remove Non-VLine compatible options
        if (Config.isVLine()) {
            removePreference(GENERAL_CATEGORY_KEY, "lib_side_swipe");
            removePreference(GENERAL_CATEGORY_KEY, GESTURES_KEY);
            removePreference(GENERAL_CATEGORY_KEY, "auto_hide_panels");
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // True marks the click as consumed; unmatched keys, including GMCS_KEY and PURCHASES_KEY,
        // return false so default handling applies.
        boolean result = false;
        String key = preference.getKey();
        if (key.equals("media_rescan")) {
            result = true;

            findPreference("media_rescan").setEnabled(false);
            MediaScanBackgroundService.startMediaScanService(this, true);
        } else if (key.equals("HomeFolder")) {
            if (preference instanceof FolderPreference) {
                result = true;

                Intent intent = new Intent();
                intent.setClass(this, FileManagerActivity.class);
                // The file manager opens at the stored HomeFolder, or at the default media folder,
                // passed as the intent's data Uri.
                File root = new File(mPluginPreferences.getString("HomeFolder", FileUtils.getMediaFolder()));
                Uri uri = FileUtils.getUri(root);
                intent.setData(uri);
                // Request code 1 routes the chosen folder back to onActivityResult.
                startActivityForResult(intent, 1);
            }
        } else if (key.equals("cau_auto")) {
            result = true;
        }
        else if (key.equals(GMCS_KEY) || key.equals(PURCHASES_KEY)) {
            // Not handled here
        } else if (key.equals(GESTURES_KEY)) {
            result = true;
            startActivity(new Intent(this, GestureSettingsActivity.class));
        } else if (key.equals("coverart_resouces")) {
            result = true;
            new CoverArtResoursesDialog(this).show();
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only HomeFolder changes update a summary; other keys are ignored here.
        Preference preference = getPreferenceScreen().findPreference(key);
        if ("HomeFolder".equals(key)) {
            if (preference instanceof FolderPreference) {
                FolderPreference folderPreference = (FolderPreference) preference;
                String newPath = folderPreference.getText();
                preference.setSummary(newPath);
            }
        }
    }

}
