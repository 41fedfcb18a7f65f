/*
 * Drives the local music plugin through its real screens under Robolectric, for use by tests. The
 * helpers start the plugin or the Launcher, wait until given text appears, then tap, long press or
 * read the media DB. Every wait goes through waitFor, which hands off to LocalMusicTest.waitFor
 * and so draws LocalMusicTest.sShown on each step; openFromLauncher points that field at the
 * Launcher it builds. The settings flow needs its calls in order: openSettings, then
 * clickMediaPath for the chooser's intent, then chosen with the chooser's answer. chosen blocks
 * until the scan's finish event has arrived and the expected albums are in the DB.
 */
package com.telvitor.plugin.local;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import androidx.preference.PreferenceFragment;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.PluginTests;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps a user takes to get music into the local plugin: start the plugin, open its settings, pick the music
 * folder in the folder chooser (started by the settings for a result); the plugin then scans it. Or the first visit
 * from the Launcher, which scans the device's music folder; then the user's taps and long presses in the screens.
 */
public final class LocalMusic {

    /**
     * Static helpers only, so no instances are made.
     */
    private LocalMusic() {
    }

    /** Opens the local plugin's settings with the media path shown as the given folder. */
    public static Activity openSettings(File mediaPath) throws Exception {
        // the device's shared storage is there (else the plugin's default music folder is "/")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs everything already posted to the main looper, so the plugin starts from a settled
        // state and its own posts finish before permissions change.
        idle();
        // The intent names the local plugin's package under EXTRA_PLUGIN_PACKAGE so that
        // Launcher.startPlugin starts that plugin.
        Launcher.startPlugin(new Intent("com.telvitor.action.START_PLUGIN")
                .putExtra("EXTRA_PLUGIN_PACKAGE", PluginID.LOCAL.mPackage));
        idle();
        // storage access is granted once the plugin runs, so the only scan is of the folder the user picks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings screen reads the folder to show from the mPath extra; getPath passes it on
        // exactly as the File was built, relative or absolute.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginPreferencesActivity.class)
                .putExtra("mPath", mediaPath.getPath());
        // setup runs create, start, resume and makes the screen visible, so the preference
        // fragment exists by the time clickMediaPath looks it up.
        return Robolectric.buildActivity(PluginPreferencesActivity.class, intent).setup().get();
    }

