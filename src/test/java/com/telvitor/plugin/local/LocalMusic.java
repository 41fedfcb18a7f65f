package com.telvitor.plugin.local;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.PreferenceFragment;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps a user takes to get music into the local plugin: start the plugin, open its settings, pick the music
 * folder in the folder chooser (started by the settings for a result); the plugin then scans it. As a rule it ends
 * the test as the app's process would end: the plugin stops and the connection to the stream service (a process
 * singleton) goes, or the next test would get this test's.
 */
public final class LocalMusic extends ExternalResource {

    @Override
    protected void after() {
        try {
            StreamServiceConnection.getService().getPluginManager().deactivateActivePlugin();
        } catch (IStreamService.NotInitializedException ignored) {
        }
        StreamServiceConnection.get().onServiceDisconnected(null);
    }

    /** Opens the local plugin's settings with the media path shown as the given folder. */
    public static Activity openSettings(File mediaPath) throws Exception {
        // the device's shared storage is there (else the plugin's default music folder is "/")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        idle();
        // a service an earlier test left behind belongs to an earlier app: bind this app's, as a new process would
        if (((Service) StreamServiceConnection.getService()).getApplication() != App.get()) {
            StreamServiceConnection.get().onServiceDisconnected(null);
            StreamServiceConnection.get().connectStreamPlayerService();
            idle();
        }
        Launcher.startPlugin(new Intent("com.telvitor.action.START_PLUGIN")
                .putExtra("EXTRA_PLUGIN_PACKAGE", PluginID.LOCAL.mPackage));
        idle();
        // storage access is granted once the plugin runs, so the only scan is of the folder the user picks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginPreferencesActivity.class)
                .putExtra("mPath", mediaPath.getPath());
        return Robolectric.buildActivity(PluginPreferencesActivity.class, intent).setup().get();
    }

    /** Clicks the media path setting and returns the folder chooser's intent. */
    public static Intent clickMediaPath(Activity settings) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        fragment.findPreference("key_media_path_for_view").performClick();
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the chooser's answer to the settings and waits until the scan has finished with just the given albums in
     * the plugin's DB.
     */
    public static IMediaDB chosen(Activity settings, Intent chooser, Intent result, String... albums) throws Exception {
        final boolean[] scanned = new boolean[1];
        ((PluginManager) StreamServiceConnection.getService().getPluginManager()).registerCallback(
                new IPluginManager.IPluginManagerCallback() {
                    @Override
                    public void onPluginManagerEvent(IPluginManager.PLUGIN_MANAGER_EVENT event) {
                    }

                    @Override
                    public void onPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT event, String pluginId, Bundle args) {
                        if (event == IPluginManager.PLUGIN_MANAGER_EVENT.PLUGIN_MANAGER_EVENT_PLUGIN_STATE_MEDIA_DB_SYNC_FINISHED) {
                            scanned[0] = true;
                        }
                    }
                });
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, result);
        IMediaDB db = StreamServiceConnection.get().getMediaDB();
        String expected = java.util.Arrays.asList(albums).toString();
        for (int i = 0; i < 250 && !(scanned[0] && titles(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).toString().equals(expected)); i++) {
            Thread.sleep(20);
            idle();
        }
        return db;
    }

    /** All of it for a test that needs music in the local plugin. */
    public static IMediaDB scan(File music, String... albums) throws Exception {
        Activity settings = openSettings(music.getParentFile());
        return chosen(settings, clickMediaPath(settings), new Intent().setData(Uri.fromFile(music)), albums);
    }

    public static List<String> titles(IMediaDB db, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        Category category = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, type);
        List<String> titles = new ArrayList<>();
        for (int id : category.getItems(OPERATION_PRIORITY_REAL_TIME)) {
            titles.add(category.getItem(id).getTitle());
        }
        return titles;
    }

    public static CategoryItem item(IMediaDB db, IMediaDB.CATEGORY_TYPE type, String title) throws MediaDBException {
        Category category = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, type);
        for (int id : category.getItems(OPERATION_PRIORITY_REAL_TIME)) {
            if (category.getItem(id).getTitle().equals(title)) {
                return category.getItem(id);
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
