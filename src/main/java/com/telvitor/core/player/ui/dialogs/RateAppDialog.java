/*
 * Decides when to ask the user to rate the app and records the answer in the "rate_dialog_pref"
 * shared preferences, as a first-launch timestamp and a never-show flag. showDialogIfNeed stores
 * the timestamp on its first call and shows the dialog once a day has passed since then, unless
 * the never-show flag is set or the dialog is already up. Rating opens the store listing and sets
 * the never-show flag; "later" resets the timestamp to now; the neutral button moves it thirty
 * days ahead. The static isVisible flag is shared by both methods to keep two dialogs from showing
 * at once.
 */
package com.telvitor.core.player.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.telvitor.core.R;

public class RateAppDialog {

    public static final String DASHLINQ_PKG = "com.telvitor.dashlinq";
    /**
     * Whether the rate dialog is currently showing, so it is not shown twice
     */
    private static boolean isVisible = false;
    private static final int DAYS_BEFORE_SHOW = 1;
    public static final String NOT_SHOW_PREF = "not_show";
    public static final String RATE_PREF = "rate_dialog_pref";
    public static final String FIRST_LAUNCH_PREF = "first_launch";

    /**
     * 30 days in milliseconds is 2,592,000,000, which is above the int maximum of 2,147,483,647,
     * so the L suffix is needed to compute it as a long.
     */
    private static final long MONTH = 30 * 24 * 60 * 60 * 1000L;

    public static void showDialogIfNeed(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(RATE_PREF, 0);
        if (preferences.getBoolean(NOT_SHOW_PREF, false)) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // 0 means no first launch has been recorded yet.
        Long firstLaunch = preferences.getLong(FIRST_LAUNCH_PREF, 0);
        if(firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH_PREF, firstLaunch);
        }

        // One day is 86,400,000 ms, which still fits in an int before it is added to the long
        // timestamp.
        if(System.currentTimeMillis() >= (firstLaunch + DAYS_BEFORE_SHOW * 24 * 60 * 60 * 1000)) {
            if(!isVisible) {
                showRateDialog(context, editor);
            }
        }
        // Saves a newly recorded first launch even when no dialog is shown. The same editor is
        // handed to the dialog, whose buttons commit their own changes later.
        editor.apply();
    }

    /**
     * The editor may be null; the buttons then close the dialog without saving anything.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        isVisible = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.rate_dialog_title));
        builder.setMessage(mContext.getString(R.string.rate_dialog_message));

        builder.setPositiveButton(mContext.getString(R.string.rate_dialog_rate_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // If no app handles the market URI, nothing opens, but the never-show flag is
                    // still set just below.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DASHLINQ_PKG)));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the market scheme on this device.
                }
                if(null != editor) {
                    editor.putBoolean(NOT_SHOW_PREF, true);
                    editor.commit();
                }
                isVisible = false;
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(mContext.getString(R.string.rate_dialog_later_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != editor) {
                    // Restarts the wait, so the prompt comes back one day after this tap.
                    editor.putLong(FIRST_LAUNCH_PREF, System.currentTimeMillis());
                    editor.commit();
                }
                isVisible = false;
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(mContext.getString(R.string.rate_dialog_not_bother_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != editor) {
                    // The timestamp is set to a future time, so the one-day check passes only
                    // after 31 days: 30 from MONTH plus DAYS_BEFORE_SHOW.
                    editor.putLong(FIRST_LAUNCH_PREF, System.currentTimeMillis() + MONTH);
                    editor.commit();
                }
                isVisible = false;
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
