/*
 * Widget that launches the AIRPLAY plugin, using its 1-based PluginID position as request code and
 * showing its own label and icon.
 */
package com.telvitor.vline.widgets;

import android.content.Context;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.PluginID;

public class AirPlayWidgetProvider extends VLineWidgetProvider {
    @Override
    protected int getId() {
        return getPluginIndex(PluginID.AIRPLAY);
    }

    @Override
    protected String getPluginPackage() {
        return PluginID.AIRPLAY.mPackage;
    }

    @Override
    protected CharSequence getText(Context context) {
        return context.getText(R.string.airplay_vline_widget_name);
    }

    @Override
    protected int getIcon() {
        return R.drawable.plugin_airplay;
    }

}
