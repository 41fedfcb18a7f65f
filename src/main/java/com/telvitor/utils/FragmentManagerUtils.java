package com.telvitor.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FragmentManagerUtils {

    /**
     * Returns null when the back stack is empty; otherwise the name of its top entry is passed to
     * findFragmentByTag().
     */
    public static Fragment getTopFragmentWithBackStack(FragmentManager fragmentManager) {
        Fragment fragment = null;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            fragment = fragmentManager.findFragmentByTag(tag);
        }
        return fragment;
    }


    /**
     * Returns the fragments of {@code fragmentManager} that are currently visible.
     *
     * @param fragmentManager the fragment manager to inspect
     * @return visible fragments, or an empty list if there are none
     */

    public static List<Fragment> getVisibleFragments(FragmentManager fragmentManager) {
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (allFragments == null || allFragments.isEmpty()) {
            // This is the shared immutable empty list, so callers must not add to it; the
            // non-empty path returns a new mutable list.
            return Collections.emptyList();
        }

        List<Fragment> visibleFragments = new ArrayList<>();
        for (Fragment fragment : allFragments) {
            if (fragment.isVisible()) {
                visibleFragments.add(fragment);
            }
        }
        return visibleFragments;
    }

}
