/*
 * Decides whether premium features are open: either a purchase flag is set and no refund flag is
 * set, or a trial is still running. The trial keeps no state of its own; each call measures the
 * time left from the first-run time the caller passes in against the current clock. Every caller
 * must therefore pass the same stored first-run value, or the answers will disagree.
 */
package com.telvitor.dashlinq.utils;

import android.content.SharedPreferences;

import com.telvitor.dashlinq.App;

import java.util.concurrent.TimeUnit;

/**
 * Premium and trial state. The premium and refund flags are kept in the default preferences; the
 * trial runs for TRIAL_PERIOD_MS from the first-run time the caller passes in.
 */
public class PurchaseManager {

    /**
     * Preference key for the purchase flag, written by setPremium and read by isPremium.
     */
    public static final String PREMIUM_KEY = "premium_purchased";
    /**
     * Preference key for the refund flag; once set, it overrides a set purchase flag.
     */
    public static final String REFUND_PURCHASE_KEY = "premium_refunded";
    // Length of the trial, counted from the stored first run.
    public static final long TRIAL_PERIOD_MS = TimeUnit.DAYS.toMillis(14);

    // Created as a field of App, before any Context exists: the preferences are read lazily.
    private SharedPreferences getPref() {
        return App.get().getDefSharedPref();
    }

    /**
     * A refunded purchase is not premium.
     */
    public boolean isPremium() {
        SharedPreferences pref = getPref();
        return pref.getBoolean(PREMIUM_KEY, false) && !pref.getBoolean(REFUND_PURCHASE_KEY, false);
    }

    public boolean isPremiumOrTrial(long firstRunMillis) {
        // The || short-circuits, so the clock is read only when there is no valid purchase.
        return isPremium() || getTrialDays(firstRunMillis) > 0;
    }

    /**
     * Whole days left of the trial, rounded up; 0 once it has run out.
     */
    public int getTrialDays(long firstRunMillis) {
        // A first run in the future yields more than the full period, so more than 14 days can be
        // reported.
        long left = firstRunMillis + TRIAL_PERIOD_MS - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        // Ceiling division by one day: 1 ms left gives 1, exactly one day gives 1, and one day
        // plus 1 ms gives 2.
        return (int) ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * A purchase made after a refund counts again.
     */
    public void setPremium(boolean premium) {
        SharedPreferences.Editor editor = getPref().edit().putBoolean(PREMIUM_KEY, premium);
        if (premium) {
            // Both keys go into the same editor, so apply() writes them together.
            editor.putBoolean(REFUND_PURCHASE_KEY, false);
        }
        editor.apply();
    }

    public void setRefundPurchase(boolean refundedPurchase) {
        getPref().edit().putBoolean(REFUND_PURCHASE_KEY, refundedPurchase).apply();
    }
}
