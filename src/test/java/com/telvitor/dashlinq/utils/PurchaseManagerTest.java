/*
 * Checks the app's trial and premium rules by moving the stored "firstRun" timestamp back in time
 * and reading what the app then reports. Each test writes that timestamp first, so the answers
 * depend only on it and on the premium and refund flags set afterwards.
 */
package com.telvitor.dashlinq.utils;

import com.telvitor.dashlinq.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private void firstRun(long millisAgo) {
        // commit() writes synchronously, so the very next call to the app already sees the new
        // start time.
        app.getDefSharedPref().edit().putLong("firstRun", System.currentTimeMillis() - millisAgo).commit();
    }

    @Test
    public void trialRunsOutAfterItsPeriod() {
        firstRun(0);
        assertTrue(app.isPremiumOrTrial());
        assertEquals(14, app.getTrialDays());
        firstRun(PurchaseManager.TRIAL_PERIOD_MS - 1000);
        // With one second of the period left the count is still 1, so a part day counts as a whole
        // day; one second past the period gives 0.
        assertEquals(1, app.getTrialDays());
        firstRun(PurchaseManager.TRIAL_PERIOD_MS + 1000);
        assertEquals(0, app.getTrialDays());
        assertFalse(app.isPremiumOrTrial());
    }

    @Test
    public void refundEndsPremiumUntilBoughtAgain() {
        firstRun(PurchaseManager.TRIAL_PERIOD_MS + 1000);
        app.setPremium(true);
        assertTrue(app.isPremiumOrTrial());
        app.setRefundPurchase(true);
        assertFalse(app.isPremiumOrTrial());
        app.setPremium(true);
        assertTrue(app.isPremium());
    }
}
