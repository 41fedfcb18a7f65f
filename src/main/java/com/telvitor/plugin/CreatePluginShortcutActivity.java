/*
 * Answers a launcher's create-shortcut request. It reads the shortcut name, icon and target plugin
 * package from this activity's manifest meta-data and returns them as a shortcut result. Each
 * required value is checked in turn. A missing or unresolvable value logs an error and finishes
 * without setting a result, leaving the caller with the default RESULT_CANCELED. For any other
 * action the activity also just finishes.
 */
package com.telvitor.plugin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.telvitor.dashlinq.ui.activity.SidePanelConfigurationActivity;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.utils.Logger;

@Deprecated
public class CreatePluginShortcutActivity extends SidePanelConfigurationActivity {

    private final static String TAG = CreatePluginShortcutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Logger.d(TAG, "action " + intent.getAction());
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {

            ActivityInfo activityInfo;
            try {
                // GET_META_DATA is needed, otherwise activityInfo.metaData is always null.
                activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Logger.e(TAG, "Unable to get ActivityInfo");
                finish();
                return;
            }

            if (activityInfo.metaData == null) {
                Logger.e(TAG, "ActivityInfo contains no metaData");
                finish();
                return;
            }

            Bundle metaData = activityInfo.metaData;

            String shortcutName;
            {
                // getInt yields 0 when the key is absent or not an int. 0 is never a valid
                // resource id, so it means the value was not provided.
                int nameResId = metaData.getInt("SHORTCUT_NAME");
                if (nameResId == 0) {
                    Logger.e(TAG, "SHORTCUT_NAME not provided");
                    finish();
                    return;
                }
                try {
                    shortcutName = getResources().getString(nameResId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    Logger.e(TAG, "SHORTCUT_NAME resource not found");
                    finish();
                    return;
                }
            }

            Intent.ShortcutIconResource iconResource;
            {
                int iconResId = metaData.getInt("SHORTCUT_ICON");
                if (iconResId == 0) {
                    Logger.e(TAG, "SHORTCUT_ICON not provided");
                    finish();
                    return;
                }
                try {
                    // Stores the package and resource entry name for the launcher to resolve. An
                    // unknown id throws NotFoundException.
                    iconResource = Intent.ShortcutIconResource.fromContext(this, iconResId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    Logger.e(TAG, "SHORTCUT_ICON resource not found");
                    finish();
                    return;
                }
            }

            String pluginPackage;
            {
                // getString yields null when the key is absent or holds another type.
                pluginPackage = metaData.getString("PLUGIN_PACKAGE");
                if (pluginPackage == null) {
                    Logger.e(TAG, "pluginPackage not provided");
                    finish();
                    return;
                }
            }

            Intent intentInstance = PluginsUtils.getPluginStartIntent(pluginPackage);

            Logger.i(TAG, String.format("SHORTCUT_NAME %s, PLUGIN_PACKAGE: %s", shortcutName, pluginPackage));

            Intent result = new Intent();

            // These three extras form the legacy shortcut result a launcher reads.
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentInstance);
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // Reached only when the name, icon and package all resolved.
            setResult(RESULT_OK, result);
        }

        // Runs on the success path and the non-shortcut path alike, so the activity always closes
        // right after onCreate.
        finish();
    }
}
