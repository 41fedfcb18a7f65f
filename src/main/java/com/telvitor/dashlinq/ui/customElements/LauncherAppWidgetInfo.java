/*
 * Holds the placement of one hosted app widget: its id, position, size, screen and container, plus
 * the view that shows it. Equality and toString depend only on appWidgetId. Both setting and
 * getting the host view write that id into a LauncherAppWidgetHostView, so the view always carries
 * the id of the record that holds it.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.appwidget.AppWidgetHostView;
import android.view.View;

public final class LauncherAppWidgetInfo {

    /**
     * Marker for an unset position or size. The fields id, screen and container start at the same
     * value.
     */
    public static final int NO_ID = -1;

    public int appWidgetId;
    public long id = -1;
    public int screen = -1;
    public int x = NO_ID;
    public int y = NO_ID;
    public int width = NO_ID;
    public int height = NO_ID;
    public long container = -1;
    private transient View hostView = null;

    public LauncherAppWidgetInfo(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    /**
     * Two records are equal when their appWidgetId values match, whatever their position, size or
     * view.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LauncherAppWidgetInfo) {
            LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) o;
            return info.appWidgetId == appWidgetId;
        }
        return false;
    }

    /**
     * Writes the id into the view again before returning it, so the view matches appWidgetId even
     * if that field was changed after setHostView. A null view is returned as null.
     */
    public LauncherAppWidgetHostView getHostView() {
        if (hostView != null && hostView instanceof LauncherAppWidgetHostView) {
            ((LauncherAppWidgetHostView) hostView).setAppwidgetId(appWidgetId);
        }
        return (LauncherAppWidgetHostView) hostView;
    }

    /**
     * A view that is not a LauncherAppWidgetHostView is stored but is not given the id.
     */
    public void setHostView(AppWidgetHostView hostView) {
        this.hostView = hostView;
        if (this.hostView != null && this.hostView instanceof LauncherAppWidgetHostView) {
            ((LauncherAppWidgetHostView) this.hostView).setAppwidgetId(appWidgetId);
        }
    }

    @Override
    public String toString() {
        return Integer.toString(appWidgetId);
    }
}
