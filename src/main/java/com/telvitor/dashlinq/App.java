/*
 * Sets up and holds the process-wide state that activities reach through App.get(). Crash
 * reporting is configured in attachBaseContext, which runs before onCreate. onCreate then sets up
 * logging, the static instance, the UI plugin manager, speech, the stream player connection, fonts
 * and app state, and on VLine builds it also adds VLine, multiuser and keyboard-broadcast
 * handling. setAppRunning switches the session on or off: on, it takes a wake lock and starts
 * plugins and text-to-speech; off, it undoes these. onCloseApp turns the session off and then
 * releases helpers and services. The premium and trial checks both read the same firstRun
 * preference.
 */
package com.telvitor.dashlinq;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.speechtotext.BaseVoiceControlActivity;
import com.telvitor.dashlinq.speechtotext.ContactDataLoader;
import com.telvitor.dashlinq.tts.TextToSpeechManager;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.helpers.DisablePhoneLockHelper;
import com.telvitor.dashlinq.ui.helpers.OverlayManager;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.uiplugin.IUIPluginManager;
import com.telvitor.dashlinq.uiplugin.UIPluginManager;
import com.telvitor.dashlinq.utils.IContextHolder;
import com.telvitor.dashlinq.utils.PurchaseManager;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.VLineLifeCycleHelper;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.dashlinq.utils.cover.CoverMemoryHelper;
import com.telvitor.notificationservice.NotificationServiceCtrl;
import com.telvitor.storage.MultiuserManager;
import com.telvitor.utils.FileLogger;
import com.telvitor.utils.FontManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.NotificationManagerUtils;
import com.telvitor.utils.SystemProperties;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * IContextHolder is implemented by returning this instance as the context and by passing the
 * active-activity lookup to LifecycleHandler.
 */
public class App extends Application implements IContextHolder {
   public static final String TAG = App.class.getSimpleName();

   /**
    * This is the action of the broadcast registered in onCreate on VLine builds; the PARAM extra
    * carries a boolean that is read with a default of false.
    */
   public static final String ACTION_KEYBOARD_VISIBILITY_CHANGE = "keyboard_visibility_change";
   public static final String PARAM_KEYBOARD_VISIBILITY = "keyboard_visible";

   /**
    * This field is assigned in onCreate, so get() returns null before that, including during
    * attachBaseContext.
    */
   private static App sInstance;
   private final OverlayManager mOverlayManager = new OverlayManager();
   /**
    * The flag is written only at the end of setAppRunning, so isAppRunning still reports the old
    * value while start-up or teardown is running.
    */
   private boolean mIsAppRunning = false;
   private final ScreenManager mScreenManager = new ScreenManager();
   private final PurchaseManager mPurchaseManager = new PurchaseManager();
   private SharedPreferences mDefSharedPref;
   private IUIPluginManager mUIPluginManager;
   /**
    * The helper is created only when Config.isVLine(); on other builds it stays null and
    * sendHomeEvent does nothing.
    */
   private VLineLifeCycleHelper mVLineLiteApplicationHelper;
   private LifecycleHandler mLifecycleHandler;
   private AppState mAppState;
   /**
    * The no-argument Handler binds to the looper of the thread that constructs the App, and it is
    * used to re-post the boot-animation poll.
    */
   private Handler mHandler = new Handler();

   /**
    * The task checks every 100 ms until a VLineManager exists and its base manager is connected,
    * then exits the boot animation once. Otherwise it re-posts itself with no retry limit.
    */
   private Runnable mVLineExitBootAnimation = new Runnable() {
      @Override
      public void run() {
         VLineManager vLineManager = VLineManager.getInstance();
         if (vLineManager != null && vLineManager.getVBaseManager().isConnected()) {
            vLineManager.getVBaseManager().exitBootAnimation();
         } else {
            mHandler.postDelayed(mVLineExitBootAnimation, 100);
         }
      }
   };

   public static App get() {
      return sInstance;
   }

   public static void lockScreenOrientationForLockedPhone(final Activity activity) {
      // Orientation is locked only while the phone is locked; otherwise it is left as it is.
      if (DisablePhoneLockHelper.isPhoneLocked(activity)) {
         ScreenManager.applyScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      }
   }

   private void shutdownTextToSpeech() {
      TextToSpeechManager.getInstance().shutdown();
   }

