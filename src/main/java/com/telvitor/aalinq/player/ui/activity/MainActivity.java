/*
 * Hosts the player's main screen: a tabbed ViewPager with one page per media database category,
 * plus the sliding player panel and back-key handling. initViewPager builds the adapter and tabs
 * from mMediaDB.getCategories(). The page listener keeps mCurrentFragment and the static
 * mCurrentTabPosition pointing at the visible page, and most callbacks forward work to that
 * fragment. An ACTION_VIEW intent with a file path starts playback of that file within its folder,
 * and mIsStartTrackWithSystem then changes what Back does. EventBus events pause or resume
 * playback around media scans and broadcast refresh messages to every page fragment.
 */
package com.telvitor.aalinq.player.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabHelper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvitor.aalinq.player.ui.widget.viewpager.SwipeAdapter;
import com.telvitor.config.Config;
import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.fragment.BaseFragment;
import com.telvitor.core.player.utils.ActivityUtils;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.core.receiver.NetworkStateReceiver;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.ChooseStorageActivity;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaStorage;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.local.MediaScanBackgroundService;
import com.telvitor.utils.Logger;
import com.telvitor.vline.navbar.NavigationBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the network listener in onCreate and unregistered in onDestroy, so
 * onChangeNetworkState only fires while an instance is alive.
 */
