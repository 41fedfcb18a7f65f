/*
 * Drives the plugin end to end under Robolectric against a local tuner server. setUp fills a
 * temporary folder with generated WAV tracks, a JSON description of partners, one subscriber user,
 * stations, tracks and a catalog, and a keys file, then starts the tuner and stores its address in
 * the preference the plugin reads. Each test selects the plugin in the launcher, signs in through
 * the accounts and login activities, and waits for the browse screen's background listing before
 * touching the media DB. The helpers wrap main-looper idling, background settling and browse-model
 * loading, because most of the plugin's work finishes on other threads. The tests cover station
 * listing, sync, streaming with an encrypted cache, ratings, catalog and search stations,
 * deletion, saved songs and offline playlist download.
 */
package com.telvitor.plugin.pandora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.Callback;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.PluginTests.CacheEvents;
import com.telvitor.plugin.PluginTests.ServiceEvents;
import com.telvitor.plugin.pandora.ui.PandoraAccountsActivity;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.core.util.Pair;
import server.PandoraServer;

import static com.telvitor.plugin.PluginTests.async;
import static com.telvitor.plugin.PluginTests.readAll;
import static com.telvitor.plugin.PluginTests.settleUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pandora plugin picked from the launcher: signing in through its accounts dialog, listing and playing a
 * station, skipping and rating its tracks, Your Music, against the tuner replacement fed real stations and audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PandoraPluginTest {

    /**
     * Serves as the plugin id in the launcher's start intent and as the key for looking the plugin
     * up in the PluginManager.
     */
    private static final String PANDORA = "com.telvitor.plugin.pandora";
    /**
     * Every media DB and media control call here passes this origin, so the plugin sees the
     * requests as coming from the app's own screens.
     */
    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
    /**
     * The operation priority that most media DB reads and writes in these tests pass. Polling
     * loops use the real-time priority instead.
     */
    private static final IMediaDB.OPERATION_PRIORITY ASYNC = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;

    /**
     * Gives each test a fresh directory that is removed afterwards, so the tuner files and the
     * data derived from them never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built and started in setUp and stopped in tearDown. The first test also stops it early to
     * show that a cached track plays without it.
     */
    private PandoraServer tuner;
    /**
     * Holds the WAV files, tuner.json and keys.properties. All of them are written before the
     * tuner is constructed on this folder.
     */
    private File data;
    /**
     * Set only by pickPandora. openLogin uses its drawer, so pickPandora must run first in every
     * test.
     */
    private Launcher launcher;

    /**
     * The order matters: audio files, the JSON description and the keys file exist before the
     * server is built and started, and the preference is written last, once the server's address
     * is known.
     */
    @Before
    public void setUp() throws Exception {
        data = folder.newFolder("tuner");
        TestTracks.wav(new File(data, "so_what.wav"), "So What", "Miles Davis", "Kind of Blue", "Jazz", 1, 700);
        TestTracks.wav(new File(data, "blue_in_green.wav"), "Blue in Green", "Miles Davis", "Kind of Blue", "Jazz", 3, 500);
        TestTracks.wav(new File(data, "take_five.wav"), "Take Five", "Dave Brubeck", "Time Out", "Jazz", 3, 400);
        // Every expectation in the tests comes from this description. ST1 holds only TR3. ST2
        // holds TR1 and TR2 in that order, so its first track is TR1. The catalog has one genre
        // with one station of TR3 then TR1. The user is a subscriber, which the Your Music checks
        // depend on.
        write("tuner.json", "{"
                + "\"partners\": [{\"username\": \"android\", \"password\": \"YOUR_PARTNER_PASSWORD\","
                + " \"deviceModel\": \"android-generic\", \"partnerId\": \"42\"}],"
                + "\"users\": [{\"userId\": \"1001\", \"username\": \"driver@example.com\", \"password\": \"secret\","
                + " \"subscriber\": true, \"stations\": [\"ST1\", \"ST2\"]}],"
                + "\"stations\": [{\"stationId\": \"ST1\", \"stationName\": \"Jazz Classics\", \"tracks\": [\"TR3\"]},"
                + " {\"stationId\": \"ST2\", \"stationName\": \"Cool Jazz\", \"tracks\": [\"TR1\", \"TR2\"]}],"
                + "\"tracks\": [{\"pandoraId\": \"TR1\", \"songName\": \"So What\", \"artistName\": \"Miles Davis\","
                + " \"albumName\": \"Kind of Blue\", \"trackLength\": 1, \"file\": \"so_what.wav\"},"
                + " {\"pandoraId\": \"TR2\", \"songName\": \"Blue in Green\", \"artistName\": \"Miles Davis\","
                + " \"albumName\": \"Kind of Blue\", \"trackLength\": 1, \"file\": \"blue_in_green.wav\"},"
                + " {\"pandoraId\": \"TR3\", \"songName\": \"Take Five\", \"artistName\": \"Dave Brubeck\","
                + " \"albumName\": \"Time Out\", \"trackLength\": 1, \"file\": \"take_five.wav\"}],"
                + "\"catalog\": {\"categories\": [{\"categoryId\": \"jazz\", \"title\": \"Jazz\", \"stations\":"
                + " [{\"musicToken\": \"G100\", \"name\": \"Bebop\", \"description\": \"Fast and free\","
                + " \"tracks\": [\"TR3\", \"TR1\"]}]}]}}");
        // the tuner takes the Blowfish keys the plugin reads from its settings
        Pair<String, String> keys = PluginUtils.getCipherKeys();
        // Written as two key=value lines, one per half of the pair that getCipherKeys returns.
        write("keys.properties", "blowfish_encrypt=" + keys.first + "\nblowfish_decrypt=" + keys.second + "\n");
        tuner = new PandoraServer(data);
        // The address stored next is whatever address() reports once the server has started, so
        // nothing here relies on a fixed port.
        tuner.start(0);
        // commit() writes the preference synchronously, so it is in place before the launcher and
        // plugin start and read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_pandora_tuner", tuner.address()).commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that fails midway, so no tuner outlives its test.
        tuner.stop();
    }

    /**
     * Encodes the text as UTF-8 into the data folder. Files.write with no options creates the file
     * or truncates an existing one.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper's pending tasks, so work that the last UI step posted takes effect
     * before the next step or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Pandora in the launcher's app grid and returns the service it runs in. */
    private IStreamService pickPandora() throws Exception {
        // setup() takes the launcher through create, start and resume. The idle that follows lets
        // its posted startup work run before a plugin is selected.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        idle();
        // Selecting the app in the grid starts the plugin. After idling, the static service
        // connection must report this package as the current plugin, or the test stops here.
        launcher.onAppSelect(new Intent("com.telvitor.action.START_PLUGIN").putExtra("EXTRA_PLUGIN_PACKAGE", PANDORA), PANDORA);
        idle();
        IStreamService service = StreamServiceConnection.getService();
        assertEquals(PANDORA, service.getCurrentPluginPkg());
        return service;
    }

    private static Plugin plugin(IStreamService service) throws Exception {
        // Assumes that the service's plugin manager is a PluginManager and that the plugin it
        // returns is this package's Plugin class. Otherwise the cast throws.
        return (Plugin) ((PluginManager) service.getPluginManager()).getPlugin(PANDORA);
    }

    /**
     * Opens Accounts from the drawer; with no account yet the dialog opens the login screen. Returns both.
     */
    private Pair<ActivityController<PandoraAccountsActivity>, Activity> openLogin() {
        // Both drawer callbacks are made, as a tap on the Accounts item followed by the drawer
        // closing would make them. The started activity is checked only after idling.
        launcher.onNavigationDrawerItemClick(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        launcher.onNavigationDrawerClosed();
        idle();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // accounts screen is consumed here exactly once.
        Intent accountsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PandoraAccountsActivity.class.getName(), accountsIntent.getComponent().getClassName());
        // With no account stored, the accounts screen starts the login screen for a result. That
        // request's intent is read from the accounts activity's own shadow.
        ActivityController<PandoraAccountsActivity> accounts = Robolectric.buildActivity(PandoraAccountsActivity.class, accountsIntent).setup();
        Intent loginIntent = shadowOf(accounts.get()).getNextStartedActivityForResult().intent;
        // The login activity is built from the request intent, so its getIntent() is the request
        // that receiveResult later hands back to the accounts screen.
        return Pair.create(accounts, (Activity) Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get());
    }

    /** Types the name and password and presses Login; the tuner is asked on a background thread. */
    private static void login(final Activity login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.activity_login_et_login)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_et_password)).setText(password);
        // The tuner answers off the main thread. The wait ends on either outcome: the screen
        // finishing after a success, or the progress view hiding after a failure.
        login.findViewById(R.id.activity_login_btn_login).performClick();
        settleUntil(() -> login.isFinishing() || !login.findViewById(R.id.activity_login_l_progress).isShown());
    }

    /** Signs in with the right password: the first press of Login passes. */
    private static void signIn(Activity login) throws Exception {
        // These credentials match the only user in tuner.json. Any other pair makes the assertion
        // below fail.
        login(login, "driver@example.com", "secret");
        assertTrue(login.isFinishing());
    }

    /**
     * Waits for the launcher's browse screen to list the plugin's stations again, as it does on its background threads
     * each time the plugin restarts for a new account (listing the first station's tracks too): until then its writes
     * race the test's own.
     */
    private static void browseSettled() throws Exception {
        // Uses the shared background pool that the browse screen submits its listings to.
        final ThreadPoolExecutor browse = DefaultExecutorSupplier.getInstance().forBackgroundTasks();
        // The pool counts as settled only when no task is running and none is queued. A listing
        // still queued would otherwise race the test's own database writes.
        settleUntil("the browse screen listed", () -> browse.getActiveCount() == 0 && browse.getQueue().isEmpty());
    }

    /** Loads a browse model as the browse screen does, and waits for its answer. */
    private static void load(IBaseCategoryDataModel model) throws Exception {
        // The callback may run on a background thread while the test thread polls, hence the
        // copy-on-write list.
        final List<String> answers = new CopyOnWriteArrayList<>();
        model.loadData(new Callback() {
            public void onComplete() {
                answers.add("complete");
            }

            public void onResult() {
                answers.add("result");
            }

            public void onError(Throwable throwable) {
                answers.add("error " + throwable);
            }
        });
        // Waits for the first answer of any kind, then requires exactly one onResult. A model
        // whose first answer is onComplete or onError fails here, and so does a second answer that
        // arrived before the check.
        settleUntil(() -> !answers.isEmpty());
        assertEquals("[result]", answers.toString());
    }

    /**
     * Maps each id to its item's title, in the order of the ids. An empty array gives an empty
     * list.
     */
    private static List<String> titles(Category category, int[] ids) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(category.getItem(id).getTitle());
        }
        return titles;
    }

    /** What the player reads from the plugin's stream cache for the track, to its end. */
    private static byte[] play(IStreamCache cache, TrackCategoryItem track) throws Exception {
        // Opens the track with a listener, reads the stream to its end, and closes it. The result
        // only counts if the listener saw the open for this title and no error event.
        CacheEvents player = new CacheEvents();
        cache.open(track, player);
        byte[] audio = readAll(cache);
        cache.close();
        assertTrue(player.events.toString(), player.events.contains("opened " + track.getTitle())
                && !player.events.toString().contains("error"));
        return audio;
    }

    @Test
    public void signsInListsStationsPlaysSkipsAndRates() throws Exception {
        final IStreamService service = pickPandora();
        Pair<ActivityController<PandoraAccountsActivity>, Activity> screens = openLogin();
        Activity login = screens.second;

        // a wrong password: the tuner's error under the name, and the screen stays
        login(login, "driver@example.com", "wrong");
        // A rejected password leaves the login screen open and shows the invalid-password string
        // in its error view. The same screen is then reused for the right password.
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.error_invalid_password),
                ((TextView) login.findViewById(R.id.activity_login_tv_login_error)).getText().toString());

        signIn(login);
        // the login screen's result goes back to the dialog, which makes the new account current and closes
        shadowOf(screens.first.get()).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        // Handing the login result to the accounts screen must make it finish. Only then is the
        // new account expected to be current.
        assertTrue(screens.first.get().isFinishing());
        final Plugin plugin = plugin(service);
        assertEquals("driver@example.com", plugin.getAccountsStorage().getCurrentAccount().getUsername());
        // Signing in restarts the plugin for the account, which sets off a new browse listing. The
        // test waits for it before reading stations.
        browseSettled();

        // the station list, with the catalog and Your Music beside it for a subscriber
        final Category stations = service.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        // The ids come back in the user's station order from tuner.json, ST1 then ST2. The titles
        // assertion below depends on that order.
        int[] ids = async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return stations.getItems(ASYNC);
            }
        });
        assertEquals("[Jazz Classics, Cool Jazz]", titles(stations, ids).toString());

        // online, the drawer's Sync lists the stations again and asks the first one's tracks again; that station opened
        // right after it lists its track
        final List<Object> updated = new CopyOnWriteArrayList<>();
        // Records the category type carried by each UI-update event. Other events and media state
        // changes are ignored.
        service.addCallback(new IStreamService.IStreamServiceCallback() {
            public void onEvent(IStreamService.SERVICE_EVENT event, Bundle bundle) {
                if (event == IStreamService.SERVICE_EVENT.SERVICE_EVENT_UPDATE_UI) {
                    updated.add(bundle.get("EVENT_ARG_UPDATE_UI_CATEGORY_TYPE"));
                }
            }

            public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState state) {
            }
        });
        settleUntil("Pandora online", () -> plugin(service).isInternetAvailable());
        launcher.onNavigationDrawerItemClick(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_SYNC);
        launcher.onNavigationDrawerClosed();
        // Ends once any update event names the stations category. Updates for other categories
        // alone do not end the wait.
        settleUntil("the stations synced", () -> updated.contains(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS));
        final CategoryItem jazzClassics = stations.getItem(ids[0]);
        int[] synced = async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return jazzClassics.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        });
        // ST1 holds only TR3 in tuner.json, so its first leaf track after sync is that one.
        assertEquals("Take Five", jazzClassics.getTrack(synced[0]).getTitle());

        // play the second station, of two songs: its tracks come from the tuner, their audio is streamed and cached
        final CategoryItem station = stations.getItem(ids[1]);
        // the station's first tracks come in one fetch from the tuner
        async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return station.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        });
        // Polls at real-time priority until both ST2 tracks are listed. A single async fetch may
        // return before the tuner's answer has been stored.
        settleUntil(() -> station.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == 2);
        int[] tracks = station.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        // first and second follow tuner order: TR1 then TR2.
        final TrackCategoryItem first = station.getTrack(tracks[0]);
        final TrackCategoryItem second = station.getTrack(tracks[1]);
        assertEquals("So What", first.getTitle());
        // the station picked: the app's player sets it and plays its first track through the plugin's stream cache
        ServiceEvents events = ServiceEvents.listen();
        final IMediaControl control = service.getMediaControl();
        // The path is a single item, the station's type and id. The call must report no error
        // before play is sent.
        assertEquals(IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR, control.onEvent(GUI,
                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS,
                new MediaPathItem[]{new MediaPathItem(station.getType(), station.getID())}, 0, 0));
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        settleUntil("So What playing", () -> events.playing.contains("So What"));
        // Waits for caching progress to reach 100, so the first track's cache file is complete
        // before it is read below.
        settleUntil(() -> control.getMediaState(GUI).mCachingProgress == 100);
        // the played track is kept in the cache folder, encrypted
        byte[] cached = Files.readAllBytes(new File(first.getFullPath()).toPath());
        assertTrue(cached.length > 16);
        assertFalse(new String(cached, StandardCharsets.ISO_8859_1).contains("WAVE"));
        // skip to the next track
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
        settleUntil("Blue in Green playing", () -> events.playing.contains("Blue in Green"));
        // No service error may have been reported across both tracks and the skip.
        assertEquals("[]", events.errors.toString());
        // stopped, so that the cache checks below are its only reader
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
        // Waits until playback has left the PLAY state. Any other state ends the wait.
        settleUntil(() -> control.getMediaState(GUI).mPlaybackState != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY);
        final IStreamCache cache = plugin.getStreamCache();

        // thumbs up for the first, thumbs down for the second: the tuner gets both
        async(new Callable<Void>() {
            public Void call() throws Exception {
                first.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED, 1);
                second.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED, 1);
                return null;
            }
        });
        // The tuner records likes with a plus and dislikes with a minus before the track id, in
        // the order the ratings were sent.
        assertEquals(Arrays.asList("+TR1", "-TR2"), tuner.feedback());
        // A fresh getTrack must still report the like, so the rating is kept locally as well as
        // sent.
        assertEquals(1, station.getTrack(tracks[0]).getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED));

        // with the tuner gone, a cached track still plays from its encrypted copy
        tuner.stop();
        // With the tuner stopped, reading the cached first track must give back the exact bytes of
        // the source WAV. The encrypted copy therefore decrypts losslessly and needs no network.
        assertArrayEquals(Files.readAllBytes(new File(data, "so_what.wav").toPath()), async(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return play(cache, first);
            }
        }));
    }

    @Test
    public void browsesTheCatalogAndSearchesMakingStations() throws Exception {
        IStreamService service = pickPandora();
        Pair<ActivityController<PandoraAccountsActivity>, Activity> screens = openLogin();
        signIn(screens.second);
        browseSettled();
        final IMediaDB db = service.getMediaDB();
        final Category stations = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        // Reused so that each call lists the stations again, showing each change as it lands.
        Callable<int[]> listStations = new Callable<int[]>() {
            public int[] call() throws Exception {
                return stations.getItems(ASYNC);
            }
        };
        // Lists the stations once before the catalog and search steps add stations to them.
        async(listStations);

        // the catalog's genres browsed, a genre opened lists its station, made a station of its own when it is played
        IUICategory catalog = ModelManager.getCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_STATION);
        // Loaded as the browse screen would load it. tuner.json has one genre, with one station
        // under it.
        load(catalog);
        assertEquals(1, catalog.getCount());
        IUICategoryItem jazz = catalog.getItem(0);
        assertEquals("Jazz", jazz.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE));
        load(jazz);
        assertEquals(1, jazz.getCount());
        // Turns the UI model item into the media DB item, so its tracks can be fetched like any
        // other station's.
        final CategoryItem bebop = ModelManager.getCategoryItem(jazz.getItem(0));
        assertEquals("Bebop", bebop.getTitle());
        int[] tracks = async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return bebop.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        });
        // The catalog station lists TR3 before TR1, so its first track is TR3.
        assertEquals("Take Five", bebop.getTrack(tracks[0]).getTitle());

        // search finds the artist; playing the hit makes the artist's station
        final Category search = db.getSearchCategories()[0];
        int[] hits = async(new Callable<int[]>() {
            public int[] call() throws Exception {
                // The query has surrounding spaces and a different letter case from the artist
                // name, yet its first hit must be that artist.
                return search.search(" miles ", IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, ASYNC);
            }
        });
        final CategoryItem miles = search.getItem(hits[0]);
        assertEquals("Miles Davis", miles.getTitle());
        tracks = async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return miles.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        });
        assertEquals("So What", miles.getTrack(tracks[0]).getTitle());
        // Stations made by playing appear before the account's two stations, the newest first: the
        // search-made station, then the catalog one.
        assertEquals("[Miles Davis Radio, Bebop, Jazz Classics, Cool Jazz]", titles(stations, async(listStations)).toString());

        // a station taken off the list is deleted on the tuner too
        final CategoryItem cool = stations.getItem(async(listStations)[3]);
        async(new Callable<Void>() {
            public Void call() throws Exception {
                // A SAVE value of 0 removes the station. The next listing must no longer contain
                // it.
                cool.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 0);
                return null;
            }
        });
        assertEquals("[Miles Davis Radio, Bebop, Jazz Classics]", titles(stations, async(listStations)).toString());
        final Plugin plugin = plugin(service);
        // After the tuner-backed repository lists its ids again, the local repository must hold
        // exactly the three remaining stations as playlists.
        assertEquals(3, async(new Callable<Integer>() {
            public Integer call() throws Exception {
                plugin.getPandoraRepository().getItemIds(ASYNC, true);
                return plugin.getLocalRepository().getPlaylistIds().length;
            }
        }).intValue());
    }

    @Test
    public void yourMusicKeepsSavedSongsAndAStationsPlaylistForOffline() throws Exception {
        IStreamService service = pickPandora();
        Pair<ActivityController<PandoraAccountsActivity>, Activity> screens = openLogin();
        Activity login = screens.second;
        signIn(login);
        // The login result is handed back to the accounts screen, as in the first test, so the
        // account becomes current before browsing.
        shadowOf(screens.first.get()).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        browseSettled();
        final IMediaDB db = service.getMediaDB();
        final Category stations = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        // the second station
        final CategoryItem station = stations.getItem(async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return stations.getItems(ASYNC);
            }
        })[1]);
        final TrackCategoryItem song = station.getTrack(async(new Callable<int[]>() {
            public int[] call() throws Exception {
                return station.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
            }
        })[0]);
        // a song saved to Your Music, then the station kept there as a playlist
        async(new Callable<Void>() {
            public Void call() throws Exception {
                // FAVORITE saves the song to Your Music. FOLLOW keeps the whole station there as a
                // playlist.
                song.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, 1);
                station.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW, 1);
                return null;
            }
        });
        Category yourMusic = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
        int[] folders = yourMusic.getItems(ASYNC);
        // Your Music shows four folders in a fixed order. folders[0] to folders[3] below rely on
        // that order.
        assertEquals("[Playlists, Songs, Albums, Artists]", titles(yourMusic, folders).toString());
        CategoryItem songs = yourMusic.getItem(folders[1]);
        int[] saved = songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
        // Exactly one saved song: the one favorited above.
        assertEquals(1, saved.length);
        assertEquals("So What", songs.getTrack(saved[0]).getTitle());
        // (the albums and artists of the songs the station list's sync stored may be there too)
        assertTrue(folderTitles(yourMusic.getItem(folders[2]), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).contains("Kind of Blue"));
        assertTrue(folderTitles(yourMusic.getItem(folders[3]), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS).contains("Miles Davis"));
        // The followed station is the only playlist. Unlike the album and artist folders, nothing
        // else is allowed here.
        assertEquals("[Cool Jazz]", folderTitles(yourMusic.getItem(folders[0]), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).toString());

        // the kept playlist downloaded for offline play: each of its songs has its file
        CategoryItem playlists = yourMusic.getItem(folders[0]);
        // Takes the first playlist id, fetched with retrieve-all and a null fourth argument, then
        // resolves it to its item.
        final CategoryItem playlist = playlists.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, playlists.getCategoryItems(
                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC)[0]);
        async(new Callable<Void>() {
            public Void call() throws Exception {
                playlist.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD, 1);
                return null;
            }
        });
        // Polls at most 200 times, 50 ms apart (about 10 seconds), idling the main looper each
        // time. The loop can end without reaching 100; only the assertions below fail the test.
        for (int i = 0; i < 200 && playlist.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS) < 100; i++) {
            idle();
            Thread.sleep(50);
        }
        // The download flag must still read 1 once the download loop has ended.
        assertEquals(1, playlist.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD));
        int[] kept = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, ASYNC);
        assertEquals("So What", playlist.getTrack(kept[0]).getTitle());
        // Every kept track must be marked offline and have a real file at its full path. A track
        // missing either fails the test.
        for (int id : kept) {
            TrackCategoryItem track = playlist.getTrack(id);
            assertTrue(track.isOffline() && new File(track.getFullPath()).isFile());
        }
    }

    /**
     * Like titles, but lists the sub-items of one category type inside a folder, unsorted, and
     * maps each to its title.
     */
    private static List<String> folderTitles(CategoryItem folder, IMediaDB.CATEGORY_TYPE type) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : folder.getCategoryItems(type, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC)) {
            titles.add(folder.getCategoryItem(type, id).getTitle());
        }
        return titles;
    }
}
