/*
 * Checks and registers every Google account on the device with DashLinQAPI on a background thread
 * and records premium or refund status on App. The constructor raises a static running flag and
 * loads a stored referrer. doInBackground registers accounts, keeps the earliest activation date
 * as "firstRun" and, if none is premium, falls back to cached API results and then to the in-app
 * inventory queried through IabHelper. finish runs on completion or cancellation: it stamps the
 * last-check time, broadcasts BY_FINISHED and clears the flag. Only normal completion clears the
 * referrer and calls the listener.
 */
package com.telvitor.webapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.inapps.IabHelper;
import com.telvitor.dashlinq.inapps.IabResult;
import com.telvitor.dashlinq.inapps.Inventory;
import com.telvitor.utils.Logger;

import java.util.Date;

public class RegisterTask extends AsyncTask<Void, Void, Void> {
  public final static String TAG = RegisterTask.class.getSimpleName();
  /**
   * Shared by all instances: set as soon as an instance is constructed, before execute, and
   * cleared in finish; isRunningTask and isNeedCheckDashlinqAPI both read it.
   */
  private static boolean isRunningRegisterTask = false;
  private AccountManager accManager;
  private OnTaskProgressListener mListener;
  private DashLinQAPI dashLinQAPI;
  private SharedPreferences
      mSP,
      mPrefPrivateRef;
  /**
   * Read once at construction; when non-empty it is sent with every successful check and erased in
   * onPostExecute.
   */
  private String mReferrer;
  public static final String
      LAST_CHECK_DASHLINQ_API = "last_check_dashlinq_api";

  public RegisterTask(Context context, OnTaskProgressListener listener) {
    this(context);
    mListener = listener;
  }

  public RegisterTask(Context context) {
    isRunningRegisterTask = true;
    accManager = AccountManager.get(context);
    if (Logger.DEBUG) {
      printAccounts(accManager);
    }
    dashLinQAPI = new DashLinQAPI();

    mSP = PreferenceManager.getDefaultSharedPreferences(context);
    mPrefPrivateRef = context.getSharedPreferences("reffererKey",
        Context.MODE_PRIVATE);
    mReferrer = mPrefPrivateRef.getString("reffererKey", "");
  }

  private void printAccounts(AccountManager accountManager) {
    Account[] accounts = accountManager.getAccounts();
    for (Account account : accounts) {
      Logger.d("account= " + account.toString());
    }
    accounts = accountManager.getAccountsByType("com.google");
    for (Account account : accounts) {
      Logger.d("google account= " + account.toString());
    }
  }

