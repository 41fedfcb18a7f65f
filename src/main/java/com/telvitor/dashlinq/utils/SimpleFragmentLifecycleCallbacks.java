/*
 * Subclasses FragmentManager.FragmentLifecycleCallbacks, and every lifecycle override only
 * forwards to the superclass. A private helper can format one verbose log line with the event
 * name, the fragment's tag and hash, and the manager's fragment and back-stack counts.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvitor.utils.Logger;

import java.util.Locale;

public class SimpleFragmentLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    private static final String TAG = "FragmentLifecycle";
    private static final boolean DEBUG = false;

    /**
     * Passes a null message, so the log line ends without the ", msg=" suffix.
     */
    private static void printFragmentInfo(String action, FragmentManager fragmentManager, Fragment fragment) {
        printFragmentInfo(action, fragmentManager, fragment, null);
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        super.onFragmentAttached(fm, f, context);
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        super.onFragmentDetached(fm, f);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);
    }

    @Override
    public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
        super.onFragmentPreAttached(fm, f, context);
    }

    @Override
    public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentPreCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);
    }

    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
        super.onFragmentSaveInstanceState(fm, f, outState);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentViewDestroyed(fm, f);
    }

    /**
     * Builds a column-aligned line: the action is padded to 27 characters, the tag to 30, the hash
     * is printed in hex, and both counts are padded to 2 characters. An example is
     * "onFragmentResumed           @ home  ... hashCode=0x1a2b, fragments= 3, back stack= 1". A
     * null fragment or a null manager each print their own text instead of failing. Locale.US
     * keeps the number formatting the same on every device locale.
     */
    private static void printFragmentInfo(String action, FragmentManager fm, Fragment f, String msg) {
        StringBuilder stringBuilder = new StringBuilder(String.format(Locale.US, "%-27s @ ", action));
        if (f == null) {
            stringBuilder.append("fragment is null");
        } else {
            stringBuilder.append(String.format(Locale.US, "%-30s hashCode=0x%x", f.getTag(), f.hashCode()));
        }

        if (fm == null) {
            stringBuilder.append(", fragment manager is null");
        } else {
            stringBuilder.append(String.format(Locale.US, ", fragments=%2d, back stack=%2d", fm.getFragments().size(), fm.getBackStackEntryCount()));
        }

        if (msg != null) {
            stringBuilder.append(", msg= ");
            stringBuilder.append(msg);
        }

        Logger.v(TAG, stringBuilder.toString());
    }
}
