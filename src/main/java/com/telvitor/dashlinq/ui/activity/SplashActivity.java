/*
 * Acts as an invisible trampoline: every path through onCreate either shuts the app down or routes
 * to another screen, and then finishes itself. Static helpers (closeApp, restartApplication,
 * startLauncher, startActivity, buildShortcutIntent) build intents back to this activity. Their
 * extras and their "source" value choose the route taken in onCreate. A finish request broadcasts
 * FINISH_APP locally, closes the app, releases Config and can schedule a relaunch by alarm. Normal
 * launches connect the stream service and apply an optional VLine mode switch. They then pick the
 * ad/info screen, the launcher, the last activity or a plugin; a plugin is started only once the
 * stream service is connected.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.LifecycleHandler;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ServiceUtils;
import com.telvitor.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SplashActivity extends Activity {
    public static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Values carried in the "source" extra. The switch in onCreate compares against them, so
     * changing a string changes which launches it recognises.
     */
    public static final String START_LAUNCHER = "com.telvitor.aalinq.app.START_LAUNCHER";
    public static final String START_LAUNCHER_AND_PLAYER = "com.telvitor.aalinq.app.START_LAUNCHER_AND_PLAYER";
    public static final String START_APP_INTO_BACKGROUND = "com.telvitor.aalinq.app.START_APP_INTO_BACKGROUND";
    /**
     * Serves both as the boolean extra key that sends onCreate down the shutdown path and as the
     * action of the local broadcast sent on that path.
     */
    public static final String FINISH_APP = "com.telvitor.aalinq.player.utils.FINISH_APPLICATION";
    public static final String RESTART_APP = "com.telvitor.app.RESTART_APPLICATION";
    /**
     * Extra key that onCreate applies only when it is present, so a launch without it leaves the
     * current mode as it is.
     */
    public static final String IS_VLINE_MODE = "isVLineMode";

    /**
     * Process-wide flag, so restoreMediaSession acts only on its first call in a process, not once
     * per activity instance.
     */
    private static boolean sIsFirstStart = true;

    /**
     * Day-precision format for dates stored in preferences. Parsing returns midnight of the stored
     * day, which sets the threshold used in isNeedShowWirelinqAd. Locale.US keeps the stored
     * digits the same under any device locale.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Shortcut intents carry the package in "package_pl" and the source "shortcut", which onCreate
     * hands to startVLinePluginFromWidget. The task-clearing flags make the splash the root of a
     * fresh task.
     */
    public static Intent buildShortcutIntent(String aPackageName,
                                             Context aContext) {
        Intent shortcutIntent = new Intent(aContext, SplashActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.putExtra("package_pl", aPackageName);
        shortcutIntent.putExtra("source", "shortcut");

        return shortcutIntent;
    }

    /**
     * A null context is ignored. Only FINISH_APP is set, so onCreate runs its shutdown path
     * without the restart branch, and the launch stays out of recents.
     */
    public static void closeApp(Context aContext) {
        if (null != aContext) {
            Intent intent = getIntentForNewTask(aContext);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            intent.putExtra(SplashActivity.FINISH_APP, true);

            aContext.startActivity(intent);
        }
    }

    /**
     * NEW_TASK lets a non-activity context start it, and CLEAR_TASK with CLEAR_TOP discards the
     * existing task so this activity becomes its only entry.
     */
    private static Intent getIntentForNewTask(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * True only if the date stored under key is at least |daysCount| days old; both branches
     * subtract, so the sign of daysCount does not matter. Example with -7: saved 03/01, now 10/01
     * 09:00, minus seven days gives 03/01 09:00, which is after 03/01 midnight, so true. On 09/01
     * the result is false. A missing key or an unparsable value yields false.
     */
    private boolean isNeedShowWirelinqAd(final String key, int daysCount) {
        boolean show = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String saveDate = pref.getString(key, "");
        if (saveDate.length() > 0) {
            try {
                final Date oldDate = mDateFormat.parse(saveDate);
                final Calendar currentDate = new GregorianCalendar();
                currentDate.add(Calendar.DAY_OF_YEAR, daysCount >= 0 ? -daysCount : daysCount);
                if(currentDate.getTime().after(oldDate)) {
                    show = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return show;
    }

    /**
     * Does nothing without a service. Registers pkg as the only launcher plugin. Then, 50 ms later
     * on a Handler of the calling thread (which must have a Looper), it acts on the action of the
     * plugin's start intent. START_PLUGIN launches the plugin; START_BROADCAST sends a broadcast
     * whose action is the EXTRA_BROADCAST_VALUE extra; any other action is ignored.
     * NotInitializedException from the service shows the error toast instead.
     */
    private static void launchPlugin(IStreamService service, final Context appContext, final String pkg, final String pluginInfo) {
        if (service == null) return;

        try {
            service.getPluginManager().setLauncherPlugins(new String[]{pkg});
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = PluginsUtils.getPluginStartIntent(pkg);

                    // pluginInfo is optional; without it the start intent goes out as PluginsUtils
                    // built it.
                    if (pluginInfo != null) {
                        intent.putExtra("EXTRA_PLUGIN_INFO", pluginInfo);
                    }

                    String action = intent.getAction();

                    if ("com.telvitor.action.START_PLUGIN".equals(action)) {
                        if (Launcher.startPlugin(intent)) {
                            // After a successful start, the player-side intent is broadcast with
                            // pluginInfo only when its EXTRA_BROADCAST_VALUE extra equals that
                            // literal key name.
                            intent = Launcher.getIntentForPlayerPlugin(appContext, pkg);
                            if (intent != null) {
                                String extra = intent.getStringExtra("EXTRA_BROADCAST_VALUE");

                                if ("EXTRA_BROADCAST_VALUE".equals(extra)) {
                                    intent.putExtra("EXTRA_PLUGIN_INFO", pluginInfo);
                                    appContext.sendBroadcast(intent);
                                }
                            }
                        } else {
                            final String strError = appContext.getString(R.string.error_app_not_found);
                            ViewUtils.showToast(appContext, strError);
                            Logger.e(strError);
                        }
                    } else if ("com.telvitor.action.START_BROADCAST".equals(action)) {
                        final String extra = intent.getStringExtra("EXTRA_BROADCAST_VALUE");
                        appContext.sendBroadcast(new Intent(extra));
                    }
                }
            }, 50);
        } catch (IStreamService.NotInitializedException e) {
            final String strError = appContext.getString(R.string.error_app_not_found);
            ViewUtils.showToast(appContext, strError);
            Logger.e(strError);
        }
    }

    /**
     * The new task carries FINISH_APP and RESTART_APP, so onCreate shuts the app down and then
     * schedules a relaunch in the requested mode. The caller is finished at once.
     */
    public static void restartApplication(final Activity aActivity, final boolean isVLineMode) {
        Logger.d(TAG, "restartApplication(FINISH_APP, RESTART_APP, IS_VLINE_MODE=" + isVLineMode + ");");

        Intent intent = getIntentForNewTask(aActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.putExtra(FINISH_APP, true);
        intent.putExtra(RESTART_APP, true);
        intent.putExtra(IS_VLINE_MODE, isVLineMode);

        aActivity.startActivity(intent);
        aActivity.finish();
    }

    /**
     * The relaunch goes through an alarm because onCreate finishes this activity and releases
     * Config straight afterwards. One second later the system starts SplashActivity with the mode
     * extra, which onCreate then applies. FLAG_CANCEL_CURRENT replaces any earlier pending intent
     * with the same request code, so repeated restarts leave a single alarm. RTC does not wake a
     * sleeping device.
     */
    private void restartApplicationForChangeVLineMode(final boolean isVLineMode) {
        Logger.d(TAG, "restartApplicationForChangeVLineMode(" + isVLineMode + ");");

        Intent mStartActivity = new Intent(this, SplashActivity.class);
        mStartActivity.putExtra(IS_VLINE_MODE, isVLineMode);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,
            mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        }
    }

    /**
     * Only the first call in a process checks plugin_is_active. If it is set, a retrying
     * MSG_RESTORE_MEDIA_SESSION is queued 10 ms later. The flag is cleared whether or not a plugin
     * was active.
     */
    private void restoreMediaSession() {
        if (sIsFirstStart) {
            SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean bPluginActive = appPref.getBoolean("plugin_is_active", false);
            if (bPluginActive) {
                Message message = mHandler.obtainMessage(MSG_RESTORE_MEDIA_SESSION);
                mHandler.sendMessageDelayed(message, 10);
            }
            sIsFirstStart = false;
        }
    }

    /**
     * With an activity, a plain intent starts inside its task. Without one, the App context needs
     * the new-task flags. On IllegalArgumentException the same start is tried once more, and a
     * second exception propagates. If App.get() is null, nothing starts.
     */
    public static void startActivity(Activity aActivity, String aSource) {
        if (aActivity != null) {
            Intent intent = new Intent(aActivity, SplashActivity.class);
            intent.putExtra("source", aSource);
            Logger.d(TAG, "startActivity(); activity=" + aActivity + "; source=" + aSource);
            aActivity.startActivity(intent);
        } else {
            Context context = App.get();
            if (context != null) {
                Intent intent = getIntentForNewTask(context);
                try {
                    intent.putExtra("source", aSource);
                    Logger.d(TAG, "startActivity(); activity=null; source=" + aSource);
                    context.startActivity(intent);
                } catch (IllegalArgumentException e) {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Returns true after starting WirelinqAdActivity and false if nothing was shown. The screen
     * shows when it was never shown before (infoShown false) or when the last run was seven or
     * more days ago. It also shows when needShowWirelinqAd is false and the last showing was
     * thirty or more days ago. lastRun is read before it is overwritten with today, so the weekly
     * check measures the gap since the previous run.
     */
    private boolean startInformationActivity() {

        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isNeedShow = isNeedShowWirelinqAd("lastRun", -7);
        boolean showWirelinqAd = appPref.getBoolean("needShowWirelinqAd", false);
        if(!isNeedShow) {
            isNeedShow = !showWirelinqAd && isNeedShowWirelinqAd("lastShowWirelinqAd_date", -30);
        }

        final String dateStr = mDateFormat.format(new Date());
        appPref.edit().putString("lastRun", dateStr).apply();

        boolean infoShown = appPref.getBoolean("infoShown", false);
        Logger.d("WirelinqAdActivity", "Preferences.isInfoScreenShown(this) = " + infoShown + "; needShowWirelinqAd = " + isNeedShow);
        // Both the flag and the date are written with today's string, so the 30-day interval
        // restarts at each showing.
        if (isNeedShow || !infoShown) {
            appPref.edit().putBoolean("infoShown", true).apply();
            appPref.edit().putString("lastShowWirelinqAd_date", dateStr).apply();
            startActivity(new Intent(this, WirelinqAdActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Falls back to the launcher only when no info screen was started.
     */
    private void startInformationOrLauncherActivity() {
        if (!startInformationActivity()) {
            Launcher.start(this, null);
        }
    }

    public static void startLauncher(Activity aActivity) {
        Logger.d(TAG, "startLauncher( SplashActivity.START_LAUNCHER );");

        startActivity(aActivity, START_LAUNCHER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (Logger.DEBUG) {
            Logger.d(TAG, "APP Launch Extra param: " + "\n");
            Logger.printIntent(TAG, intent);
        }

        // Shutdown path. The local broadcast reaches registered receivers, App closes its state,
        // the optional relaunch alarm is set, and Config is released last. It returns before the
        // service connection below is made.
        boolean isFinishApp = intent.getBooleanExtra(FINISH_APP, false);
        if (isFinishApp) {
            if (Logger.DEBUG) {
                Logger.m(TAG, ServiceUtils.getServiceRunning(this));
                Logger.m(TAG, "Dashlinq Finish");
                ViewUtils.showToast(getApplicationContext(), "Dashlinq Finish");
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "sendBroadcast FINISH_APP");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FINISH_APP));

            App.get().onCloseApp();

            final boolean isRestartApplication = intent.getBooleanExtra(RESTART_APP, false);
            if (isRestartApplication) {
                restartApplicationForChangeVLineMode(intent.getBooleanExtra(IS_VLINE_MODE, false));
            }

            Config.release();

            finish();

            return;
        }

        // Each launch that is not a shutdown connects the stream service before routing.
        StreamServiceConnection serviceConnection = StreamServiceConnection.get();
        serviceConnection.connectStreamPlayerService();

        Bundle extras = intent.getExtras();
        // containsKey is required because getBooleanExtra defaults to false; without the check,
        // every plain launch would switch to DashLinQ mode.
        if (extras != null && extras.containsKey(IS_VLINE_MODE)) {
            String mode = intent.getBooleanExtra(IS_VLINE_MODE, false)
                    ? "VLine"
                    : "DashLinQ";
            ViewUtils.showToast(getApplicationContext(), mode);

            Config.setVLine(intent.getBooleanExtra(IS_VLINE_MODE, false));
        }

        String source = intent.getStringExtra("source");

        // Without a source, a START_PLUGIN flag reopens the current plugin. In VLine mode, if
        // LifecycleHandler counts one created activity, the last recorded activity is reopened
        // (through Launcher.start when it is the launcher); otherwise the launcher opens. In other
        // modes the info screen or the launcher is chosen.
        if (source == null) {
            if (intent.getBooleanExtra("com.telvitor.action.START_PLUGIN", false)) {
                Launcher.startForOpenCurrentPlugin(this, null);
            } else if (Config.isVLine()) {
                int countCreated = LifecycleHandler.get(getApplicationContext()).countCreated();
                if (countCreated == 1) {
                    Class<?> lastActivity = App.get().getState().getCurrentActivity();
                    if (lastActivity == Launcher.class) {
                        Logger.d(TAG, "ActivityUtils.startLauncherActivity()");
                        Launcher.start(this, null);
                    } else {
                        Intent lastIntent = new Intent(this, lastActivity);
                        Logger.d(TAG, "startActivity()");
                        startActivity(lastIntent);
                    }
                } else {
                    Launcher.start(this, null);
                }

                Config.isVLine();

            } else {
                startInformationOrLauncherActivity();
            }
        } else {
            // A source value that matches no case falls through the switch, so the activity just
            // finishes.
            switch (source) {
                case START_APP_INTO_BACKGROUND:
                    moveTaskToBack(true);
                    break;
                case START_LAUNCHER:
                    Logger.d(TAG, "START_LAUNCHER: ActivityUtils.startLauncherActivity()");
                    Launcher.start(this, source);
                    break;
                case START_LAUNCHER_AND_PLAYER:
                    Logger.d(TAG, "START_LAUNCHER: ActivityUtils.startLauncherActivity()");
                    Launcher.start(this, source);
                    break;
                // A shortcut without a package is ignored; with one, the plugin is launched once
                // the stream service is available.
                case "shortcut":
                    String packageToStart = intent.getStringExtra("package_pl");
                    if (packageToStart != null) {
                        String pluginInfo = intent.getStringExtra("EXTRA_PLUGIN_INFO");

                        startVLinePluginFromWidget(getApplicationContext(), packageToStart, pluginInfo);
                    }
                    break;
            }
        }
        // Finishing here keeps the splash out of the back stack once routing is done.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Declared before mHandler because field initialisers run in order; otherwise mHandler would
     * receive a null callback. It resends ACTIVATE_MEDIA_SESSION_FOR_PLUGIN every 100 ms until
     * sendCommand reports success. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESTORE_MEDIA_SESSION: {
                    boolean result = StreamServiceConnection.get().sendCommand("com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN");
                    Log.d(TAG, "first ACTIVATE_MEDIA_SESSION_FOR_PLUGIN = " + result);

                    if (!result) {
                        Message message = mHandler.obtainMessage(MSG_RESTORE_MEDIA_SESSION);
                        mHandler.sendMessageDelayed(message, 100);
                    }
                    break;
                }
            }
            return false;
        }
    };

    public static final int MSG_RESTORE_MEDIA_SESSION = 1;
    private Handler mHandler = new Handler(mCallback);


    /**
     * Two paths lead to launchPlugin. One is the listener, which removes itself on its first
     * connect. The other is a direct call with the service returned by connectStreamPlayerService.
     * launchPlugin returns at once on a null service, so a path without a service does nothing.
     */
    public static void startVLinePluginFromWidget(final Context appContext, final String pkg, final String pluginInfo) {
        StreamServiceConnection serviceConnection = StreamServiceConnection.get().addConnectListener(new StreamServiceConnection.OnConnectListener() {
            @Override
            public void onConnect(IStreamService service) {
                StreamServiceConnection.get().removeConnectListener(this);
                launchPlugin(service, appContext, pkg, pluginInfo);
            }
        });

        launchPlugin(serviceConnection.connectStreamPlayerService(), appContext, pkg, pluginInfo);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }
}
