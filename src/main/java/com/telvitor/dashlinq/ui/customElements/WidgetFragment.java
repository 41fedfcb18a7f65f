/*
 * Hosts two of this app's own app widgets side by side in one fragment: the weather-time provider
 * goes into the left container and the navigation provider into the right one. When the view is
 * created, each empty container first tries to rebuild its widget from a LauncherAppWidgetInfo
 * stored as JSON in shared preferences. If that fails, it binds a fresh widget id, and when
 * binding is not allowed it asks the user through the system bind activity, whose result comes
 * back through onActivityResult into createWidget. isFirstContainer decides both the container and
 * the preference key for a widget. The manager and host are created lazily, and the host listens
 * from onViewCreated until onDestroyView.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.widget.NavigationMediumWidget;
import com.telvitor.dashlinq.ui.widget.WeatherTimeWidgetProvider;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.util.List;

public class WidgetFragment extends Fragment {

    /**
     * Used verbatim as the preference keys for the left and right widget. isFirstContainer decides
     * which key a widget is saved under.
     */
    private static final String WIDGET_FIRST_KEY = "widget-first-";
    private static final String WIDGET_SECOND_KEY = "widget-second-";

    private static final String TAG = "WidgetFragment";
    private static final boolean DEBUG = true;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. Bind and
     * create results both end in createWidget, while a pick result goes through configureWidget
     * first.
     */
    public static final int REQUEST_BIND_APPWIDGET = 120;
    public static final int REQUEST_PICK_APPWIDGET = 121;
    public static final int REQUEST_CREATE_APPWIDGET = 122;
    /**
     * Every id allocated by this fragment belongs to the host created with this id, and deleting
     * ids through getAppWidgetHost only touches that host's ids.
     */
    private static final int APPWIDGET_HOST_ID = 100;

    private FrameLayout mFirstContainer = null;
    private FrameLayout mSecondContainer = null;
    private Toast mToast;

    /**
     * Created on first use by getAppWidgetManager and getAppWidgetHost, so other code reads them
     * through those getters rather than through the fields.
     */
    @Nullable
    private AppWidgetManager mAppWidgetManager;

    @Nullable
    private AppWidgetHost mAppWidgetHost;

    // Set once a bind request was cancelled, so the user isn't asked again.
    public static boolean isWidgetRequestedBind = false;

    /**
     * Looks up every installed provider whose class name equals pClassName, allocates an id on
     * this host for each match and tries to bind it silently. On success it builds the host view,
     * attaches it and persists it. Otherwise it may launch the system bind dialog, and the widget
     * is then created later from the result in onActivityResult.
     */
    private void addDashLinQWidget(String pClassName, @Nullable Bundle savedInstanceState) {
        // Does nothing while the fragment is being removed, so no id is allocated and no dialog is
        // started for a view that is going away.
        if (!isRemoving()) {
            AppWidgetManager appWidgetManager = getAppWidgetManager();
            AppWidgetHost appWidgetHost = getAppWidgetHost();
            final List<AppWidgetProviderInfo> appWidgetInfos = appWidgetManager.getInstalledProviders();

            // Only the class name is compared, not the package, so a provider with the same class
            // name from another package also matches.
            for (AppWidgetProviderInfo appWidgetInfo : appWidgetInfos) {
                final ComponentName provider = appWidgetInfo.provider;
                final String clss = provider.getClassName();

                if (clss.equals(pClassName)) {
                    int appWidgetId = appWidgetHost.allocateAppWidgetId();
                    boolean bindAllowed = appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider);
                    Logger.v(provider.getPackageName() + " " + provider.getClassName());
                    Logger.v("bindAppWidgetIdIfAllowed " + bindAllowed + " clss= " + clss);
                    if (bindAllowed) {
                        AppWidgetHostView appWidgetHostView = appWidgetHost.createView(getContext(), appWidgetId, appWidgetInfo);

                        // Re-reads the provider info as the manager now reports it for the bound
                        // id, and that info is what gets set on the host view.
                        appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

                        LauncherAppWidgetInfo launcherAppWidgetInfo = new LauncherAppWidgetInfo(appWidgetId);
                        launcherAppWidgetInfo.setHostView(appWidgetHostView);
                        launcherAppWidgetInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);

                        try {
                            // attachWidget returns null when the view is already in its container,
                            // so only a newly attached widget is saved. An exception from
                            // isFirstContainer, for example a null provider info, ends up in the
                            // catch below, and then nothing is saved.
                            launcherAppWidgetInfo = attachWidget(launcherAppWidgetInfo);
                            if (launcherAppWidgetInfo != null) {
                                addDesktopAppWidget(launcherAppWidgetInfo);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }

                    } else {
                        // The user is asked at most until a bind request comes back cancelled,
                        // since the flag is static and set in onActivityResult. The dialog is also
                        // not shown when the fragment is recreated from saved state. In either of
                        // those cases the loop stops here.
                        if (!isWidgetRequestedBind && savedInstanceState == null) {
                            try {
                                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);

                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);

                                // The result arrives in onActivityResult with
                                // REQUEST_BIND_APPWIDGET, which creates the widget from the id
                                // carried in the returned extras.
                                startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
                            } catch (ActivityNotFoundException e) {
                                showToast(getContext(), "Widget bind not supported");
                                Logger.e("Widget bind not supported");
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Persists the widget under the left or right key, depending on its provider class. Any
     * exception, such as isFirstContainer failing on incomplete info, is logged and swallowed, so
     * callers never see a failed save.
     */
    public static void addDesktopAppWidget(LauncherAppWidgetInfo pLauncherAppWidgetInfo) {
        if (DEBUG) Logger.d("addDesktopAppWidget");

        try {
            if (isFirstContainer(pLauncherAppWidgetInfo)) {
                saveWidget(pLauncherAppWidgetInfo, WIDGET_FIRST_KEY);
            } else {
                saveWidget(pLauncherAppWidgetInfo, WIDGET_SECOND_KEY);
            }
        } catch(Exception ex) {
            if (DEBUG) Logger.e("not save widget");
        }


    }

    /**
     * Rebuilds a host view for a widget id read back from preferences and puts it into its
     * container. Exceptions from attachWidget propagate, and restoreOrCreateWidget relies on that
     * to fall back to binding a fresh widget.
     */
    private void addItem(LauncherAppWidgetInfo launcherAppWidgetInfo) throws Exception {
        if (DEBUG) {
            Logger.v("addItem, LauncherAppWidgetInfo= " + launcherAppWidgetInfo);
        }

        int appWidgetId = launcherAppWidgetInfo.appWidgetId;

        FragmentActivity activity = getActivity();
        AppWidgetHost appWidgetHost = getAppWidgetHost();
        AppWidgetProviderInfo appWidgetInfo = getAppWidgetManager().getAppWidgetInfo(appWidgetId);

        launcherAppWidgetInfo.setHostView(appWidgetHost.createView(activity, appWidgetId, appWidgetInfo));

        launcherAppWidgetInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);
        launcherAppWidgetInfo.getHostView().setTag(launcherAppWidgetInfo);

        attachWidget(launcherAppWidgetInfo);
    }

    /**
     * Handles a picked widget. If its provider declares a configuration activity, that activity is
     * launched and its result comes back as REQUEST_CREATE_APPWIDGET. Otherwise the widget is
     * created at once from the same intent.
     */
    private void configureWidget(Intent data) {
        Bundle extras = data.getExtras();
        // A missing id extra yields -1. getAppWidgetInfo then has no bound widget to report, and
        // the configure check below dereferences that result.
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidget = getAppWidgetManager().getAppWidgetInfo(appWidgetId);
        if (appWidget.configure != null) {
            // Launch over to configure widget, if needed
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidget.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);

        } else {
            // Otherwise just create the widget
            createWidget(data);
        }
    }

    /**
     * Returns null when nothing is stored under the key, because Gson returns null for a null JSON
     * string. onViewCreated passes that null on to restoreOrCreateWidget, which then creates a new
     * widget.
     */
    public static LauncherAppWidgetInfo getWidget(String pKey) {
        SharedPreferences pref = App.get().getPref();
        String widgetString = pref.getString(pKey, null);
        LauncherAppWidgetInfo widget = new Gson().fromJson(widgetString, LauncherAppWidgetInfo.class);
        if (DEBUG) Logger.v("getWidget widgetString= " + widgetString);
        if (DEBUG) Logger.v("getWidget widgetInfo= " + widget);
        return widget;
    }

    /**
     * Returns true when the widget's provider class, or failing that its configure activity class,
     * is the weather-time provider. It throws instead of guessing when the info, its host view or
     * the provider info is missing, or when both component names are null. attachWidget and
     * addDesktopAppWidget therefore fail rather than pick a container.
     */
    private static boolean isFirstContainer(LauncherAppWidgetInfo pLauncherAppWidgetInfoItem) throws Exception {
        if (pLauncherAppWidgetInfoItem != null) {
            LauncherAppWidgetHostView host = pLauncherAppWidgetInfoItem.getHostView();
            if (host != null) {
                AppWidgetProviderInfo info = host.getAppWidgetInfo();
                if (info != null) {
                    String sClass = WeatherTimeWidgetProvider.class.getCanonicalName();
                    if (DEBUG) Logger.d("sClass= " + sClass +
                            " info.provider= " + info.provider +
                            " info.configure= " + info.configure);
                    if (info.provider != null) {
                        return sClass.equals(info.provider.getClassName());
                    } else if (info.configure != null) {
                        return sClass.equals(info.configure.getClassName());
                    }
                } else {
                    Logger.e("info is null");
                }
            } else {
                Logger.e("host is null");
            }
        } else {
            Logger.e("inInfo is null");
        }
        throw new Exception("invalid data for widget info");
    }

    /**
     * Restores the stored widget if there is one and addItem succeeds. Otherwise it first deletes,
     * through this host, every id the manager reports for that provider, so stale bindings are
     * dropped, and then binds a new widget.
     */
    private void restoreOrCreateWidget(@Nullable LauncherAppWidgetInfo pLauncherAppWidgetInfo, @NonNull String pClassCanonicalName, @Nullable Bundle savedInstanceState) {
        boolean isRestored = false;
        if (pLauncherAppWidgetInfo != null) {
            try {
                addItem(pLauncherAppWidgetInfo);
                isRestored = true;
            } catch (Exception ignored) {
            }
        }
        if (!isRestored) {
            AppWidgetManager appWidgetManager = getAppWidgetManager();
            // The component is built from this app's package and the given class name, so only ids
            // for that provider in this package are removed.
            int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getContext().getPackageName(), pClassCanonicalName));
            for (int mAppWidgetId : mAppWidgetIds) {
                getAppWidgetHost().deleteAppWidgetId(mAppWidgetId);
            }

            addDashLinQWidget(pClassCanonicalName, savedInstanceState);
        }
    }

    /**
     * A null widget removes the key, so the next getWidget returns null. Otherwise the whole
     * object is stored as its Gson JSON form.
     */
    public static void saveWidget(LauncherAppWidgetInfo pWidget, String pKey) {
        SharedPreferences.Editor edit = App.get().getPref().edit();
        String widgetString = null;
        if (pWidget == null) {
            edit.remove(pKey).apply();
        } else {
            widgetString = new Gson().toJson(pWidget);
            edit.putString(pKey, widgetString).apply();
        }
        if (DEBUG) Logger.v("saveWidget key= " + pKey + " widget= " + pWidget);
        if (DEBUG) Logger.v("saveWidget widgetString= " + widgetString);
    }

    /**
     * Puts the widget's host view into the left or right container and returns the same info, or
     * null when pWidget is null or the view is already in that container. Callers save the widget
     * only on a non-null return.
     */
    @Nullable
    public LauncherAppWidgetInfo attachWidget(LauncherAppWidgetInfo pWidget) throws Exception {
        View view = null;

        if (pWidget == null) {
            Logger.w("Could not find space for item");
            return null;
        }

        FrameLayout container = null;

        if (isFirstContainer(pWidget)) {
            container = mFirstContainer;
        } else {
            container = mSecondContainer;
        }

        view = pWidget.getHostView();

        if (container.indexOfChild(view) != -1) {
            return null;
        }

        // The size comes from the width and height stored on the info.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pWidget.width, pWidget.height);
        lp.setMargins(0, 0, 0, 0);

        LauncherAppWidgetHostView hostView = pWidget.getHostView();

        // Each container holds exactly one widget, so any earlier view is cleared before the new
        // one is added.
        container.removeAllViews();

        try {
            container.addView(hostView, lp);
        } catch (Exception e) {
            e.printStackTrace();
            container.addView(hostView, lp);
        }

        return pWidget;
    }

    /**
     * Builds and attaches a widget for an id that is already bound, saves it if attached, then
     * starts the host listening so the new view gets updates. Any failure is logged and the widget
     * is neither saved nor listened for.
     */
    public void createWidget(int appWidgetId) {
        AppWidgetManager appWidgetManager = getAppWidgetManager();
        final AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);

        LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId);

        final AppWidgetHostView hostView = getAppWidgetHost().createView(getContext(), appWidgetId, appWidget);

        launcherInfo.setHostView(hostView);

        launcherInfo.getHostView().setAppWidget(appWidgetId, appWidget);

        try {
            launcherInfo = attachWidget(launcherInfo);
            if (launcherInfo != null) {
                addDesktopAppWidget(launcherInfo);
            }
            getAppWidgetHost().startListening();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Ignores a null result intent. A missing id extra falls back to -1, which is passed on
     * unchanged.
     */
    public void createWidget(Intent pData) {
        if (pData != null) {
            Bundle extras = pData.getExtras();
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

            createWidget(appWidgetId);
        }
    }

    /**
     * Lazily creates the host with this fragment's host id, using the current context.
     */
    @NonNull
    public AppWidgetHost getAppWidgetHost() {
        if (mAppWidgetHost == null) {
            mAppWidgetHost = new LauncherAppWidgetHost(getContext(), APPWIDGET_HOST_ID);
        }
        return mAppWidgetHost;
    }

    @NonNull
    public AppWidgetManager getAppWidgetManager() {
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
        }
        return mAppWidgetManager;
    }

    /**
     * Routes the results of the bind, pick and configure activities. A cancelled result with an id
     * deletes that id from the host, so an allocated but unbound id does not linger.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) {
            Logger.i("onActivityResult(int requestCode=" + requestCode + ", int resultCode=" + resultCode + ", Intent data=" + Logger.intentToString(data) + ")");
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_APPWIDGET) {
                configureWidget(data);
            } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                createWidget(data);
            } else if (requestCode == REQUEST_BIND_APPWIDGET) {
                createWidget(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Set on any cancelled result, whatever the request code, and it blocks later bind
            // dialogs in addDashLinQWidget.
            isWidgetRequestedBind = true;
            if (data != null) {
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                if (appWidgetId != -1) {
                    getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment, container, false);
    }

    /**
     * Stops the host from receiving updates once the views are gone. Throwable is caught so
     * teardown never fails here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            getAppWidgetHost().stopListening();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View vVoiceBtn;
        // The voice button has a different id in the landscape and portrait layouts, and the null
        // check covers a layout that lacks it.
        if (Utils.isLandscape(getContext())) {
            vVoiceBtn = view.findViewById(R.id.voice_search_root_layout);
        } else {
            vVoiceBtn = view.findViewById(R.id.voice_search);
        }
        if (vVoiceBtn != null) {
            vVoiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoiceControlActivity.showDialog(getActivity());
                }
            });
        }


        mFirstContainer = ((FrameLayout) view.findViewById(R.id.leftContainer));
        mSecondContainer = (FrameLayout) view.findViewById(R.id.rightContainer);

        // A container that already has a child is left alone, so its widget is not restored a
        // second time.
        if (mFirstContainer.getChildCount() == 0) {

            if (DEBUG) {
                Logger.v("FirstContainer is empty");
            }

            LauncherAppWidgetInfo info = getWidget(WIDGET_FIRST_KEY);
            String widgetClassCanonicalName = WeatherTimeWidgetProvider.class.getCanonicalName();
            restoreOrCreateWidget(info, widgetClassCanonicalName, savedInstanceState);
        } else {
            Logger.v("FirstContainer child view count= " + mFirstContainer.getChildCount());
        }

        if (mSecondContainer.getChildCount() == 0) {
            if (DEBUG) {
                Logger.v("SecondContainer is empty");
            }
            LauncherAppWidgetInfo info = getWidget(WIDGET_SECOND_KEY);
            String widgetClassCanonicalName = NavigationMediumWidget.class.getCanonicalName();
            restoreOrCreateWidget(info, widgetClassCanonicalName, savedInstanceState);
        } else {
            Logger.v("SecondContainer child view count= " + mSecondContainer.getChildCount());
        }

        getContext().sendBroadcast(new Intent("com.telvitor.dashlinq.action.WEATHER_TIME_WIDGET_ON_START"));
        NavigationMediumWidget.onStart();

        // Listening starts after both containers are filled, so the restored or newly created host
        // views receive updates.
        try {
            getAppWidgetHost().startListening();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Cancels any toast still showing, so repeated messages replace each other instead of
     * queueing. Failures while showing a toast are ignored.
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
