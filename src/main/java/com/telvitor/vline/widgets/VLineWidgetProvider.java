/*
 * Base for home-screen widgets that each launch one plugin. Subclasses supply the package, request
 * code, label and icon, and onUpdate combines them into one layout whose tap starts
 * SplashActivity's shortcut intent. buildPluginIntent is the hook that subclasses override to add
 * extras.
 */
package com.telvitor.vline.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.plugin.PluginID;

public abstract class VLineWidgetProvider extends AppWidgetProvider {

    // 1-based position of the plugin in PluginID, 0 if not found
    protected final int getPluginIndex(PluginID pluginID) {

        // values() lists every constant, so a non-null argument is always found and the result is
        // at least 1; a null argument throws NullPointerException at equals.
        for (int i = 0; i < PluginID.values().length; i++) {
            PluginID plugin = PluginID.values()[i];
            if (pluginID.equals(plugin)) {
                return i + 1;
            }
        }

        return 0;
    }

    protected Intent buildPluginIntent(Context context) {
        return SplashActivity.buildShortcutIntent(getPluginPackage(), context);
    }

    protected abstract int getId();

    protected abstract String getPluginPackage();

    protected abstract CharSequence getText(Context context);

    protected abstract int getIcon();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews pluginView = new RemoteViews(context.getPackageName(), R.layout.vline_widget_layout);

        Intent launchIntent = buildPluginIntent(context);

        // getId serves as request code, because widgets whose intents differ only in extras need
        // different codes to get separate pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getId(), launchIntent, 0);

        pluginView.setOnClickPendingIntent(R.id.vline_widget_container, pendingIntent);
        pluginView.setImageViewResource(R.id.vline_widget_image_view, getIcon());
        pluginView.setTextViewText(R.id.vline_widget_text_view, getText(context));

        // The same view is applied to every id in appWidgetIds.
        appWidgetManager.updateAppWidget(appWidgetIds, pluginView);
    }

}
