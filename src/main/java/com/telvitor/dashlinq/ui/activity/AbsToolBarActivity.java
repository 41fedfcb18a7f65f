/*
 * Abstract base activity that centers the status-bar clock, fills the left navigation drawer from
 * the stream service, and acts on a drawer choice once the drawer has closed. The drawer list is
 * the service's items with OPTIONS_HOME appended, and it is reloaded on every resume. Choosing
 * home starts the launcher and finishes this activity; any other item goes back to the service as
 * a click UI event. A local network-status receiver is created once in onCreate, registered in
 * onResume and unregistered in onPause.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.receiver.NetworkStateStatusCodeReceiver;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.statusbar.StatusBar;
import com.telvitor.utils.Logger;

import java.util.List;

public abstract class AbsToolBarActivity extends BaseStatusBarAppCompatActivity implements NavigationDrawerView.NavigationDrawerCallbacks {

    public static final String TAG = AbsToolBarActivity.class.getSimpleName();

    /**
     * True only between a successful register in onResume and the matching unregister in onPause,
     * so onPause never unregisters a receiver that was not registered.
     */
    private boolean mIsNetworkReceiverReg = false;
    private NetworkStateStatusCodeReceiver mNetworkStatusCode;


    @Nullable
    public static List<NavigationDrawerView.DRAWER_ITEM> getDrawerItemWithPlugin(Activity activity) {
        // Stays null when the service returns null or throws StreamServiceException, so callers
        // must accept null.
        List<NavigationDrawerView.DRAWER_ITEM> drawerItems = null;
        try {
            drawerItems = StreamServiceConnection.getService().getDrawerItem(activity);
            // Home is appended to the service's own list, so it always comes last and that list
            // must accept add.
            if (drawerItems != null)
                drawerItems.add(NavigationDrawerView.DRAWER_ITEM.OPTIONS_HOME);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
        return drawerItems;
    }

    public boolean isShowPanels() {
        return true;
    }

    public void setPanelsVisibility(boolean visibility) {
        // Stub
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusBar.setClockVisibility(StatusBar.CLOCK_STATE.VISIBLE_CENTER);
        // One receiver instance is reused across every resume and pause cycle.
        mNetworkStatusCode = new NetworkStateStatusCodeReceiver(this);
    }

    @Nullable
    @Override
    protected List<NavigationDrawerView.DRAWER_ITEM> onCreateLeftDrawerItems() {
        return getDrawerItemWithPlugin(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        // The position and item are inherited selection state; a negative position or a null item
        // means the drawer closed without a choice, so nothing happens.
        if (mPositionClick >= 0 && mDrawerItemClick != null) {
            switch (mDrawerItemClick) {
                case OPTIONS_HOME: {
                    SplashActivity.startLauncher(this);
                    // Finishing after starting the launcher keeps this screen off the back stack.
                    finish();
                    break;
                }
                default: {
                    try {
                        Bundle forwardBundle = new Bundle();
                        // The service receives the clicked item as a serializable value under this
                        // key.
                        forwardBundle.putSerializable("EXTRA_ONCLICK_ITEM_TYPE", mDrawerItemClick);
                        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, this, forwardBundle);
                    } catch (IStreamService.StreamServiceException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mIsNetworkReceiverReg) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkStatusCode);
                mIsNetworkReceiverReg = false;
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The local receiver gets only broadcasts with this one action.
            IntentFilter filter = new IntentFilter("com.telvitor.plugin.gmusic.api.interfaces.NetworkStatusCode");
            LocalBroadcastManager.getInstance(AbsToolBarActivity.this).registerReceiver(mNetworkStatusCode, filter);
            mIsNetworkReceiverReg = true;
        } catch (IllegalArgumentException e) {

            Logger.e(TAG, e.getMessage(), e);
        }
        updateDrawer();
    }

    @UiThread
    @Override
    protected void updateDrawer() {
        // The list may be null when the service fails.
        updateDrawerLeftDrawerItems(getDrawerItemWithPlugin(this));
    }
}
