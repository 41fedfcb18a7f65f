/*
 * Base activity for settings screens: subclasses supply the content fragment, and this class adds
 * the status-bar title, a RecyclerViewScroller and back handling that asks the fragment first.
 * When Config.isVLine() holds, it locks landscape, drives a side panel through
 * SystemPanelController and routes key events through VlineKeyEventProcessor to onVLineKeyEvent.
 * Between onStart and onStop it is registered as a stream-service callback. It requests the
 * permissions the service asks for and reports the results back to the service as a UI event.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.VLineKeyEvent;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.input.VlineKeyEventProcessor;
import com.telvitor.media.IMediaControl;
import com.telvitor.notificationservice.NotificationServiceUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BasePreferenceActivity extends AppCompatActivity implements
        IStreamService.IStreamServiceCallback, SystemPanelController.ButtonListener,
        SystemPanelController.UpdatePanelListener {

    protected StatusBar mStatusBar;
    private RecyclerViewScroller mRecyclerViewScroller;

    private SystemPanelController mSystemPanelController;

    private VlineKeyEventProcessor mVlineKeyEventProcessor;
    /**
     * Forwards processed V-Line keys to the overridable onVLineKeyEvent; returning true there
     * consumes the event in dispatchKeyEvent.
     */
    private IVlineKeyObserver mVlineKeyObserver = new IVlineKeyObserver() {
        @Override
        public boolean onKeyEvent(VLineKeyEvent keyEvent) {
            return onVLineKeyEvent(keyEvent);
        }
    };
    /**
     * Set in onPause when the panel controller exists, so that onResume reapplies the side panel
     * only after a pause.
     */
    private boolean mIsNeedUpdatePanel;

    protected boolean onVLineKeyEvent(VLineKeyEvent keyEvent) {
        return false;
    }

    private Fragment mContentFragment;

    private IStreamService mStreamService;

    /**
     * Yields "" when the service throws StreamServiceException or reports no plugin name.
     */
    protected static String getPluginName(){
        String pluginName;
        try {
            pluginName = StreamServiceConnection.getService().getCurrentPluginName();
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
            pluginName = null;
        }
        return pluginName != null ? pluginName : "";
    }

    private void initToolBar() {
        mStatusBar = (StatusBar) findViewById(R.id.status_bar);
        mStatusBar.init(this);
        mStatusBar.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the first space-separated word is used, e.g. "Foo Bar" gives a title of "Foo "
        // followed by the settings string; an empty plugin name leaves the title starting with a
        // space.
        String[] strings = getPluginName().split(" ");
        String pluginName;
        if(strings != null && strings.length > 0){
            pluginName = strings[0];
        } else {
            pluginName = null;
        }
        String title = pluginName + " " + getString(R.string.settings);
        mStatusBar.setTitle(title);
    }

    /**
     * Called only on a fresh start; after recreation the FragmentManager restores the fragment,
     * and getContentFragment finds it by container id.
     */
    private void attachContentFragment() {
        mContentFragment = instantiateFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, mContentFragment).commit();
    }

    /**
     * Clearing the cached reference (in onCreate and onPause) makes getContentFragment look the
     * fragment up again in R.id.content.
     */
    private void clearContentFragment(){
        mContentFragment = null;
    }

    protected abstract BasePreferenceFragment instantiateFragment();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The V-Line processor sees every key first, and events it consumes never reach normal
        // dispatch.
        if(mVlineKeyEventProcessor != null && mVlineKeyEventProcessor.processKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected Fragment getContentFragment(){
        if(mContentFragment == null){
            mContentFragment = getFragmentManager().findFragmentById(R.id.content);
        }
        return mContentFragment;
    }

    public RecyclerViewScroller getRecyclerViewScroller() {
        return mRecyclerViewScroller;
    }

    /**
     * Cached lazily; while the service isn't initialized this returns null and tries again on the
     * next call.
     */
    protected IStreamService getStreamService(){
        if(mStreamService == null){
            try {
                mStreamService = StreamServiceConnection.getService();
            } catch (IStreamService.NotInitializedException e) {
                mStreamService = null;
            }
        }
        return mStreamService;
    }

    /**
     * Returns false when no parent activity is declared, so onBackPressed falls back to the
     * default. Otherwise it rebuilds the back stack when needed or when this is the task root, and
     * navigates up inside the current task in all other cases.
     */
    public boolean navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            return false;
        }
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            if(Logger.DEBUG)Logger.v(getClass().getSimpleName(), "Recreate back stack");
            TaskStackBuilder builder = TaskStackBuilder.create((Context) this);
            builder.addNextIntentWithParentStack(upIntent);
            builder.startActivities();
        }
        else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NotificationServiceUtils.onActivityResult(this,requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getContentFragment();
        // The fragment consumes back first; if it isn't a BasePreferenceFragment or declines, up
        // navigation is tried, then the default back.
        if (!(f instanceof BasePreferenceFragment) || !((BasePreferenceFragment) f).onBackPressed()) {
            if (navigateUp()) {
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // V-Line setup runs before super.onCreate, and the side panel is applied right away.
        if(Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
            mSystemPanelController = new SystemPanelController(this, this);
            onReceiveUpdatePanelEvent();

            mVlineKeyEventProcessor = new VlineKeyEventProcessor(getMainLooper());
            mVlineKeyEventProcessor.setObserver(mVlineKeyObserver);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initToolBar();
        mRecyclerViewScroller = (RecyclerViewScroller) findViewById(R.id.recyclerViewScroller);
        clearContentFragment();
        if(savedInstanceState == null){
            attachContentFragment();
        }

        if (Config.isVLine()) {
            if (mStatusBar != null) {
                mStatusBar.madeTitleFocusable();
            }
            if (mRecyclerViewScroller != null) {
                mRecyclerViewScroller.enableFocusForScrollButtons();
            }
        }
        // Assumes the layout contains recyclerViewScroller; the scroller is configured for both
        // modes.
        getRecyclerViewScroller().defaultConfigByVLine(Config.isVLine());
    }

    @Override
    protected void onDestroy() {
        if(mStatusBar != null){
            mStatusBar.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(IStreamService.SERVICE_EVENT event, Bundle data) {
        switch (event) {
            // A notification-permission key triggers the listener-permission check. The requested
            // list is filtered to permissions not yet granted, and a system request is made only
            // if any remain.
            case SERVICE_EVENT_REQUEST_PERMISSIONS: {
                if(data == null){
                    break;
                }
                if (data.containsKey("com.telvitor.StreamService.extra.NOTIFICATION_PERMISSION")) {
                    NotificationServiceUtils.checkNotificationListenerPermission(this, true);
                }
                ArrayList<String> lListPermission = data.getStringArrayList("com.telvitor.StreamService.extra.PERMISSIONS");
                if (lListPermission != null) {
                    ArrayList<String> requestedPermissions = new ArrayList<>();
                    for (String permission : lListPermission) {
                        if (!PermissionsUtils.isGranted(this, permission)) {
                            requestedPermissions.add(permission);
                        }
                    }

                    if (!requestedPermissions.isEmpty()) {
                        PermissionsUtils.requestPermissions(this, requestedPermissions.toArray(new String[0]), Constants.REQUEST_CODE_ASK_PERMISSIONS);
                    }
                }
            } break;

            default:
                break;
        }
    }

    @Override
    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT state, IMediaControl.MediaState data) {
    }

    @Override
    public void onPanelButtonClicked(int id) {
        if (mSystemPanelController != null) {
            // On this screen the side panel's settings button acts as back.
            if (id == SidePanelHelper.BUTTON_SETTINGS){
                mSystemPanelController.onPanelButtonClicked(SidePanelHelper.BUTTON_BACK, this);
            } else {
                mSystemPanelController.onPanelButtonClicked(id, this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSystemPanelController != null) {
            mIsNeedUpdatePanel = true;
            mSystemPanelController.stopObserve(this);
        }
        if(mStatusBar != null){
            mStatusBar.onPause();
        }
        clearContentFragment();
    }

    @Override
    public void onReceiveUpdatePanelEvent() {
        SidePanelHelper.applySettingsSidePanel(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are converted to a name-to-result map and forwarded to the stream service.
        App.unlockScreenOrientation(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        HashMap<String, Integer> changedPermissions = PermissionsUtils.getPermission(permissions, grantResults);
        sendPermissionChangedIntoService(changedPermissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStatusBar != null) {
            mStatusBar.onResume();
        }
        if (mSystemPanelController != null) {
            // The panel observation stopped in onPause is resumed here; the panel layout is
            // reapplied only when a pause set the flag.
            mSystemPanelController.observe(this);
        }
        if (Config.isVLine() && mIsNeedUpdatePanel) {
            mIsNeedUpdatePanel = false;
            onReceiveUpdatePanelEvent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this activity as current and registers for service events, which onStop
        // unregisters, so events arrive only between start and stop.
        App.get().getState().setCurrentActivity(this);
        IStreamService streamService = getStreamService();
        if (streamService != null) {
            streamService.addCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        IStreamService streamService = getStreamService();
        if (streamService != null) {
            streamService.removeCallback(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is reapplied every time the window regains focus.
        if (hasFocus) ScreenManager.configureActivityFullScreenMode(this);

    }

    protected final void sendPermissionChangedIntoService(HashMap<String, Integer> changedPermissions){
        final Bundle data = new Bundle();
        data.putSerializable("EXTRA_PERMISSIONS_CHANGED",changedPermissions);
        sendUIEventToStreamService(IStreamService.UI_EVENT.UI_EVENT_SYSTEM_PERMISSIONS_CHANGED, data);
    }

    /**
     * Does nothing when the service is unavailable; StreamServiceException is printed and
     * swallowed.
     */
    protected void sendUIEventToStreamService(IStreamService.UI_EVENT event, Bundle data){
        IStreamService streamService = getStreamService();
        if(streamService != null){
            try {
                streamService.onUIEvent( event, this, data );
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mStatusBar != null) {
            mStatusBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (mStatusBar != null) {
            mStatusBar.setTitle(getString(titleId));
        }
    }

}
