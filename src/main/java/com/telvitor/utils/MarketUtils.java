/*
 * Opens the app's store listing with up to two ACTION_VIEW attempts, a market: URI and then a web
 * URL, and logs if neither finds an activity.
 */
package com.telvitor.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {

    public static final String TAG = MarketUtils.class.getSimpleName();

    /**
     * Opens this app's page in the store app; without a store app the page opens in the browser.
     */
    public static void openApplicationPageIntoMarket(Activity activity) {
        // The running app's own package names the listing to open.
        final String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                // Reached only when no activity handles market: URIs.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                Logger.e(TAG, "No activity to open the application page", ex);
            }
        }
    }
}
