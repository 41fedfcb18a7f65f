/*
 * Wraps IabHelper for in-app purchases. The constructor starts asynchronous setup at once and
 * reports readiness through OnInitListener. buy launches the purchase flow only after setup has
 * succeeded. The host Activity must forward its onActivityResult here so that IabHelper can call
 * mPurchaseFinishedListener. A successful premium purchase sets the app's premium flag and runs
 * RegisterTask, which reports the purchase for each Google account and then sends
 * ACTION_BY_FINISHED as a local broadcast.
 */
package com.telvitor.dashlinq.inapps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;
import com.telvitor.webapi.DashLinQAPI;

public class MarketClass {

    public static final String ACTION_BY_FINISHED = "com.telvitor.dashlinq.inapps.BY_FINISHED";

    private final Context mContext;
    private IabHelper mHelper;
    /**
     * Only the setup callback sets this. It stays false until asynchronous setup finishes, so buy
     * calls made before then do nothing.
     */
    private boolean IabHelperReady = false;

    private OnBuyListener onBuyListener;
    private OnInitListener onInitListener;

    /**
     * IabHelper calls this when the purchase flow ends. A null purchase leaves sku empty, so the
     * equals check below never runs on null.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (Logger.DEBUG) {
                Logger.d("IabHelper PurchaseFinishedListener", "result= " + ((result != null) ? result : "")
                    + " purchase= " + ((info != null) ? info : ""));
            }

            String sku = "";
            if (info != null) {
                sku = info.getSku();
            }
            if (result != null && result.isSuccess()) {
                // Only the premium product sets the flag and starts registration. Any other
                // successful sku is just passed to onBuyListener.buy.
                if (sku.equals(Constants.premium)) {
                    App.get().setPremium(true);
                    new RegisterTask().execute();
                }
                if (onBuyListener != null) {
                    onBuyListener.buy(sku);
                }
            } else {
                // Failures, cancellations and a null result all go to onBuyListener.cancel with
                // whatever sku was known.
                if (onBuyListener != null) {
                    onBuyListener.cancel(sku);
                }
            }
        }
    };

    public MarketClass(Context context, OnInitListener onInitListener) {
        mContext = context;
        this.onInitListener = onInitListener;
        init();
    }

    /**
     * sky is the product id. This overload passes a null listener, so it clears any listener set
     * earlier with setOnBuyListener.
     */
    public void buy(Activity activity, String sky) {
        buy(activity, sky, null);
    }

    public IabHelper getIabHelper() {
        return mHelper;
    }

    public void init() {
        try {
            mHelper = new IabHelper(mContext, Constants.base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // The flag is reset before the check, so a failed result or an exception
                    // leaves it false when the listener is told.
                    IabHelperReady = false;
                    try {
                        if (result.isSuccess()) {
                            IabHelperReady = true;
                        }
                    } catch (Throwable e) {}
                    if (onInitListener != null) {
                        onInitListener.marketReady(IabHelperReady);
                    }
                }
            });
        } catch (Exception e) {
            // If construction or startSetup throws, the listener still gets marketReady(false).
            IabHelperReady = false;
            if (onInitListener != null) {
                onInitListener.marketReady(false);
            }
        }
    }

    public boolean isIabHelperReady() {
        // Also false while IabHelper has an asynchronous operation running.
        return IabHelperReady && !mHelper.mAsyncInProgress;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The host Activity must call this with the BUY_REQUEST result for the purchase to
            // complete. It returns true when IabHelper handles the result, and also returns true
            // if handling throws.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            return true;
        }
    }

    public void onDestroy() {
        if (isIabHelperReady()) {
            mHelper.dispose();
        }
    }

    public void setOnBuyListener(OnBuyListener onBuyListener) {
        this.onBuyListener = onBuyListener;
    }

    public void buy(Activity activity, String sky, OnBuyListener buyListener) {
        try {
            // The listener is replaced before the checks below. A call that launches nothing still
            // changes which listener gets later results.
            onBuyListener = buyListener;
            // If setup has not succeeded or sky is null, nothing happens and no listener callback
            // fires.
            if (mHelper != null && IabHelperReady && sky != null) {
                mHelper.launchPurchaseFlow(activity, sky, Constants.BUY_REQUEST, mPurchaseFinishedListener);
            }
        } catch (Exception e) {}
    }

    private class RegisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                AccountManager manager = AccountManager.get(App.get());
                Account[] accounts = manager.getAccountsByType("com.google");
                DashLinQAPI dashLinQAPI = new DashLinQAPI();
                for (Account acc : accounts) {
                    try {
                        dashLinQAPI.purchase(acc.name, null);
                    } catch (Exception e) {
                        Logger.e(RegisterTask.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            } catch (SecurityException e) {}
            App.get().setPremium(true);
            // Only receivers registered through LocalBroadcastManager in this app process get this
            // broadcast.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_BY_FINISHED));
            return null;
        }
    }

    public interface OnPurchaseInfo {
        void info();
    }

    public interface OnBuyListener {
        void buy(String sky);
        void cancel(String sky);
    }

    public interface OnInitListener {
        void marketReady(boolean success);
    }
}
