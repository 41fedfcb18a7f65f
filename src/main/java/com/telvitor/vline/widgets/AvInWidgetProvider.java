/*
 * Widget that opens the CAMERA plugin with Plugin.indexOne in the EXTRA_PLUGIN_INFO extra;
 * HdmiWidgetProvider opens the same package with Plugin.indexZero.
 */
package com.telvitor.vline.widgets;

import android.content.Context;
import android.content.Intent;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.camera.Plugin;

public class AvInWidgetProvider extends VLineWidgetProvider {

    @Override
    protected Intent buildPluginIntent(Context context) {

        Intent intent = super.buildPluginIntent(context);

        intent.putExtra("EXTRA_PLUGIN_INFO", Plugin.indexOne);

        return intent;
    }

    @Override
    protected int getId() {
        // Uses the plain CAMERA index as request code while HdmiWidgetProvider doubles it, so the
        // two widgets' pending intents stay distinct.
        return getPluginIndex(PluginID.CAMERA);
    }

    @Override
    protected String getPluginPackage() {
        return PluginID.CAMERA.mPackage;
    }

    @Override
    protected CharSequence getText(Context context) {
        return context.getString(R.string.avin_vline_widget_name);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_plugin_camera;
    }

}
