/*
 * Widget that opens the CAMERA plugin with Plugin.indexZero in EXTRA_PLUGIN_INFO, sharing the
 * package with AvInWidgetProvider.
 */
package com.telvitor.vline.widgets;

import android.content.Context;
import android.content.Intent;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.camera.Plugin;

public class HdmiWidgetProvider extends VLineWidgetProvider {

    @Override
    protected Intent buildPluginIntent(Context context) {

        Intent intent = super.buildPluginIntent(context);

        intent.putExtra("EXTRA_PLUGIN_INFO", Plugin.indexZero);

        return intent;
    }

    @Override
    protected int getId() {
        // Doubling keeps this code apart from AvInWidgetProvider's: if CAMERA is the third
        // constant, AvIn uses 3 and this widget 6. PendingIntent matching ignores extras, so equal
        // codes would make both widgets share one pending intent.
        return (getPluginIndex(PluginID.CAMERA) * 2);
    }

    @Override
    protected String getPluginPackage() {
        return PluginID.CAMERA.mPackage;
    }

    @Override
    protected CharSequence getText(Context context) {
        return context.getString(R.string.hdmi_vline_widget_name);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_plugin_camera;
    }

}