public class MainActivity extends BaseFragmentActivity implements NetworkStateReceiver.NetworkStateListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    private static final int MESSAGE_DELAYED = 200;
    /**
     * Static, so the category array is shared by every instance and by isCurrentTab. It is set by
     * initViewPager and onNewIntent, and nulled in onDestroy; every reader checks it for null
     * first.
     */
    private static Category[] mUITabs;
    public static boolean isActive = false;
    /**
     * Static, so it outlives an activity instance; onCreate resets it to 0 before a saved tab is
     * restored.
     */
    private static int mCurrentTabPosition = 0;

    /**
     * Playback state captured at SCAN_START, so SCAN_STOP resumes only if playback was running
     * when the scan began; while it is still null, SCAN_STOP resumes nothing.
     */
    private IMediaControl.MEDIA_PLAYBACK_STATE playbackState;
    private boolean isJumpOnFragment = false;

    /**
     * True only after startTrackWithSystem has opened a file from an external intent. In that
     * state Back leaves the activity instead of navigating inside fragments. onStop clears it.
     */
    private boolean mIsStartTrackWithSystem = false;

    /**
     * BuildCache.init() runs each time an instance is constructed, before any lifecycle callback.
     */
    public MainActivity() {
        BuildCache.init();
    }

    /**
     * Despite the name, takes a category and converts it to a pager index through the adapter. If
     * the index differs from the current page, onPageSelected then updates mCurrentFragment.
     */
    private void changeTabByPosition(final Category category) {
        mViewPager.setCurrentItem(mSwipeAdapter.getPositionByCategory(category));
    }

    /**
     * Both storage permissions are requested together if either one is missing; the answer arrives
     * in onRequestPermissionsResult under request code 1280.
     */
    private void checkStoragePermissions() {
        final int permissionReadCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final int permissionWriteCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionReadCheck != PackageManager.PERMISSION_GRANTED ||
                permissionWriteCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1280);
        }
    }

    @Override
    protected boolean isMustRegisterEventBus() {
        return true;
    }

    /**
     * Resolves the fragment of the current pager page only when none is cached yet, and may still
     * return null if the tabs or the fragment do not exist.
     */
    private BaseFragment initCurrentFragment() {
        if (mCurrentFragment == null) {
            if (mUITabs != null)
                mCurrentFragment = mSwipeAdapter.getFragmentByCategory(mUITabs[mViewPager.getCurrentItem()]);
        }
        return mCurrentFragment;
    }

    /**
     * Switches to the folders, albums or artists tab for the given type and then hands the item to
     * whichever fragment is current. Any other type keeps the current tab but still delivers the
     * item. A database exception is logged, and the item is not delivered.
     */
    public void jumpOnFragmentByCategoryInstance(CategoryItem item, IMediaDB.CATEGORY_TYPE type) {
        isJumpOnFragment = true;
        try {
            switch (type) {
                case CATEGORY_TYPE_FOLDERS:
                    changeTabByPosition(mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS));
                    break;
                case CATEGORY_TYPE_ALBUMS:
                    changeTabByPosition(mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS));
                    break;
                case CATEGORY_TYPE_ARTISTS:
                    changeTabByPosition(mMediaDB.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS));
                    break;
                default:
                    break;
            }
            // Relies on changeTabByPosition having already moved mCurrentFragment to the target
            // page through onPageSelected.
            if (mCurrentFragment != null)
                mCurrentFragment.changeDataIntoAdapter(item);
        } catch (MediaDBException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        isJumpOnFragment = false;
    }

    /**
     * Rebuilds the whole tab set. It discards any previous adapter, pages and cached fragment,
     * reloads the categories, attaches a new adapter, regenerates the tabs with custom views, and
     * restores the tab saved under "activetab" in onStop.
     */
    private void initViewPager() {
        if (mSwipeAdapter != null) {
            mSwipeAdapter.clearAll();
            mViewPager.removeAllViews();
            mViewPager.setAdapter(null);
            mCurrentFragment = null;
        }

        initPluginCapabilities();

        mUITabs = mMediaDB.getCategories();

        mSwipeAdapter = new SwipeAdapter(getSupportFragmentManager(), mUITabs);

        // увеличиваем лимит подготавливаемых фрагментов,
        // чтобы при перелистывании не было долгих загрузок и обновлений
        mViewPager.setOffscreenPageLimit(5);

        // подключаем адаптер к ViewPager
        mViewPager.setAdapter(mSwipeAdapter);
        // Adds the listener each time the pager is set up; refreshTheme creates a fresh ViewPager
        // before calling this.
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // The custom listener is detached while tabs are removed and regenerated from the pager,
        // then reattached, so the rebuild does not run its alpha and page logic.
        mTabLayout.setOnTabSelectedListener(null);
        mTabLayout.removeAllTabs();
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(onTabSelectedListener);

        final int tabCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            final TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mSwipeAdapter.getTabView(i));
                // Unselected tabs are drawn at 0.3 alpha; only the restored current tab is raised
                // to full alpha below.
                TabHelper.setAlpha(tab, 0.3f);
            }
        }

        mCurrentTabPosition = mPluginPreferences.getInt("activetab", 0);
        mViewPager.setCurrentItem(mCurrentTabPosition, true);
        TabHelper.setAlpha(mTabLayout.getTabAt(mCurrentTabPosition), 1);

        // Deferred with post so the fragment lookup happens after the ViewPager has had a chance
        // to create its pages.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                initCurrentFragment();
            }
        });
    }

    /**
     * Compares by reference against the category at the last selected position; returns false when
     * no tabs exist.
     */
    public static Boolean isCurrentTab(Category category) {
        return (mUITabs != null) && (mUITabs[mCurrentTabPosition] == category);
    }

    /**
     * True only for an ACTION_VIEW intent whose data URI has a non-empty path, e.g. a file opened
     * from another app.
     */
    private boolean needStartTrackWithSystem(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                String path = intent.getData().getPath();
                if (Logger.DEBUG) Logger.d(TAG, "path = " + path);
                if (!TextUtils.isEmpty(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the flag first, so a failed or non-matching intent leaves Back behaving normally.
     */
    private void startTrackWithSystem(Intent intent) {
        mIsStartTrackWithSystem = false;
        if (needStartTrackWithSystem(intent)) {
            String path = intent.getData().getPath();
            Track track;
            try {
                File f = new File(path);
                // The track is looked up by parent directory and file name, e.g. "/music/a/b.mp3"
                // becomes ("/music/a", "b.mp3").
                track = mMediaDB.findTrack(f.getParent(), f.getName());
                if (track == null) {
                    path = "Not found " + path;
                    Logger.w(TAG, path);
                    showToast(path);
                } else {
                    Folder folder = track.getFolder();
                    int folderTracks[] = folder.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME,
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);

                    // Finds the track's index among its folder's tracks sorted by file name. If
                    // the ID is absent, i ends equal to the array length.
                    int i = 0;
                    for (; i < folderTracks.length; i++) {
                        if (folderTracks[i] == track.getID()) break;
                    }

                    onStartPlaybackActivity(folder, i, null);
                    mIsStartTrackWithSystem = true;
                }
            } catch (MediaDBException e) {
                Logger.w(TAG, e.getMessage(), e);
                showToast(e.getMessage());
            }
        }
    }

    /**
     * Posted to the handler, so the rebuild runs after the current call returns; in onNewIntent,
     * startTrackWithSystem therefore runs before the new pager exists.
     */
    private void updateContent() {
        mBaseHandler.post(new Runnable() {
            @Override
            public void run() {
                initViewPager();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Makes sure a fragment is cached before the fragment branch below consults it.
        initCurrentFragment();
        // If the parent consumes Back, or the plugin is A2DPSINK, the key is swallowed with no
        // further action.
        if (onBackPressedWithParent()) {

        } else if (App.getPlayerManager().getPluginId() == Plugin.A2DPSINK) {

        } else {
            // Priority order: collapse an expanded or anchored panel, then leave if playback came
            // from an external file, then re-show hidden panels, then let the fragment consume
            // Back, and finally fall back to the default.
            if (mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if (mIsStartTrackWithSystem) {
                super.onBackPressed();
            } else if (!mIsPanelsVisible && !mIsRightSwipe) {
                scheduleShowPanels(true);
            } else {
                if (mCurrentFragment != null) {
                    mIsRightSwipe = false;
                    if (mCurrentFragment.onBackPressed()) {
                        return;
                    }
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An external file can only be played by the local plugin, so the plugin is switched, its
        // capabilities and categories are reloaded, and the tabs are rebuilt before the track is
        // started.
        if (needStartTrackWithSystem(intent)) {
            if (App.getPlayerManager().getPluginId() != Plugin.LOCAL) {
                App.get().getPlayerManager().setPlugin(Plugin.LOCAL.getPackage());
            }
            initPluginCapabilities();

            mUITabs = mMediaDB.getCategories();
            updateContent();
            startTrackWithSystem(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, together with the plugin choice taken from the launching
        // intent.
        mCurrentTabPosition = 0;
        if (Config.isVLine()) {
            NavigationBar.reset(this);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            App.get().getPlayerManager().setPlugin(intent);
        }
        super.onCreate(savedInstanceState);

        ActivityUtils.appIsRunning = true;
        // Marks the info as shown in the plugin preferences on each creation.
        mPluginPreferences.putBoolean("infoShown", true);
        NetworkStateReceiver.setListener(this);

        startTrackWithSystem(intent);

        final String pluginName = App.get().getPlayerManager().getPluginId().toString();
        App.get().sendMessageIntoGoogleAnalytics("Plugins", pluginName);

        // For the local plugin, ChooseStorageActivity opens when MediaStorage reports that a
        // storage must be chosen.
        if (App.get().getPlayerManager().getPluginId() == Plugin.LOCAL) {
            if (MediaStorage.get().isNeedChooseStorage()) {
                Intent intentChoose = new Intent(this, ChooseStorageActivity.class);
                startActivity(intentChoose);
            }
        }

        checkStoragePermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkStateReceiver.setListener(null);
        mUITabs = null;
        Logger.d(TAG, "Main Activity onDestroy");
        ActivityUtils.appIsRunning = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        // Both permissions start as DENIED, so an entry missing from the result, as with an
        // interrupted request and empty arrays, counts as a refusal.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        switch (requestCode) {
            case 1280: {
                // A media scan is started only when both permissions are granted and the local
                // plugin is active; super is called in every case.
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (App.get().getPlayerManager().getPluginId() == Plugin.LOCAL) {
                        MediaScanBackgroundService.startMediaScanService(this, true);
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the fragment's flag for a previous custom-menu activity each time the activity
        // comes back to the foreground.
        if (mCurrentFragment != null) {
            if (mCurrentFragment.mIsPrevCustomMenuActivity) {
                mCurrentFragment.mIsPrevCustomMenuActivity = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The current fragment sees every result first, whatever the request code.
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }

        // Results for request 65280 carry one of three outcomes: jump to a clicked item, adjust
        // the panels, or anything else, which handles the mini-player.
        if (requestCode == 65280) {
            if (resultCode == 65281) {
                IMediaDB.CATEGORY_TYPE typeCategory = (IMediaDB.CATEGORY_TYPE) data.getSerializableExtra("typeCategory");
                IMediaDB.CATEGORY_TYPE clickObjectType = (IMediaDB.CATEGORY_TYPE) data.getSerializableExtra("clickObjectType");
                // clickObjectID defaults to -1 when the extra is missing; tracks are fetched
                // directly and any other type through its category.
                int clickObjectId = data.getIntExtra("clickObjectID", -1);

                try {
                    CategoryItem categoryItem = null;
                    if (clickObjectType == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
                        categoryItem = mMediaDB.getTrack(clickObjectId);
                    } else {
                        categoryItem = mMediaDB.getCategory(clickObjectType).getItem(clickObjectId);
                    }
                    jumpOnFragmentByCategoryInstance(categoryItem, typeCategory);
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            } else if (resultCode == 65282) {
                // Pending panel timers are cleared before new ones are scheduled. With
                // "hide_panels" set, the panels are hidden and then rescheduled to show; otherwise
                // they are shown only if not already visible.
                cleanPanelsHandler();

                if (data.getBooleanExtra("hide_panels", false)) {
                    scheduleHidePanels();
                    scheduleShowPanels(false);
                } else {
                    if (!isShowPanels()) {
                        scheduleShowPanels(false);
                    }
                }
            } else {
                // The sticky HideMiniPlayer event collapses the panel when it asks to hide, and is
                // removed afterwards so it acts only once.
                final EventBusManager.HideMiniPlayer hideMiniPlayer = EventBusManager.getEventBus().getStickyEvent(EventBusManager.HideMiniPlayer.class);
                if (mLayout != null && hideMiniPlayer != null && hideMiniPlayer.isHide) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                EventBusManager.getEventBus().removeStickyEvent(EventBusManager.HideMiniPlayer.class);
            }
        }
    }

    @Override
    public void refreshTheme() {
        super.refreshTheme();
        // Each theme change marks tabs and panels visible and swaps in a new ViewPager with the
        // same ID inside mContinent before rebuilding the tabs.
        mIsNeedShowTabPanel = true;
        mIsPanelsVisible = true;

        mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.view_pager);
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mContinent.addView(mViewPager);

        if (mCurrentFragment != null) {
            mCurrentFragment.refreshUI();
        }

        initViewPager();
    }


    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        // Auto-hiding of panels defaults to enabled when the preference was never written.
        mIsAutoHidePanelsEnable = mPluginPreferences.getBoolean("auto_hide_panels", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
        // Saves the visible page for initViewPager to restore, and clears the external-file flag
        // so Back behaves normally when the user returns.
        mPluginPreferences.putInt("activetab", mViewPager.getCurrentItem());
        mIsStartTrackWithSystem = false;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (Logger.DEBUG) Logger.d("OnPageChangeListener", "state= " + state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // When scrolling settles, the current fragment is notified, but only if its
                    // root view has already been created.
                    if (mCurrentFragment != null && mCurrentFragment.getRootView() != null) {
                        mCurrentFragment.changeFragment();
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int p, float offset, int offsetPixels) {
            if (Logger.DEBUG)
                Logger.v("OnPageChangeListener", "p= " + p + " offset= " + offset + " offsetPixels= " + offsetPixels);

        }

        @Override
        public void onPageSelected(int p) {
            if (Logger.DEBUG) {
                Logger.v("OnPageChangeListener", "onPage = " + p);
            }
            // Keeps the static position in sync for isCurrentTab; the fragment looked up here may
            // be null if the adapter has not created it.
            mCurrentTabPosition = p;

            if (mUITabs != null) {
                mCurrentFragment = mSwipeAdapter.getFragmentByCategory(mUITabs[p]);
            }
        }
    };

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab selection drives the pager with smooth scrolling, while the selected tab goes to
            // full alpha and the unselected one back to 0.3.
            TabHelper.setAlpha(tab, 1);
            mViewPager.setCurrentItem(mTabLayout.getSelectedTabPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            TabHelper.setAlpha(tab, 0.3f);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void onEvent(EventBusManager.AppEvent appEvent) {
        if (Logger.DEBUG) Logger.i(TAG, appEvent.toString());
        final IMediaControl mConnectMediaControl = App.get().getPlayerManager().getMediaControl();
        switch (appEvent.getEventType()) {
            case SCAN_START:
                //pause playing
                playbackState = mConnectMediaControl.getMediaState().playbackState;
                if (playbackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    mConnectMediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                }
                break;
            case SCAN_STOP:
                if (playbackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    mConnectMediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                }

                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EventBusManager.AppEvent appEvent) {
        switch (appEvent.getEventType()) {
            case SCAN_STOP:
                // The same message is sent to every page fragment on both SCAN_STOP and
                // REFRESH_UI; on SCAN_STOP the bottom panel is also updated.
                sendMessageToAllFragments(3);
                uiUpdateBottomPanel();

                break;
            case REFRESH_UI:
                sendMessageToAllFragments(3);
                break;
            case PLAYER_PLUGIN_CHANGED: {
                // After a plugin switch, every existing page fragment drops its adapter data, and
                // pages not yet created are skipped.
                if (mUITabs != null) {
                    for (Category categoryItem : mUITabs) {
                        final BaseFragment fragment = mSwipeAdapter.getFragmentByCategory(categoryItem);
                        if (fragment != null)
                            fragment.cleanAdapterData();
                    }
                }
                break;
            }
            case ROUTES_UPDATED:
                updateToggleRouteButton();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the message to each category's fragment handler and skips categories whose fragment
     * does not exist yet; does nothing without tabs.
     */
    public void sendMessageToAllFragments(int message) {
        if (mUITabs != null) {
            for (Category categoryItem : mUITabs) {
                final BaseFragment fragment = mSwipeAdapter.getFragmentByCategory(categoryItem);
                if (fragment != null)
                    fragment.sendMessageToHandler(message);
            }
        }
    }

    public void onEventMainThread(EventBusManager.GoOnFragment info) {
        jumpOnFragmentByCategoryInstance(info.categoryItem, info.categoryType);
    }

    @Override
    public void onChangeNetworkState(final boolean isOnConnected) {
        // Only a reconnect re-initialises the player plugin; losing the connection is ignored.
        if (isOnConnected) {
            App.get().getPlayerManager().initPlugin(this);
        }
    }

}
