package com.telvitor.dashlinq.ui.customElements;

/**
 * Base class providing the adapter to populate pages inside of
 * a {@link android.support.v4.view.ViewPager}.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
    /**
     * Returns the same value as getPageWidth, so overriding getPageWidth changes both.
     */
    public float getPageSize(int position) {
        return getPageWidth(position);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }
}