   public static void unlockScreenOrientation(final Activity activity) {
      // Orientation returns to following the sensor, whatever the lock state.
      ScreenManager.applyScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
   }

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);

      // Configuring reports here rather than in onCreate means a crash during onCreate is also
      // reported.
      CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
      builder.setBuildConfigClass(BuildConfig.class);
      builder.setAlsoReportToAndroidFramework(false);

      //logcat arguments for the report
      builder.setLogcatArguments("-t", "500", "-d", "time");
      //Report format: key=value list
      builder.setReportFormat(StringFormat.KEY_VALUE_LIST);

      //The following code adds HttpSenderConfiguration
      HttpSenderConfigurationBuilder httpBuilder = builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class);

      // Reports are sent as a key=value list by HTTP POST to this endpoint, and the logcat capture
      // is limited to the last 500 lines.
      httpBuilder.setUri("http://reports.example/mycar/acra/submit.php?key=YOUR_ACRA_KEY");
      httpBuilder.setHttpMethod(HttpSender.Method.POST);
      httpBuilder.setEnabled(true);

      ACRA.init(this, builder);
      // Each report carries the vl.sys.cpu_sn system property, with a fixed default when the
      // property is unset.
      ACRA.getErrorReporter().putCustomData("vl.sys.cpu_sn", SystemProperties.get("vl.sys.cpu_sn", "00000000"));
   }

   public static void configureActivityFullScreenMode(Activity activity) {
      ScreenManager.configureActivityFullScreenMode(activity);
   }

   public void changeWakeLockMode(int lockMode) {
      mScreenManager.changeWakeLockMode(this, lockMode);
   }

   public void configureActivityLockKeyGuard(Activity activity) {
      // Whether the keyguard is disabled follows the user's disable-phone-lock preference each
      // time an activity is configured.
      boolean disableKeyguard = AppPreferencesActivity.isDisablePhoneLock();
      mScreenManager.configureActivityLockKeyGuard(activity, disableKeyguard);
   }

   @Override
   public Activity getActiveActivity() {
      // This returns null until onCreate has created the LifecycleHandler.
      if (mLifecycleHandler != null) {
         return mLifecycleHandler.getActiveActivity();
      }
      return null;
   }

   public SharedPreferences getDefSharedPref() {
      // The preferences are fetched once and cached; getPref returns the same object.
      if (mDefSharedPref == null)
         mDefSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      return mDefSharedPref;
   }

   public SharedPreferences getPref() {
      return getDefSharedPref();
   }

   public AppState getState() {
      return mAppState;
   }

   public IUIPluginManager getUIPluginManager() {
      return mUIPluginManager;
   }

   public void hideTray() {
      mOverlayManager.hideQuickReturnIcon();
   }

   public void initTextToSpeech() {
      TextToSpeechManager.getInstance().initialize(this);
   }

   public boolean isAppRunning() {
      return mIsAppRunning;
   }

   public boolean isPhoneLocked() {
      return mScreenManager.isPhoneLocked(this);
   }

   public boolean isPremium() {
      return mPurchaseManager.isPremium();
   }

   public boolean isPremiumOrTrial() {
      // When firstRun is not stored, the current time is used, so the trial is measured from the
      // moment of this call.
      return mPurchaseManager.isPremiumOrTrial(getDefSharedPref().
         getLong("firstRun", System.currentTimeMillis()));
   }

   /**
    * Whole days left of the trial, counted from firstRun as isPremiumOrTrial counts them.
    */
   public int getTrialDays() {
      // This uses the same now-default for firstRun as isPremiumOrTrial, so the two stay
      // consistent when the key is missing.
      return mPurchaseManager.getTrialDays(getDefSharedPref().
         getLong("firstRun", System.currentTimeMillis()));
   }

   public boolean needShowQuickReturnIcon() {
      return AppPreferencesActivity.isShowQuickReturn();
   }

   public void onActivityResume(Activity activity) {
      mScreenManager.checkActivityLock(activity);
   }

   public void onCloseApp() {
      if (Logger.DEBUG) Logger.d(TAG, "onCloseApp()");
      // The session is turned off first, which deinitializes plugins, restores the default
      // wake-lock mode, unregisters the power receiver and shuts down text-to-speech before the
      // helpers below are released.
      setAppRunning(false);
      hideTray();

      WeatherHelper.release();

      StreamServiceConnection.get().safelyDisconnectTheService();
      NotificationServiceCtrl.get().safelyDisconnectTheService();

      // Any Throwable from clearing cover memory is logged and not rethrown, so closing the app
      // cannot fail at this step.
      try {
         CoverMemoryHelper.clearMemory(this);
      } catch (Throwable e) {
         Logger.e(TAG, e.getMessage(), e);
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mOverlayManager.onConfigurationChanged(this, newConfig);
   }

   @Override
   public void onCreate() {
      // Logging is enabled or disabled before super.onCreate, so everything logged from here on
      // follows the build flag.
      final boolean bDebug = BuildConfig.LOGGER_ENABLED;
      Logger.setLoggingEnabled(bDebug);
      super.onCreate();

      ScreenManager.checkVLineWidgets(this);

      FileLogger.setEnabled(bDebug);
      FileLogger.init(this);
      Logger.m(TAG, "onCreate");

      // From this point App.get() returns this instance, before the managers below are created.
      sInstance = this;

      mUIPluginManager = new UIPluginManager(this);

      BaseVoiceControlActivity.initializeDefaultEngine(this);
      TtsHelper.clearTempFiles();

      StreamServiceConnection.get().connectStreamPlayerService();

      // VLine builds only: the base-context manager, system panel, boot-animation poll, multiuser
      // switching and keyboard broadcast.
      if (Config.isVLine()) {
         VLineManager.init(this);
         mVLineLiteApplicationHelper = new VLineLifeCycleHelper(this);
         mVLineLiteApplicationHelper.initSystemPanelController();
         mHandler.postDelayed(mVLineExitBootAnimation, 100);
         MultiuserManager.getInstance().init();
         // The multiuser manager is initialized before maybeSwitchUser is called on it.
         MultiuserManager.getInstance().maybeSwitchUser();

         // The receiver is registered on the Application and no matching unregister appears in
         // this class, so it lasts as long as the process. Each broadcast updates the side panel's
         // keyboard state and then notifies the panel.
         registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               boolean keyboardVisible = intent.getBooleanExtra(PARAM_KEYBOARD_VISIBILITY, false);
               SidePanelHelper.updateKeyboardVisibility(keyboardVisible);
               SidePanelHelper.sendEventNotifySidePanel(App.this);
            }
         }, new IntentFilter(ACTION_KEYBOARD_VISIBILITY_CHANGE));
      }

      // The lifecycle handler is created after the VLine setup, so getActiveActivity returns null
      // for any call made earlier in onCreate.
      mLifecycleHandler = LifecycleHandler.get(this);
      // FontTextView loads its typefaces from this FontManager through getInstance().
      FontManager.init(getAssets());
      mAppState = new AppState(this);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Notification channels exist only from API 26 (O), so older devices skip this step.
         NotificationManagerUtils.createMainNotificationChannel(this);
      }

      ContactDataLoader.get().requestPrepareContacts(this);
   }

   public void sendHomeEvent() {
      if (mVLineLiteApplicationHelper != null) {
         mVLineLiteApplicationHelper.sendHomeEvent();
      }
   }

   /**
    * The method is synchronized so that a start and a stop cannot interleave their wake-lock,
    * plugin and text-to-speech steps.
    */
   public synchronized void setAppRunning(boolean isAppRunning) {
      if (Logger.DEBUG) Logger.d(TAG, "setAppRunning(): " + isAppRunning);

      if (!isAppRunning) {
         if (mUIPluginManager != null) {
            mUIPluginManager.deinit();
         }

         changeWakeLockMode(AppPreferencesActivity.KEEP_SCREEN_ON_MODE_DEFAULT);
         mScreenManager.unregisterPowerReceiver(this);

         shutdownTextToSpeech();
      } else {
         boolean isTrial = isPremiumOrTrial();
         boolean keepScreenOn = AppPreferencesActivity.isKeepScreenOn();
         // The wake-lock flag is true only when the user is premium or within the trial and also
         // has keep-screen-on enabled. For example, an expired trial with keep-screen-on enabled
         // gives false.
         isTrial = isTrial && keepScreenOn;
         mScreenManager.initWakeLock(this, isTrial);

         if (mUIPluginManager != null) {
            mUIPluginManager.init();
         }

         // Text-to-speech is initialized only when it is not already initialized, so resuming a
         // session does not restart an engine that is still running.
         if (!TextToSpeechManager.getInstance().isInitialized()) {
            initTextToSpeech();
         }
      }

      mIsAppRunning = isAppRunning;
   }

   public void setPremium(boolean premium) {
      mPurchaseManager.setPremium(premium);
   }

   public void setRefundPurchase(boolean refundedPurchase) {
      mPurchaseManager.setRefundPurchase(refundedPurchase);
   }

   public void showToast(String text) {
      ViewUtils.showToast(this, text);
   }

   public void showTray() {
      boolean hideTrayOnHome = AppPreferencesActivity.isDashLinQDefaultLauncher();
      // When the user is premium or within the trial and this app is the default launcher, the
      // quick-return icon is never shown. Otherwise it is shown only if the preference allows it
      // and it is not already showing, so repeated calls add no second icon.
      if (isPremiumOrTrial() && hideTrayOnHome) {
         return;
      } else {
         if (needShowQuickReturnIcon()) {
            if (!mOverlayManager.isShowingQuickReturnIcon()) {
               mOverlayManager.showQuickReturnIcon(this);
            }
         }
      }
   }

   @Override
   public Context getContext() {
      // The Application itself serves as the context, so callers through IContextHolder get an
      // application-scoped context, not an activity.
      return this;
   }
}
