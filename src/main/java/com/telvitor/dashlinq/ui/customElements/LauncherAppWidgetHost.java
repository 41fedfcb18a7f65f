/*
 * An AppWidgetHost that creates a LauncherAppWidgetHostView for each widget instead of the
 * framework's default host view.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class LauncherAppWidgetHost extends AppWidgetHost {

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * The widget id and provider info are ignored, and each view is built from the context alone.
     */
    @Override
    protected AppWidgetHostView onCreateView(Context context, int unused,
                                             AppWidgetProviderInfo uiInfo) {
        return new LauncherAppWidgetHostView(context);
    }
}