    /** The device's music folder (its shared storage mounted), which the local plugin scans on its first start. */
    public static File musicFolder() {
        // Mounting first makes getExternalStorageDirectory the shared storage root; the returned
        // File is only a path, and no directory is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /**
     * The user's first visit: the Launcher, "Local Music" on its grid, the storage permission it asks for granted;
     * returns once the scan of the music folder shows the given row in the browse screen.
     */
    public static Launcher openFromLauncher(String row) throws Exception {
        // Called only to mount the storage; the returned folder is not used here.
        musicFolder();
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The Launcher becomes the screen drawn on every wait step, so its drawers and panels
        // animate.
        LocalMusicTest.sShown = launcher;
        tap(launcher, "Local Music");
        // The permission request arrives only after the tap has been handled, so it is polled
        // rather than read at once.
        waitFor("the storage permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(launcher).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // The shadow application is granted the permissions first so later permission checks pass,
        // then the Launcher gets the callback it would get from the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // is reported granted.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shown(launcher, row);
        return launcher;
    }

    /** Runs the main looper (the screen shown drawn on each step) until done holds. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        LocalMusicTest.waitFor(what, done);
    }

    /** The view showing the text on the screen or in a dialog the screen shows, or null. */
    public static View find(Activity screen, String text) {
        // The screen's own view tree is searched first. The latest dialog is searched only when
        // nothing matched there, the dialog is still showing and its owner is this screen, so a
        // dialog left over from another activity is ignored.
        View found = LocalMusicTest.find(screen.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (found == null && dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            found = LocalMusicTest.find(dialog.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** Waits until the screen shows the text; returns the view showing it. */
    public static View shown(final Activity screen, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen, text) != null;
            }
        });
        // The callable only reports success, so the view is looked up once more to return it.
        return find(screen, text);
    }

    /** Taps the row or button showing the text. */
    public static void tap(Activity screen, String text) throws Exception {
        // The loop climbs from the text view to its first clickable ancestor, or stops at a direct
        // child of an AdapterView, since list rows take their clicks through the list rather than
        // by themselves.
        View view = shown(screen, text);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A row is clicked through performItemClick with its position and id, so the list's
            // item click listener fires as it would for a real tap.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** A long press on the row showing the text. */
    public static void longPress(Activity screen, String text) throws Exception {
        // The loop climbs from the text view to the first ancestor that takes long clicks, which
        // is the row holding the text.
        View view = shown(screen, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
    }

    /** The screen of the given type that the given one starts next, as the host shows it. */
    public static <T extends Activity> T started(final Activity from, final Class<T> type) throws Exception {
        // A one-element array lets the anonymous callable store the intent it matched.
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns, so started intents for
                // other screen types seen while polling are dropped; the first intent whose
                // component is the wanted class is kept.
                Intent intent = shadowOf(from).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                }
                return next[0] != null;
            }
        });
        // The screen is built from the captured intent, so the extras the starter put in reach it.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Waits until the screen has closed and hands its result to the screen that started it for one. */
    public static void closed(final Activity screen, Activity starter) throws Exception {
        waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // A result is handed back only when the starter has a pending start for a result; the call
        // also takes that start off the starter's queue. The screen's own intent identifies the
        // request, and the code and data are those the screen set as its result.
        if (shadowOf(starter).getNextStartedActivityForResult() != null) {
            shadowOf(starter).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    /** Clicks the media path setting and returns the folder chooser's intent. */
    public static Intent clickMediaPath(Activity settings) {
        // The preferences live in the fragment placed at R.id.content, found through the
        // activity's framework fragment manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        fragment.findPreference("key_media_path_for_view").performClick();
        // The chooser's intent is returned so that chosen can pass it back as the request its
        // result answers.
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the chooser's answer to the settings and waits until the scan has finished with just the given albums in
     * the plugin's DB.
     */
    public static IMediaDB chosen(Activity settings, Intent chooser, Intent result, String... albums) throws Exception {
        // Set by the plugin manager's callback when the sync-finished event arrives; it is an
        // array so the anonymous class can write to it.
        final boolean[] scanned = new boolean[1];
        ((PluginManager) StreamServiceConnection.getService().getPluginManager()).registerCallback(
                new IPluginManager.IPluginManagerCallback() {
                    @Override
                    public void onPluginManagerEvent(IPluginManager.PLUGIN_MANAGER_EVENT event) {
                    }

                    @Override
                    public void onPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT event, String pluginId, Bundle args) {
                        // Only the sync-finished event counts; every other event is ignored, and
                        // the plugin id is not checked.
                        if (event == IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED) {
                            scanned[0] = true;
                        }
                    }
                });
        // The callback is registered before the result is delivered, so the finish event of the
        // scan this result starts cannot be missed.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, result);
        final IMediaDB db = StreamServiceConnection.get().getMediaDB();
        // Albums are compared as List.toString in DB order: albums First and Second give "[First,
        // Second]", so another order or an extra album never matches.
        final String expected = java.util.Arrays.asList(albums).toString();
        // The wait needs both the finish event and the exact album list, so an earlier sync
        // holding other albums does not end it.
        PluginTests.settleUntil("the scan of " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return scanned[0] && titles(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).toString().equals(expected);
            }
        });
        return db;
    }

    /**
     * Collects the title of every item in the category, in the order of its id list, read through
     * the GUI origin at real-time priority.
     */
    public static List<String> titles(IMediaDB db, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        Category category = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, type);
        List<String> titles = new ArrayList<>();
        for (int id : category.getItems(OPERATION_PRIORITY_REAL_TIME)) {
            titles.add(category.getItem(id).getTitle());
        }
        return titles;
    }

    /**
     * Returns the first item whose title equals the given one exactly, fetching it again by id;
     * returns null when none matches.
     */
    public static CategoryItem item(IMediaDB db, IMediaDB.CATEGORY_TYPE type, String title) throws MediaDBException {
        Category category = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, type);
        for (int id : category.getItems(OPERATION_PRIORITY_REAL_TIME)) {
            if (category.getItem(id).getTitle().equals(title)) {
                return category.getItem(id);
            }
        }
        return null;
    }

    /**
     * Runs only the tasks already due on the main looper and does not move its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
