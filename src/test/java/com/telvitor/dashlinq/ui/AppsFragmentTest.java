/*
 * Puts a launchable Maps app on the phone before each test, then drives the launcher's app grid
 * through a full cycle: turning to the second page, filling an empty cell through
 * ChooseAppActivity, launching the app from the cell and deleting it again. grid and cell read
 * views straight from the laid-out grid, so each step waits with LauncherTest.framesUntil until
 * the views or state it needs exist.
 */
package com.telvitor.dashlinq.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installMaps() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The package label is what the chooser shows as the app's name.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Maps";
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "com.example.maps.Main");
        // The activity needs its own label too, since launchable apps are listed by their
        // activities.
        ActivityInfo activity = pm.addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = "Maps";
        // A MAIN intent filter with the LAUNCHER category makes the activity show up in queries
        // for launchable apps.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Returns the first RecyclerView in the container, or null until the grid has been added.
     */
    private static RecyclerView grid(Launcher launcher) {
        android.view.ViewGroup container = launcher.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) container.getChildAt(i);
            }
        }
        return null;
    }

    private static View cell(Launcher launcher, int position) {
        // Only laid-out positions have a holder; with six cells a page, position 10 exists only
        // once the second page is showing.
        return grid(launcher).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridPagesAddsLaunchesAndRemovesAnApp() throws Exception {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        LauncherTest.framesUntil(launcher, () -> grid(launcher) != null);
        // dragging the grid past half a page to the left and letting go turns to the second page (cells 6 to 11)
        grid(launcher).smoothScrollBy(grid(launcher).getWidth() * 6 / 10, 0);
        LauncherTest.framesUntil(launcher, () -> App.get().getState().getLauncherPagePosition() == 1);

        // an empty cell opens the chooser, whose applications tab lists the installed app
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        cell(launcher, 10).performClick();
        // The empty cell starts the chooser for a result, which is fed back to the launcher below.
        Intent choose = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(ChooseAppActivity.class.getName(), choose.getComponent().getClassName());
        ChooseAppActivity chooser = Robolectric.buildActivity(ChooseAppActivity.class, choose).setup().get();
        final ViewPager tabs = chooser.findViewById(R.id.pager);
        // Index 1 is the applications tab; its list fills only after frames run, hence the wait.
        tabs.setCurrentItem(1);
        LauncherTest.framesUntil(chooser, () -> ((RecyclerView) tabs.getChildAt(1).findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(0) != null);
        RecyclerView apps = tabs.getChildAt(1).findViewById(R.id.recyclerView);
        View maps = apps.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Maps", ((TextView) maps.findViewById(R.id.name)).getText().toString());
        maps.performClick();
        // Choosing an app sets the chooser's result and finishes it at once.
        assertTrue(chooser.isFinishing());
        shadowOf(launcher).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The cell shows the app's name once the launcher has handled the result.
        LauncherTest.framesUntil(launcher, () -> "Maps".equals(((TextView) cell(launcher, 10).findViewById(R.id.name)).getText().toString()));

        // the app's cell launches it
        cell(launcher, 10).performClick();
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // a long press offers the delete button, which empties the cell again
        cell(launcher, 10).performLongClick();
        // The delete button appears with id 10, the same number as the cell's position.
        LauncherTest.framesUntil(launcher, () -> launcher.findViewById(10) != null);
        launcher.findViewById(10).performClick();
        // An empty name means the cell is free again.
        LauncherTest.framesUntil(launcher, () -> "".equals(((TextView) cell(launcher, 10).findViewById(R.id.name)).getText().toString()));
    }
}
