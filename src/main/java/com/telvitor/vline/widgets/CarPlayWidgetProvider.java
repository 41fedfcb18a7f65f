/*
 * Widget that launches the CARPLAY plugin, using its 1-based PluginID position as request code and
 * showing its own label and icon.
 */
package com.telvitor.vline.widgets;

import android.content.Context;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.PluginID;

public class CarPlayWidgetProvider extends VLineWidgetProvider {

    @Override
    protected int getId() {
        return getPluginIndex(PluginID.CARPLAY);
    }

    @Override
    protected String getPluginPackage() {
        return PluginID.CARPLAY.mPackage;
    }

    @Override
    protected CharSequence getText(Context context) {
        return context.getString(R.string.carplay_vline_widget_name);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_plugin_carplay;
    }

}
