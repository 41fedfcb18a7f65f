/*
 * Routes every start, restart and shutdown request through one short-lived activity that never
 * shows its own screen. The static helpers build intents to this class carrying either a "source"
 * action string or the FINISH_APP, RESTART_APP and IS_VLINE_MODE extras. onCreate checks
 * FINISH_APP first: if set, it broadcasts the finish, closes the app, may schedule a delayed
 * relaunch, releases Config and stops. Otherwise it applies any VLine mode extra, then sends the
 * user to the launcher, main, information or last recorded activity based on the source. It always
 * finishes itself afterwards.
 */
package com.telvitor.core.player.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telvitor.config.Config;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SplashActivity extends Activity {

    /**
     * Values for the "source" extra, matched by the string switch in onCreate to choose where to
     * go next.
     */
    public final static String START_PLAYER = "com.telvitor.aalinq.app.START_PLAYER";
    public final static String START_LAUNCHER = "com.telvitor.aalinq.app.START_LAUNCHER";
    public final static String START_LAUNCHER_AND_PLAYER = "com.telvitor.aalinq.app.START_LAUNCHER_AND_PLAYER";
    public final static String START_APP_INTO_BACKGROUND = "com.telvitor.aalinq.app.START_APP_INTO_BACKGROUND";
    public final static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Source value mapped to action 0, which forwards the "EXTRA_PLUGIN_PACKAGE" extra to the main
     * activity.
     */
    public static final String SWITCH_PLUGIN = "switch_plugin";
    public static final String RESTART_APP = "com.telvitor.app.RESTART_APPLICATION";
    public static final String FINISH_APP = "com.telvitor.aalinq.player.utils.FINISH_APPLICATION";
    public static final String IS_VLINE_MODE = "isVLineMode";

    /**
     * Starts a fresh task of this activity with FINISH_APP set, so onCreate runs the shutdown
     * branch. Exclude-from-recents keeps that short-lived task out of the recent apps list.
     */
    public static void closeApp(Context ctx) {
        Intent startIntent = getIntentForNewTask(ctx);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startIntent.putExtra(FINISH_APP, true);
        ctx.startActivity(startIntent);
    }

    /**
     * CLEAR_TASK with NEW_TASK replaces the whole existing task, so the splash becomes its only
     * activity. NEW_TASK is also what Android requires when ctx is not an Activity, as in the
     * App.get() call in startActivity.
     */
    private static Intent getIntentForNewTask(Context ctx) {
        Intent startIntent = new Intent(ctx, SplashActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return startIntent;
    }

    /**
     * Same as closeApp, with RESTART_APP and the target mode added. onCreate then schedules a
     * relaunch before finishing. The calling activity is finished here as well.
     */
    public static void restartApplication(Activity ctx, boolean isVLineMode) {
        Logger.d(TAG, "restartApplication(FINISH_APP, RESTART_APP, IS_VLINE_MODE=" + isVLineMode + ");");

        Intent startIntent = getIntentForNewTask(ctx);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startIntent.putExtra(FINISH_APP, true);
        startIntent.putExtra(RESTART_APP, true);
        startIntent.putExtra(IS_VLINE_MODE, isVLineMode);

        ctx.startActivity(startIntent);
        ctx.finish();
    }

    /**
     * Relaunches this activity one second from now through AlarmManager, after the current process
     * has torn down. The scheduled intent carries IS_VLINE_MODE but no FINISH_APP, so the new
     * onCreate takes the branch that calls Config.setVLine. FLAG_CANCEL_CURRENT replaces any
     * pending intent with the same request code, so only the latest requested mode is used.
     */
    private void restartApplicationForChangeVLineMode(boolean isVLine) {
        Logger.d(TAG, "restartApplicationForChangeVLineMode(" + isVLine + ");");
        Intent startIntent = new Intent(this, SplashActivity.class);
        startIntent.putExtra(IS_VLINE_MODE, isVLine);
        PendingIntent intent = PendingIntent.getActivity(this, 123456,
                startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
    }


    /**
     * With an activity, the splash joins the caller's task. With null, it falls back to the
     * application context, which needs the new-task flags.
     */
    public static void startActivity(Activity activity, String actionName) {
        if (activity != null) {
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.putExtra("source", actionName);
            Logger.d(TAG, "startActivity(); activity=" + activity + "; source=" + actionName);
            activity.startActivity(intent);
        } else {
            Intent intent = getIntentForNewTask(App.get());
            intent.putExtra("source", actionName);
            Logger.d(TAG, "startActivity(); activity=null; source=" + actionName);
            App.get().startActivity(intent);
        }
    }

    /**
     * Returns true and opens the information screen either on the first run (infoShown unset) or
     * when the stored last-run date is seven or more days old. For example, at 10:00 today
     * lastWeek is 10:00 seven days ago. A stored date seven days back parses to midnight, which is
     * earlier, so the screen is forced; a date six days back is not. An unparsable date is caught
     * and leaves forceShowInfo false.
     */
    private boolean startInformationActivity() {
        boolean res = false;

        PluginPreferences pref = App.getPlayerManager().getPreferences();
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = format.format(new Date());
        String lastRunDate = pref.getString("lastRun", "");

        boolean forceShowInfo = false;

        if (lastRunDate != null && lastRunDate.length() > 0) {
            try {
                Date lastDate = format.parse(lastRunDate);
                Calendar calendar = new GregorianCalendar();
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                Date lastWeek = calendar.getTime();
                if (lastWeek.after(lastDate)) {
                    forceShowInfo = true;
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        // Written before the decision, so every call restarts the seven-day window from today
        // whether or not the screen is shown.
        pref.putString("lastRun", currentDate);

        boolean isInfoScreenShown = pref.getBoolean("infoShown", false);

        Logger.d("InformationActivity", "Preferences.isInfoScreenShown(this) = " + isInfoScreenShown + "; forceShowInfo = " + forceShowInfo);

        if (forceShowInfo || !isInfoScreenShown) {
            res = true;
            pref.putBoolean("infoShown", true);
            Intent intent = new Intent(this, App.get().getAppUIModule().getInformationActivityClass());
            startActivity(intent);
        }

        return res;
    }

    /**
     * Exactly one of the two screens is opened: the launcher only when the information screen was
     * not started.
     */
    private void startInformationOrLauncherActivity() {
        boolean infoScreen = startInformationActivity();
        if (!infoScreen) {
            ActivityUtils.startLauncherActivity(this, null);
        }
    }

    public static void startLauncher(Activity activity) {
        Logger.d(TAG, "startLauncher( SplashActivity.START_LAUNCHER );");
        startActivity(activity, SplashActivity.START_LAUNCHER);
    }

    public static void startLauncherAndPlayer(Activity activity) {
        Logger.d(TAG, "startLauncherAndPlayer( SplashActivity.START_LAUNCHER_AND_PLAYER );");
        startActivity(activity, SplashActivity.START_LAUNCHER_AND_PLAYER);
    }

    public static void startPlayer(Activity activity) {
        Logger.d(TAG, "startPlayer( IAppState.PLAYER_OPENED );");
        // The same literal as case 1 of onCreate's switch, which maps to opening the main
        // activity.
        startActivity(activity, "com.telvitor.player.opened");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (Logger.DEBUG) {
            Logger.d(TAG, "APP Launch Extra param: \n");
            Logger.printIntent(TAG, intent);
        }

        // The shutdown request is handled before any routing, so a finish intent never opens
        // another screen.
        if (intent.getBooleanExtra(FINISH_APP, false)) {
            if (Logger.DEBUG) {
                Logger.m(TAG, Utils.getServiceRunning(this));
                Logger.m(TAG, "Dashlinq Finish");
                Toast.makeText(this, "Dashlinq Finish", Toast.LENGTH_SHORT).show();
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "sendBroadcast FINISH_APP");
            }

            // Receivers registered in this process for the FINISH_APP action get this local
            // broadcast.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(FINISH_APP));

            App.get().onCloseApp();

            // The relaunch is scheduled before Config.release and finish, so the alarm is already
            // set when the app tears down.
            final boolean isRestartApp = intent.getBooleanExtra(RESTART_APP, false);
            if (isRestartApp) {
                restartApplicationForChangeVLineMode(intent.getBooleanExtra(IS_VLINE_MODE, false));
            }

            Config.release();
            this.finish();
            return;
        } else {
            // The mode is only changed when the key is present, which is the case for the
            // alarm-driven relaunch.
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey(IS_VLINE_MODE)) {
                Toast.makeText(this, intent.getBooleanExtra(IS_VLINE_MODE, false) ? "VLine" : "DashLinQ", Toast.LENGTH_LONG).show();
                Config.setVLine(intent.getBooleanExtra(IS_VLINE_MODE, false));
            }
        }

        String source = intent.getStringExtra("source");
        // With no source, VLine mode returns to the activity class recorded in the app state.
        // Otherwise the information-or-launcher path runs.
        if (source == null) {
            if (Config.isVLine()) {
                final Class<? extends Activity> activityClass = App.get().getState().getCurrentActivity();
                if (activityClass == App.get().getAppUIModule().getLauncherActivityClass()) {
                    Logger.d(TAG, "ActivityUtils.startLauncherActivity()");
                    ActivityUtils.startLauncherActivity(this, null);
                } else if (activityClass == App.get().getAppUIModule().getMainActivityClass()) {
                    // The player-opened marker is passed only while the player is open; otherwise
                    // null is passed.
                    String switchPLugin = null;
                    if (App.get().getState().isPlayerOpened()) {
                        switchPLugin = "com.telvitor.player.opened";
                    }
                    Logger.d(TAG, "ActivityUtils.startMainActivity()");
                    ActivityUtils.startMainActivity(this, switchPLugin, null);
                } else {
                    Intent startIntent = new Intent(this, activityClass);
                    Logger.d(TAG, "startActivity()");
                    startActivity(startIntent);
                }
            } else {
                startInformationOrLauncherActivity();
            }
        } else {
            // The string is first mapped to a code, then dispatched on. An unknown source leaves
            // -1, no case matches, and the splash simply finishes.
            int action = -1;
            switch (source) {
                case "com.telvitor.player.opened":
                    action = 1;
                    break;
                case START_LAUNCHER:
                    action = 3;
                    break;
                case START_APP_INTO_BACKGROUND:
                    action = 2;
                    break;
                case START_LAUNCHER_AND_PLAYER:
                    action = 4;
                    break;
                case SWITCH_PLUGIN:
                    action = 0;
                    break;
            }

            switch (action) {
                case 0:
                    Logger.d(TAG, "SWITCH_PLUGIN: ActivityUtils.startMainActivity(" + intent.getStringExtra("EXTRA_PLUGIN_PACKAGE") + ")");
                    ActivityUtils.startMainActivity(this, source, intent.getStringExtra("EXTRA_PLUGIN_PACKAGE"));
                    break;
                case 1:
                    Logger.d(TAG, "PLAYER_OPENED: ActivityUtils.startMainActivity(null)");
                    ActivityUtils.startMainActivity(this, source, null);
                    break;
                case 2:
                    // Sends the whole task to the background. finish() below still runs
                    // afterwards.
                    moveTaskToBack(true);
                    break;
                // Launcher and launcher-and-player take the same path and differ only in the
                // source string passed through.
                case 3:
                case 4:
                    Logger.d(TAG, "START_LAUNCHER: ActivityUtils.startLauncherActivity()");
                    ActivityUtils.startLauncherActivity(this, source);
                    break;
            }
        }
        // Runs on every non-shutdown path, so this activity never stays on the back stack.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Full-screen mode is reapplied each time the window regains focus.
        if (hasFocus) {
            App.get().configureActivityFullScreenMode(this);
        }
    }

}
