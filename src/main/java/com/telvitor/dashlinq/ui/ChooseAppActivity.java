/*
 * Lets the user pick an app or shortcut from tabbed fragments and returns it to the caller as an
 * AppDetail extra. The caller's AppDetail arrives under EXTRA_APP_DETAIL in onCreate and is
 * updated in place by onItemSelect. A non-shortcut pick finishes at once. A shortcut pick launches
 * the shortcut's own intent and finishes in onActivityResult after copying the title, intent URI
 * and icon. The result defaults to RESULT_CANCELED, so backing out reports a cancel.
 */
package com.telvitor.dashlinq.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.AppDetailSimple;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.adapter.AppsFragmentAdapter;
import com.telvitor.dashlinq.ui.customElements.SlidingTabLayout;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

public class ChooseAppActivity extends BaseStatusBarActivity implements SelectAppsFragment.OnItemSelect {

    private static final String TAG = "ChooseAppActivity";

    public static final String EXTRA_APP_DETAIL = "app_detail";

    private static final int REQUEST_PICK_SHORTCUT = 100;

    private SlidingTabLayout mTabs;
    private ViewPager mPager;
    private AppsFragmentAdapter mAdapter;

    private AppDetail mAppDetail;

    private void initViews() {
        mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        mPager = (ViewPager) findViewById(R.id.pager);
    }

    /**
     * Finishes with RESULT_OK carrying app, or with RESULT_CANCELED when app is null. Both
     * selection paths end here.
     */
    private void returtData(AppDetail app) {
        if (app == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_APP_DETAIL, app);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; any other result code leaves the RESULT_CANCELED
        // set in onCreate.
        if (RESULT_OK == resultCode){
            switch (requestCode) {
                case REQUEST_PICK_SHORTCUT:
                    String title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    Bitmap shortcutIcon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

                    Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    // Without a launch intent there is nothing to store, so the pick is reported
                    // as cancelled.
                    if (intent == null) {
                        returtData(null);
                        return;
                    }

                    // The shortcut's Intent is stored as its URI string form, produced with no
                    // extra flags.
                    String intentUri = intent.toUri(0);

                    mAppDetail.setTitle(title);
                    mAppDetail.setIntent(intentUri);
                    // A missing icon keeps whatever icon mAppDetail already had from setData.
                    if (shortcutIcon != null)
                        mAppDetail.setIcon(shortcutIcon);
                    if (Logger.DEBUG)
                        Logger.d(TAG, Logger.intentToString(data));

                    returtData(mAppDetail);
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply an AppDetail here, because onItemSelect and onActivityResult
        // write into it without a null check.
        mAppDetail = (AppDetail) getIntent().getSerializableExtra(EXTRA_APP_DETAIL);

        setContentView(R.layout.chose_app_activity);

        initStatusBar((StatusBar) findViewById(R.id.status_bar));

        if (mStatusBar != null) {
            if (Config.isVLine()) {
                mStatusBar.madeTitleFocusable();
            }
        }

        initViews();

        String[] tabTitles = getResources().getStringArray(R.array.select_app_tabs);

        mAdapter = new AppsFragmentAdapter(getSupportFragmentManager(), tabTitles);

        mPager.setAdapter(mAdapter);
        // Keeping every tab's page alive avoids recreating the fragments when switching tabs.
        mPager.setOffscreenPageLimit(tabTitles.length);

        mTabs.setDistributeEvenly(true);
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(android.R.color.white);
            }

        });
        mTabs.setViewPager(mPager);

        int tabCount = mTabs.getTabsCount();
        // Tabs are made focusable so key-based navigation can reach them.
        for (int index = 0; index < tabCount; index++) {
            View tab = mTabs.getTab(index);
            if (tab != null) {
                tab.setFocusable(true);
                tab.setBackgroundResource(R.drawable.key_selectable_drawable);
            }
        }

        // This default result means leaving without a selection returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemSelect(AppDetailSimple app) {

        mAppDetail.setData(app);

        // Shortcut entries launch app.mIntent and wait for its shortcut extras in
        // onActivityResult. A SecurityException leaves the activity open and shows the message.
        if (app.mType == TYPE.TYPE_SHORTCUT) {
            try {
                startActivityForResult(app.mIntent, REQUEST_PICK_SHORTCUT);
            } catch (SecurityException e) {
                Logger.e(TAG, e.getMessage(), e);
                ViewUtils.showToast(this, e.getMessage());
            }
        } else {
            returtData(mAppDetail);
        }
    }
}
