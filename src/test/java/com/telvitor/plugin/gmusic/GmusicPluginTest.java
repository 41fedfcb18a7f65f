package com.telvitor.plugin.gmusic;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.GmusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Google Music plugin as the program drives it: picked on the home screen, an account chosen in the Play
 * services account picker with its token from the device's AccountManager, its library synced from the local
 * replacement of the music services (stubs/server/GmusicServer) and its tracks streamed and cached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = GmusicPluginTest.ShadowPlayServices.class)
public class GmusicPluginTest {

    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
    private static final IMediaDB.OPERATION_PRIORITY ASYNC = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
    private static final Account ANN = new Account("ann@example.com", "com.google");

    /**
     * The device's Play services: present and up to date when its package is installed. (The library checks the
     * package's Google signature, which no package installed here can carry.)
     */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
            try {
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                return ConnectionResult.SUCCESS;
            } catch (Exception e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GmusicServer server;
    private File data;
    private Launcher launcher;
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<String> playing = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("gmusic");
        server = new GmusicServer(data);
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit()
                .putString("server_gmusic_sj", server.address())
                .putString("server_gmusic_stream", server.address())
                .commit();
        File ann = new File(data, "ann");
        TestTracks.wav(new File(ann, "a.wav"), "", "", "", "", 0, 2000);
        TestTracks.wav(new File(ann, "b.wav"), "", "", "", "", 0, 1000);
        TestTracks.wav(new File(ann, "c.wav"), "", "", "", "", 0, 1000);
        write("accounts.properties", "tok-ann=ann\n");
        write("ann/tracks.properties", "t1.file=a.wav\nt1.title=Morning\nt1.artist=Ann Band\nt1.album=Sunrise\n"
                + "t1.genre=Pop\nt1.year=2001\nt1.track=1\nt1.art=sunrise.png\n"
                + "t2.file=b.wav\nt2.title=Evening\nt2.artist=Ann Band\nt2.album=Sunrise\nt2.genre=Pop\nt2.track=2\n"
                + "t3.file=c.wav\nt3.title=Noon\nt3.artist=Bob\nt3.album=Day\nt3.genre=Jazz\n");
        write("ann/playlists.properties", "p1.name=Road\np1.tracks=t3 t1\np2.name=Calm\np2.tracks=t2\n");

        // the device: Play services and the Play store installed, the Google account with its music token
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(App.get().getPackageManager()).installPackage(info);
        }
        AccountManager accounts = AccountManager.get(App.get());
        shadowOf(accounts).addAccount(ANN);
        accounts.setAuthToken(ANN, "sj", "tok-ann");
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() throws Exception {
        StreamServiceConnection.getService().getPluginManager().deactivateActivePlugin();
        // the service, the plugins and the cache are the process's; each test gets its own
        StreamServiceConnection.get().onServiceDisconnected(null);
        server.stop();
    }

    private void write(String name, String text) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper and lets the plugin's threads work until the condition holds (at most 10 s). */
    private static void settleUntil(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }

