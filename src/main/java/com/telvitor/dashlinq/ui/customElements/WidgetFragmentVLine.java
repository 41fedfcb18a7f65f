/*
 * Shows three of this app's small widgets (navigation, fuel consumption and weather) stacked in
 * one LinearLayout, with a separator between each pair. Each widget is stored in shared
 * preferences as JSON, under "widget-" followed by its provider class name. onCreate sets up the
 * manager and host, which the later callbacks use directly, so it must run before onViewCreated.
 * onViewCreated restores each saved widget or binds a new one, asking for permission through the
 * activity when a silent bind is refused. The host listens for updates from onStart to onStop.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.widget.FuelConsumptionSmallWidget;
import com.telvitor.dashlinq.ui.widget.NavigationSmallWidget;
import com.telvitor.dashlinq.ui.widget.WeatherSmallWidget;
import com.telvitor.utils.Logger;

import java.util.List;

public class WidgetFragmentVLine extends Fragment {

    /**
     * Prefix of each preference key, for example "widget-" plus the canonical name of the
     * navigation provider class.
     */
    public static final String PREFIX_KEY = "widget-";

    private static final String TAG = "Widget";

    /**
     * Request code for the bind dialog, checked in onActivityResult together with RESULT_OK.
     */
    public static final int REQUEST_BIND_APPWIDGET = 120;
    /**
     * Host id for this fragment's host, distinct from the one in WidgetFragment, so the two
     * fragments allocate ids on separate hosts.
     */
    private static final int APPWIDGET_HOST_ID = 10000;

    private Toast mToast;

    private AppWidgetManager mWidgetManager;
    private AppWidgetHost mWidgetHost;

    /**
     * Assigned in onViewCreated. Widgets and separators are appended to it in call order.
     */
    private LinearLayout mContainerLayout;
    private ImageView mMenuButton;

    /**
     * Binds a new widget for each installed provider whose class name matches. On a silent bind it
     * saves and appends the widget immediately, otherwise it asks the user. It runs only while the
     * activity exists and is not finishing, because the activity is both the view context and the
     * starter of the dialog.
     */
    private void addDashLinQWidget(String pClassName) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final List<AppWidgetProviderInfo> appWidgetInfos = mWidgetManager.getInstalledProviders();

            for (AppWidgetProviderInfo appWidgetInfo : appWidgetInfos) {
                final ComponentName provider = appWidgetInfo.provider;
                final String clss = provider.getClassName();

                if (clss.equals(pClassName)) {
                    int appWidgetId = mWidgetHost.allocateAppWidgetId();
                    boolean bindAllowed = mWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider);
                    if (Logger.DEBUG) {
                        Logger.v(TAG, provider.getPackageName() + " " + provider.getClassName());
                        Logger.v(TAG, "bindAppWidgetIdIfAllowed " + bindAllowed + " clss= " + clss);
                    }
                    if (bindAllowed) {
                        AppWidgetHostView appWidgetHostView = mWidgetHost.createView(activity, appWidgetId, appWidgetInfo);

                        appWidgetInfo = mWidgetManager.getAppWidgetInfo(appWidgetId);

                        LauncherAppWidgetInfo launcherAppWidgetInfo = new LauncherAppWidgetInfo(appWidgetId);
                        launcherAppWidgetInfo.setHostView(appWidgetHostView);
                        launcherAppWidgetInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);

                        // Saved before being attached, under the key of the requested class name,
                        // which is the same key onViewCreated reads back.
                        saveWidget(launcherAppWidgetInfo, PREFIX_KEY + pClassName);

                        attachWidget(launcherAppWidgetInfo);
                    } else {
                        try {
                            // Ask the user for permission to bind
                            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);

                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);

                            // Started from the activity, so the result reaches the activity's
                            // onActivityResult first. createWidget runs here only when that result
                            // is passed on to this fragment.
                            activity.startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
                        } catch (ActivityNotFoundException e) {
                            showToast(getContext(), "Widget bind not supported");
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreates the host view for an id read back from preferences and appends it. Unlike the
     * other fragment, it has no fallback if the stored id is no longer bound.
     */
    private void addItem(LauncherAppWidgetInfo launcherAppWidgetInfo) {
        int appWidgetId = launcherAppWidgetInfo.appWidgetId;
        AppWidgetProviderInfo appWidgetInfo = mWidgetManager.getAppWidgetInfo(appWidgetId);

        launcherAppWidgetInfo.setHostView(mWidgetHost.createView(getContext(), appWidgetId, appWidgetInfo));

        launcherAppWidgetInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);
        launcherAppWidgetInfo.getHostView().setTag(launcherAppWidgetInfo);

        attachWidget(launcherAppWidgetInfo);
    }

    /**
     * Appends a thin centered line between widgets. Its width is half the container width
     * dimension, for example 100 px when that dimension is 200 px, and its height comes from the
     * separator dimension.
     */
    private void addSeparator() {
        FrameLayout layout = new FrameLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);

        View view = new View(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vline_widget_separator));
        lp.width = getResources().getDimensionPixelSize(R.dimen.vline_widget_container_width) / 2;
        lp.height = getResources().getDimensionPixelSize(R.dimen.vline_widget_separator_height);
        lp.gravity = Gravity.CENTER;
        layout.addView(view, lp);
        mContainerLayout.addView(layout);
    }

    /**
     * Wraps the host view in a FrameLayout with weight 1, so all widgets share the container's
     * height equally, then appends the wrapper at the end of the container.
     */
    private void attachWidget(LauncherAppWidgetInfo pWidget) {
        if (pWidget == null) {
            Log.w(TAG, "Could not find space for item");
            return;
        }

        View view = pWidget.getHostView();

        if (mContainerLayout.indexOfChild(view) != -1) {
            return;
        }

        FrameLayout layout = new FrameLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.F);
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);

        // The widget view itself keeps the width and height stored on its info inside the wrapper.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pWidget.width, pWidget.height);
        lp.setMargins(0, 0, 0, 0);

        // Halves each padding of the host view, for example a 16 px left padding becomes 8 px, so
        // the small widgets get more room.
        view.setPadding(view.getPaddingLeft() / 2, view.getPaddingTop() / 2, view.getPaddingRight() / 2, view.getPaddingBottom() / 2);
        layout.addView(view, lp);
        mContainerLayout.addView(layout);
    }

    /**
     * Returns null when the key is absent, because Gson returns null for a null JSON string.
     * onViewCreated treats that as "bind a new widget".
     */
    private static LauncherAppWidgetInfo getWidget(String pKey) {
        SharedPreferences pref = App.get().getPref();
        String widgetString = pref.getString(pKey, null);
        LauncherAppWidgetInfo widget = new Gson().fromJson(widgetString, LauncherAppWidgetInfo.class);
        return widget;
    }


    /**
     * A null widget deletes the key. Otherwise the info is stored as Gson JSON.
     */
    private static void saveWidget(LauncherAppWidgetInfo pWidget, String pKey) {
        SharedPreferences.Editor edit = App.get().getPref().edit();
        if (pWidget == null) {
            edit.remove(pKey).apply();
        } else {
            edit.putString(pKey, new Gson().toJson(pWidget)).apply();
        }
    }

    /**
     * Creates the view for an already bound id, saves it when the manager knows the id, appends it
     * and restarts listening. A widget created this way from a bind result lands after whatever is
     * already in the container, not in its slot between the separators.
     */
    public void createWidget(int appWidgetId) {
        AppWidgetManager appWidgetManager = mWidgetManager;
        final AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);
        LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId);

        final AppWidgetHostView hostView = mWidgetHost.createView(getContext(), appWidgetId, appWidget);

        launcherInfo.setHostView(hostView);

        launcherInfo.getHostView().setAppWidget(appWidgetId, appWidget);

        if (appWidget != null) {
            // The key uses the provider's class name, matching what addDashLinQWidget and
            // onViewCreated use for the same provider.
            saveWidget(launcherInfo, PREFIX_KEY + appWidget.provider.getClassName());
        }

        attachWidget(launcherInfo);

        mWidgetHost.startListening();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.DEBUG) {
            Logger.i(TAG, "onActivityResult(int requestCode=" + requestCode + ", int resultCode=" + resultCode + ", Intent data=" + data + ")");
        }

        // Only an OK result for the bind request creates a widget. A cancelled result deletes the
        // id carried in the data, so an allocated but unbound id is released.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_BIND_APPWIDGET) {
            if (data != null) {
                Bundle extras = data.getExtras();
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                createWidget(appWidgetId);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                if (appWidgetId != -1) {
                    mWidgetHost.deleteAppWidgetId(appWidgetId);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWidgetManager = AppWidgetManager.getInstance(getActivity());
        // The host is built on the application context rather than the activity, and every later
        // call goes through these two fields.
        mWidgetHost = new LauncherAppWidgetHost(App.get(), APPWIDGET_HOST_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment_vline, container, false);
    }

    /**
     * Sends the small-weather start broadcast and notifies the navigation widget, then starts the
     * host so the views receive updates while visible. Throwable is caught so onStart does not
     * fail because of the host.
     */
    @Override
    public void onStart() {
        super.onStart();
        getContext().sendBroadcast(new Intent("com.telvitor.dashlinq.action.WEATHER_SMALL_WIDGET_ON_START"));
        NavigationSmallWidget.onStart();

        try {
            mWidgetHost.startListening();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Stops updates while the fragment is not visible, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            mWidgetHost.stopListening();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills the container in a fixed order: navigation, separator, fuel consumption, separator,
     * weather. Each slot restores its saved widget if a preference entry exists, and otherwise
     * binds a new one.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContainerLayout = (LinearLayout) view.findViewById(R.id.widgetContainer);
        mMenuButton = (ImageView) view.findViewById(R.id.menuButton);

        ImageView vVoiceBtn = (ImageView) view.findViewById(R.id.voiceSearchButton);
        vVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceControlActivity.showDialog(getActivity());
            }
        });

        final String navWidgetClassName = NavigationSmallWidget.class.getCanonicalName();
        LauncherAppWidgetInfo navWidgetInfo = getWidget(PREFIX_KEY + navWidgetClassName);
        if (navWidgetInfo != null) {
            addItem(navWidgetInfo);
        } else {
            addDashLinQWidget(navWidgetClassName);
        }

        addSeparator();

        final String fuelConsumptionWidgetClassName = FuelConsumptionSmallWidget.class.getCanonicalName();
        LauncherAppWidgetInfo fuelConsumptionWidgetInfo = getWidget(PREFIX_KEY + fuelConsumptionWidgetClassName);
        if (fuelConsumptionWidgetInfo != null) {
            addItem(fuelConsumptionWidgetInfo);
        } else {
            addDashLinQWidget(fuelConsumptionWidgetClassName);
        }
        addSeparator();
        final String weatherWidgetClassName = WeatherSmallWidget.class.getCanonicalName();
        LauncherAppWidgetInfo weatherWidgetInfo = getWidget(PREFIX_KEY + weatherWidgetClassName);
        if (weatherWidgetInfo != null) {
            addItem(weatherWidgetInfo);
        } else {
            addDashLinQWidget(weatherWidgetClassName);
        }
    }

    /**
     * mMenuButton is assigned only in onViewCreated, so this must not be called before the view
     * exists.
     */
    public void setMenuButtonOnClickListener(View.OnClickListener pOnClickListener) {
        mMenuButton.setOnClickListener(pOnClickListener);
    }

    /**
     * Cancels the previous toast before showing the new one, so messages replace each other.
     * Errors are ignored.
     */
    public void showToast(Context context, String msg) {
        try {
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }

            this.mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception ignored) {
        }
    }

}
