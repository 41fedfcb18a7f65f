/*
 * Widget for the A2DP sink plugin that uses A2DPSINK2 on VLINE_VERSION.V2_O or VLineLite2 builds
 * and A2DPSINK otherwise.
 */
package com.telvitor.vline.widgets;

import android.content.Context;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.plugin.PluginID;

public class A2DPWidgetProvider extends VLineWidgetProvider {

    @Override
    protected int getId() {
        // getPluginPackage tests the same condition, so the request code and the launched package
        // always refer to the same plugin.
        return getPluginIndex(Config.getVLineVersion() != Config.VLINE_VERSION.V2_O && !Config.isVLineLite2() ? PluginID.A2DPSINK : PluginID.A2DPSINK2);
    }

    @Override
    protected String getPluginPackage() {
        return Config.getVLineVersion() != Config.VLINE_VERSION.V2_O && !Config.isVLineLite2() ? PluginID.A2DPSINK.mPackage : PluginID.A2DPSINK2.mPackage;
    }

    @Override
    protected CharSequence getText(Context context) {
        return context.getText(R.string.a2dp_vline_widget_name);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_plugin_a2dpsink;
    }
}