  /**
   * Uses cached API responses; the first account whose result counts as premium ends the loop, and
   * an exception for one account is printed and skipped.
   */
  private boolean checkLocalDashLinQAPIResponse(Account[] accounts) {
    boolean isPremium = false;

    for (Account account : accounts) {
      try {
        DashLinQAPI.CheckResult result = dashLinQAPI.getWithCache(account.name);
        if (resultsOfProcessing(result)) {
          isPremium = true;
          break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return isPremium;
  }

  /**
   * The refund date is tested first, so a result carrying both dates sets only the refund flag,
   * yet both cases report premium as true.
   */
  private boolean resultsOfProcessing(DashLinQAPI.CheckResult result) {
    boolean isPremium = false;
    if (result.getDateRefund() != null) {
      App.get().setRefundPurchase(true);
      isPremium = true;
    } else if (result.getDatePurchase() != null) {
      App.get().setPremium(true);
      isPremium = true;
    }
    return isPremium;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // With no Google account, only "firstRun" is seeded, and only if absent; no API or purchase
    // check runs.
    Account[] googleAccounts = accManager.getAccountsByType("com.google");
    if (googleAccounts.length == 0) {
      // Without an account the trial still counts from the first run.
      if (mSP.getLong("firstRun", -1) == -1) {
        mSP.edit().putLong("firstRun", System.currentTimeMillis()).apply();
      }
      return null;
    }
    Date minTime = null;
    boolean isPremium = false;
    for (Account account : googleAccounts) {
      try {
        DashLinQAPI.CheckResult result = dashLinQAPI.check(account.name);
        // A successful check means the account is already known, so the referrer, if any, is
        // registered on top of it.
        if (result.isSuccess()) {
          if (!TextUtils.isEmpty(mReferrer)) {
            dashLinQAPI.register(account.name, mReferrer);
          }
          Date time = result.getDateActivation();
          // Keeps the earliest activation: with accounts activated at 200 and then 100, minTime
          // becomes 200 and then 100.
          if (minTime == null || minTime.getTime() > time.getTime()) {
            minTime = time;
          }
          // Written inside the loop, so "firstRun" is overwritten after every successful account
          // and ends as the earliest date.
          mSP.edit().putLong("firstRun", minTime.getTime()).apply();

          if (resultsOfProcessing(result)) {
            isPremium = true;
          }
        } else {
          // not registered in API. Register the account without referrer
          dashLinQAPI.register(account.name, null);
        }
      } catch (Exception e) {
        // A failure for one account is logged and the loop continues with the next.
        Logger.e(TAG, e.getMessage(), e);
      }
    }
    if (!isPremium) {
      // Reached when no account produced a success; the cache check is skipped and the inventory
      // query follows directly.
      if (mSP.getLong("firstRun", -1) == -1) {
        mSP.edit().putLong("firstRun", System.currentTimeMillis()).apply();
      } else {
        if (checkLocalDashLinQAPIResponse(googleAccounts)) {
          // premium version already detected
          return null;
        }
      }
      // Runs asynchronously, so its result may land after onPostExecute and the first BY_FINISHED
      // broadcast.
      checkPurchase();
    }
    return null;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    finish();
  }

  @Override
  protected void onCancelled(Void aVoid) {
    super.onCancelled(aVoid);
    finish();
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    // commit writes synchronously, and a cancelled task never gets here, so the referrer survives
    // for the next run.
    if (!TextUtils.isEmpty(mReferrer)) {
      mPrefPrivateRef.edit().putString("reffererKey", "").commit();
    }
    finish();

    if (mListener != null) {
      mListener.onFinish();
    }
  }

  /**
   * Shared by completion and both cancel callbacks, so the flag is cleared and BY_FINISHED is sent
   * on every exit path.
   */
  private void finish() {
    mSP.edit().putLong(LAST_CHECK_DASHLINQ_API, new Date().getTime()).apply();
    LocalBroadcastManager localBC = LocalBroadcastManager.getInstance(App.get());
    localBC.sendBroadcast(new Intent("com.telvitor.dashlinq.inapps.BY_FINISHED"));

    isRunningRegisterTask = false;
  }

  private IabHelper mHelper;
  /**
   * Disposes the helper first, then leaves premium untouched on a query failure; it sets premium
   * from the "premium_features" purchase otherwise.
   */
  private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
          mHelper.dispose();

          if (Logger.DEBUG) {
            Logger.d("IabHelper PurchaseFinishedListener",
                "result= " + iabResult + " inventory= " + inventory);
          }

          if (iabResult.isFailure()) {
            return;
          }

          // does the user have the premium upgrade?
          boolean isPremiumPurchased = inventory.hasPurchase("premium_features");
          if (isPremiumPurchased) {
            // report the purchase for every Google account at DashLinQ
            new Thread(new Runnable() {
              @Override
              public void run() {
                Account[] googleAccounts = accManager.getAccountsByType("com.google");
                for (Account account : googleAccounts) {
                  try {
                    dashLinQAPI.purchase(account.name, null);
                  } catch (Exception e) {
                    Logger.e(RegisterTask.class.getSimpleName(), e.getMessage(), e);
                  }
                }
              }
            }).start();
            App.get().setPremium(isPremiumPurchased);
            LocalBroadcastManager localBC = LocalBroadcastManager.getInstance(App.get());
            localBC.sendBroadcast(new Intent("com.telvitor.dashlinq.inapps.BY_FINISHED"));
            mHelper = null;
          } else {
            // Only reached from checkPurchase, which runs only when the API found no premium
            // account, so this confirms the free state.
            App.get().setPremium(false);
          }
        }
      };

  /**
   * Setup is asynchronous; the inventory query starts only after a successful setup, and any
   * exception it throws is swallowed.
   */
  private void checkPurchase() {
    mHelper = new IabHelper(App.get(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

    if (Logger.DEBUG) {
      // Log debug messages.
      mHelper.enableDebugLogging(Logger.DEBUG);
    }
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        try {
          if (result.isSuccess()) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
          }
        } catch (Throwable ignore) {
        }
      }
    });
  }

  public static boolean isRunningTask() {
    return isRunningRegisterTask;
  }

  /**
   * Always the inverse of isRunningTask: a new check is allowed only while no instance holds the
   * flag.
   */
  public static boolean isNeedCheckDashlinqAPI() {
    return !isRunningRegisterTask;
  }

  /**
   * Called from onPostExecute only, after finish; a cancelled task never calls it.
   */
  public interface OnTaskProgressListener {
    void onFinish();
  }
}