    /** Starts the home screen and taps the plugin's tile of its grid. */
    private Plugin start() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // a service an earlier test left behind belongs to an earlier app: bind this app's, as a new process would
        if (((Service) StreamServiceConnection.getService()).getApplication() != App.get()) {
            StreamServiceConnection.get().onServiceDisconnected(null);
            StreamServiceConnection.get().connectStreamPlayerService();
            shadowOf(Looper.getMainLooper()).idle();
        }
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(PluginID.GMUSIC.mPackage), PluginID.GMUSIC.mPackage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginID.GMUSIC.mPackage, StreamServiceConnection.getService().getPluginManager().getActivePlugin().getPackage());
        StreamServiceConnection.getService().addCallback(new IStreamService.IStreamServiceCallback() {
            @Override
            public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
                if (event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_ERROR_MESSAGE) {
                    errors.add(bundle.getString("com.telvitor.StreamService.extra.ERROR_MESSAGE"));
                }
            }

            @Override
            public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
                if (state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                    playing.add(state.mTrack.getTitle());
                }
            }
        });
        return Plugin.getInstance();
    }

    /** The sign-in screen the plugin opens: picks the account in the account picker it starts. */
    private void pickAccount(Account account) throws Exception {
        Intent auth = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(AuthAccountActivity.class.getName(), auth.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AuthAccountActivity.class, auth).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        settleUntil(activity::isFinishing);
    }

    private static List<String> titles(CategoryItem item) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : item.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)) {
            titles.add(item.getTrack(id).getTitle());
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    private static List<String> names(Category category) throws Exception {
        List<String> names = new ArrayList<>();
        for (int id : category.getItems(ASYNC)) {
            names.add(category.getItem(id).getTitle());
        }
        return names;
    }

    /** The tracks of the playlist of that name, none if there is none. */
    private static int[] playlist(Category playlists, String name) throws Exception {
        for (int id : playlists.getItems(ASYNC)) {
            CategoryItem playlist = playlists.getItem(id);
            if (playlist.getTitle().equals(name)) {
                return playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        }
        return new int[0];
    }

    @Test
    public void picksAnAccountSeesItsLibraryAndPlaysATrack() throws Exception {
        Plugin plugin = start();
        pickAccount(ANN);
        IMediaDB db = plugin.getMediaDB();
        final Category songs = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        settleUntil(() -> titles(songs.getItem(0)).size() == 3);
        assertEquals("[Evening, Morning, Noon]", titles(songs.getItem(0)).toString());
        Category albums = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
        assertEquals("[Day, Sunrise]", names(albums).toString());
        // the album's art is the service's address of it
        CategoryItem sunrise = albums.getItem(albums.getItems(ASYNC)[1]);
        assertEquals(server.address() + "/art/ann/sunrise.png",
                sunrise.getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
        // the playlists' entries come last: in their positions' order
        Category playlists = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        settleUntil(() -> playlist(playlists, "Road").length == 2);
        assertEquals("[On The Go, Calm, Road]", names(playlists).toString());
        CategoryItem road = playlists.getItem(playlists.getItems(ASYNC)[names(playlists).indexOf("Road")]);
        int[] tracks = playlist(playlists, "Road");
        assertEquals("Noon", road.getTrack(tracks[0]).getTitle());
        assertEquals("Morning", road.getTrack(tracks[1]).getTitle());

        IMediaControl control = StreamServiceConnection.getService().getMediaControl();
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS,
                new MediaPathItem[]{new MediaPathItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, 0)}, 0, 0);
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        // the track streams from the service and, once whole, stays in the plugin's cache
        settleUntil(() -> control.getMediaState(GUI).mCachingProgress == 100);
        TrackCategoryItem track = control.getMediaState(GUI).mTrack;
        assertEquals("Evening", track.getTitle());
        settleUntil(() -> new File(track.getFullPath()).isFile());
        assertEquals(new File(data, "ann/b.wav").length(), new File(track.getFullPath()).length());
        settleUntil(() -> playing.contains("Evening"));
        assertEquals("[]", errors.toString());
    }

    /** Starts the plugin, signs in and waits for the library's songs. */
    private Plugin signIn() throws Exception {
        Plugin plugin = start();
        pickAccount(ANN);
        final Category songs = plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        settleUntil(() -> titles(songs.getItem(0)).size() == 3);
        // after the sync the player queues the library (playlist 0) and caches its first song: let it finish
        settleUntil(() -> StreamServiceConnection.getService().getMediaControl().getMediaState(GUI).mCachingProgress == 100);
        return plugin;
    }

    private void drawer(NavigationDrawerView.DRAWER_ITEM item) {
        launcher.onNavigationDrawerItemClick(0, item);
        launcher.onNavigationDrawerClosed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLaterSyncReadsEveryPageAndAppliesDeletions() throws Exception {
        write("server.properties", "page-size=1\n");
        Plugin plugin = signIn();
        final Category playlists = plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        // the playlist's entries come on two pages
        settleUntil(() -> playlist(playlists, "Road").length == 2);

        write("ann/tracks.properties", new String(Files.readAllBytes(new File(data, "ann/tracks.properties").toPath()),
                StandardCharsets.UTF_8) + "t3.deleted=true\n");
        write("ann/playlists.properties", "p1.name=Road\np1.tracks=t3 t1\np2.name=Calm\np2.deleted=true\n");
        drawer(NavigationDrawerView.DRAWER_ITEM.OPTIONS_SYNC);
        final Category songs = plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        settleUntil(() -> titles(songs.getItem(0)).size() == 2 && names(playlists).size() == 2);
        assertEquals("[Evening, Morning]", titles(songs.getItem(0)).toString());
        assertEquals("[On The Go, Road]", names(playlists).toString());
        int[] road = playlist(playlists, "Road");
        assertEquals(1, road.length);
        assertEquals("Morning", playlists.getItem(playlists.getItems(ASYNC)[1]).getTrack(road[0]).getTitle());
    }

    @Test
    public void aTokenTheServiceRefusesShowsItsStatusCode() throws Exception {
        write("accounts.properties", "tok-bob=ann\n");
        Plugin plugin = start();
        pickAccount(ANN);
        settleUntil(() -> !errors.isEmpty());
        assertEquals("[status code 401]", errors.toString());
        assertEquals(0, plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL)
                .getLong("g_music_sync_date_" + ANN.name, 0));
    }

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        Plugin plugin = signIn();
        assertTrue(plugin.getDrawerItem(launcher).contains(NavigationDrawerView.DRAWER_ITEM.OPTIONS_LOGOUT));
        drawer(NavigationDrawerView.DRAWER_ITEM.OPTIONS_LOGOUT);
        assertEquals("[OPTIONS_ACCOUNTS, OPTIONS_APP_SETTINGS]", plugin.getDrawerItem(launcher).toString());
        try {
            plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItems(ASYNC);
            fail("the library of nobody");
        } catch (MediaDBException e) {
            assertEquals(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED, e.getType());
        }
    }
    /** Records what a stream cache tells its player. */
    private static final class Player implements IStreamCache.IStreamCacheListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public long getPositionMs() {
            return 0;
        }

        @Override
        public void onTrackUpdated(TrackCategoryItem track) {
        }

        @Override
        public void onOpened(TrackCategoryItem track) {
            events.add("opened " + track.getTitle());
        }

        @Override
        public void onError(IStreamCache.ERROR_TYPE error, String msg) {
            events.add("error " + error);
        }

        @Override
        public void onCaching(int percent) {
        }

        @Override
        public void onCachingFinished() {
            events.add("cached");
        }

        @Override
        public void onCachingClose() {
        }
    }

    /** Plays the song of that title through the plugin's cache, as the player's data source reads it. */
    private List<String> play(Plugin plugin, String title) throws Exception {
        CategoryItem all = plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0);
        TrackCategoryItem song = null;
        for (int id : all.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC)) {
            if (all.getTrack(id).getTitle().equals(title)) {
                song = all.getTrack(id);
            }
        }
        IStreamCache cache = plugin.getStreamCache();
        Player player = new Player();
        cache.open(song, player);
        byte[] buffer = new byte[4096];
        for (int n, waits = 0; (n = cache.read(buffer, new int[8], 0, buffer.length)) != -1 && waits < 500; ) {
            if (n <= 0) {
                waits++;
                Thread.sleep(10);
            }
        }
        settleUntil(() -> player.events.contains("cached"));
        cache.close();
        return player.events;
    }

    private static File songFile(Plugin plugin, String title) throws Exception {
        CategoryItem all = plugin.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0);
        for (int id : all.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC)) {
            if (all.getTrack(id).getTitle().equals(title)) {
                return new File(all.getTrack(id).getFullPath());
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void aTrackStreamedWholeIsKeptWithinTheCacheLimitAndPlayedFromIt() throws Exception {
        Plugin plugin = signIn();
        assertEquals("[opened Morning, cached]", play(plugin, "Morning").toString());
        assertEquals(new File(data, "ann/a.wav").length(), songFile(plugin, "Morning").length());
        // the next time it plays from the cache, without the service
        server.stop();
        assertEquals("[opened Morning, cached]", play(plugin, "Morning").toString());
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("server_gmusic_stream", server.address()).commit();

        // a cache over its limit (1 MB) keeps nothing more
        plugin.getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID).applyString("key_max_size_cache", "1");
        Files.write(new File(songFile(plugin, "Morning").getParentFile(), "other").toPath(), new byte[1100000]);
        assertEquals("[opened Noon, cached]", play(plugin, "Noon").toString());
        assertFalse(songFile(plugin, "Noon").exists());
    }

    @Test
    public void settingsShowAndClearTheCache() throws Exception {
        Plugin plugin = signIn();
        play(plugin, "Evening");
        drawer(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), started.getComponent().getClassName());
        PluginPreferencesActivity settings = Robolectric.buildActivity(PluginPreferencesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        Preference delete = fragment.findPreference("cache_delete");
        assertEquals(App.get().getString(R.string.cache_size, "16.1 kB"), delete.getSummary());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> App.get().getString(R.string.cache_size, "0 B").equals(delete.getSummary()));
        assertFalse(songFile(plugin, "Evening").exists());
    }
}
