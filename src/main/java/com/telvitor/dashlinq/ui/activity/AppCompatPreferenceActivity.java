/*
 * Makes a plain PreferenceActivity use AppCompat by routing content and menu calls through an
 * AppCompatDelegate, and wraps every settings screen in a shared layout with a status bar.
 * onCreate starts the delegate before the framework's onCreate. It then inflates
 * activity_settings, sets up the status bar's back button and title, and shows either the fragment
 * container or the preference list, as the subclass's isMustFragmentContent decides. The other
 * lifecycle callbacks forward to the delegate. Back presses try up navigation to a declared parent
 * first.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.statusbar.StatusBar;
import com.telvitor.utils.Logger;

@SuppressWarnings("RestrictedApi")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created lazily by getDelegate with no callback; all content, menu and lifecycle forwarding
     * goes through this one instance.
     */
    private AppCompatDelegate mDelegate;

    /**
     * Assigned in initToolBar during onCreate, which is why onDestroy checks it for null.
     */
    protected StatusBar mStatusBar = null;

    @NonNull
    protected static String getPluginName() {
        String pluginName = null;
        try {
            final IStreamService service = StreamServiceConnection.getService();
            pluginName = service.getCurrentPluginName();
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
        // Falls back to an empty string when the service lookup throws or reports no plugin, so
        // the title code can split the result.
        return pluginName == null ? "" : pluginName;
    }

    private void initToolBar() {
        setContentView(R.layout.activity_settings);

        // The status bar is part of activity_settings, so this lookup only works after the
        // setContentView above.
        mStatusBar = (StatusBar) findViewById(R.id.status_bar);
        mStatusBar.init(this);
        mStatusBar.setLeftButtonFirst(R.drawable.ic_arrow);
        mStatusBar.setLeftButtonFirstWithTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the first word of the plugin name goes into the title: "Radio Player" gives
        // "Radio", a space, then the settings string; an empty name leaves just a leading space.
        final String[] pluginName = getPluginName().split(" ");
        String title = (pluginName.length > 0 ? pluginName[0] : null) + " " + getString(R.string.settings);
        mStatusBar.setTitle(title);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    @NonNull
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Subclasses pick the visible container: true shows R.id.content for a fragment, false shows
     * list_content for the preference list.
     */
    protected abstract boolean isMustFragmentContent();

    public boolean navigateUp() {
        final Intent upIntent = NavUtils.getParentActivityIntent(this);
        // No parent activity is declared, so onBackPressed falls back to the framework's back
        // handling.
        if (upIntent == null) {
            return false;
        }
        // The parent stack is rebuilt when the parent belongs to another task or this is the task
        // root, so going up lands in a real parent screen.
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            if (Logger.DEBUG) {
                Logger.v(BaseStatusBarAppCompatActivity.class
                        .getSimpleName(), "Recreate back stack");
            }
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (!navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and delegate onCreate must run before super.onCreate so the delegate
        // handles inflation of AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        if (Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }

        super.onCreate(savedInstanceState);
        // Must follow super.onCreate; the two visibility toggles below need the views this
        // inflates.
        initToolBar();
        findViewById(R.id.content).setVisibility(isMustFragmentContent() ? View.VISIBLE : View.GONE);
        findViewById(R.id.list_content).setVisibility(!isMustFragmentContent() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (mStatusBar != null) {
            mStatusBar.onDestroy();
        }
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records this activity as the app's current one each time it becomes visible.
        App.get().getState().setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on every focus gain, so full-screen mode returns after focus comes back
            // from another window.
            App.configureActivityFullScreenMode(this);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Content goes through the delegate so the layout sits inside AppCompat's decor; the other
        // overloads and addContentView do the same.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
