/*
 * Supplies the pages of a view pager. Each title in a copied array gets one page, built as
 * SelectAppsFragment.newInstance with that page's index. The adapter also records whichever
 * fragment the pager last made primary, so callers can reach the visible page through
 * getCurrentPrimaryFragment.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telvitor.dashlinq.ui.SelectAppsFragment;

public class AppsFragmentAdapter extends FragmentStatePagerAdapter {

    private CharSequence[] mTitles;
    /**
     * Stays null until the pager first calls one of the setPrimaryItem overloads with a Fragment.
     */
    private Fragment mCurrentPrimaryItem = null;

    public AppsFragmentAdapter(FragmentManager fragmentManager, CharSequence[] titles) {
        super(fragmentManager);
        // The array is cloned, so later changes to the caller's array do not alter the page count
        // or titles.
        this.mTitles = titles.clone();
    }

    @Override
    public int getCount() {
        return mTitles == null ? 0 : mTitles.length;
    }

    public Fragment getCurrentPrimaryFragment() {
        return mCurrentPrimaryItem;
    }

    @Override
    public Fragment getItem(int position) {
        return SelectAppsFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object instanceof Fragment) {
            // Recorded before delegating; a non-Fragment object leaves the previously recorded
            // fragment in place.
            mCurrentPrimaryItem = (Fragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        if (object instanceof Fragment) {
            mCurrentPrimaryItem = (Fragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

}
