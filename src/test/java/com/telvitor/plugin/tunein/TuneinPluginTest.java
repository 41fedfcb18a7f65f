/*
 * Runs the web radio plugin end to end under Robolectric against two local HTTP servers, one
 * serving audio streams and one serving the station directory, both built from files written into
 * a temporary folder. setUp writes those files, starts the servers and points the plugin's
 * directory preferences at them; each test then starts a plugin package through pick and works
 * through the returned service's media DB, media control or the plugin's stream cache. Directory
 * queries run inside async calls, while playback and recording are awaited with timed read loops
 * or until, so the tests depend on real threads and network I/O.
 */
package com.telvitor.plugin.tunein;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragment;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.OkHttpHelper;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import server.RadioStreamServer;
import server.TuneinServer;

import static com.telvitor.plugin.PluginTests.async;
import static com.telvitor.plugin.PluginTests.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web radio plugin and its AM and FM modes, picked from the launcher, browsing and searching the directory
 * replacement; its own lists (On The Go, favourites, recents, records) in the media DB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class TuneinPluginTest {

    /**
     * Short alias for the GUI origin passed to every media DB and media control call in these
     * tests.
     */
    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
    /**
     * Short alias for the asynchronous priority used on most list and search calls; a few calls
     * pass the real-time priority instead.
     */
    private static final IMediaDB.OPERATION_PRIORITY ASYNC = IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so the servers' data
     * files never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serves the station directory from stations.properties; its address is also the base URL
     * checked in the search and tune assertions.
     */
    private TuneinServer directory;
    /**
     * Serves the stream formats described in streams.properties; station URLs in
     * stations.properties are built from its address.
     */
    private RadioStreamServer streams;

    @Before
    public void setUp() throws Exception {
        // Every data file goes into one folder, and both servers are created from that same
        // folder.
        File data = folder.getRoot();
        byte[] frame = new byte[417]; // a silent MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        // Twenty copies of the 417-byte frame give 8340 bytes of audio, which is the content
        // behind both the jazz and talk entries.
        byte[] audio = new byte[frame.length * 20];
        for (int i = 0; i < 20; i++) {
            System.arraycopy(frame, 0, audio, i * frame.length, frame.length);
        }
        Files.write(new File(data, "jazz.mp3").toPath(), audio);
        // Three stream entries are defined: jazz in icy format with a metadata interval of 4096
        // and two titles that the playback test expects in order, talk as plain audio over the
        // same file, and news as HLS.
        Files.write(new File(data, "streams.properties").toPath(), ("jazz.format=icy\njazz.file=jazz.mp3\n"
                + "jazz.type=audio/mpeg\njazz.bitrate=128\njazz.name=Jazz 101\njazz.genre=Jazz\njazz.metaint=4096\n"
                + "jazz.titles=Artist A - Song 1|Artist B - Song 2\n"
                + "talk.format=audio\ntalk.file=jazz.mp3\ntalk.type=audio/mpeg\ntalk.bitrate=128\n"
                + "news.format=hls\nnews.segments=news.ts\nnews.bitrate=64\n").getBytes("UTF-8"));
        // The stream server has to be running before stations.properties is written, because the
        // station URLs embed its address.
        streams = new RadioStreamServer(data);
        // Port 0 is passed, and every URL afterwards comes from address() rather than a fixed
        // port.
        streams.start(0);
        String s = streams.address();
        // s1 lists three playlist URLs of different kinds, which the playback test later expects
        // to be reported back as three streams. s1 is FM and s2 is AM, and both are local, which
        // feeds Local Radio and the FM and AM modes. s3 has no band and is not local, so it shows
        // up only under location, language and search.
        Files.write(new File(data, "stations.properties").toPath(), ("s1.name=Jazz 101\ns1.subtext=Smooth jazz\n"
                + "s1.genre=Jazz\ns1.location=Springfield\ns1.language=English\ns1.band=FM\ns1.local=true\n"
                + "s1.trending=true\ns1.urls=" + s + "/jazz.pls " + s + "/talk.asx " + s + "/news.m3u8\n"
                + "s2.name=City News\ns2.genre=News\ns2.location=Springfield\ns2.language=English\ns2.band=AM\n"
                + "s2.local=true\ns2.urls=" + s + "/jazz\n"
                + "s3.name=Goal Radio\ns3.genre=Sports\ns3.location=Shelbyville\ns3.language=Spanish\n"
                + "s3.urls=" + s + "/jazz\n").getBytes("UTF-8"));
        // Created only after stations.properties exists in the folder it is given.
        directory = new TuneinServer(data);
        directory.start(0);
        // The OPML and tune preferences both point at the local directory server, and logos are
        // served under its /logos path. commit() writes synchronously, so the values are stored
        // before any test starts the plugin.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_tunein_opml", directory.address())
                .putString("server_tunein_tune", directory.address())
                .putString("server_tunein_logos", directory.address() + "/logos")
                .commit();
    }

    @After
    public void tearDown() {
        // Both servers are stopped after every test, including failed ones, so the next test can
        // start new ones.
        directory.stop();
        streams.stop();
    }

    /** Starts the plugin as the launcher's app grid does and returns the service it runs in. */
    private Launcher launcher;

    /**
     * The launcher is built and set up only on the first call in a test instance, and later calls
     * reuse it to switch plugins, as the FM and AM test does. Idling the main looper runs the work
     * posted by setup and by onAppSelect before the service is read. The check on
     * getCurrentPluginPkg makes a pick that failed to switch plugins fail right away.
     */
    private IStreamService pick(String pluginPackage) throws Exception {
        if (launcher == null) {
            launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        launcher.onAppSelect(new Intent("com.telvitor.action.START_PLUGIN").putExtra("EXTRA_PLUGIN_PACKAGE", pluginPackage),
                pluginPackage);
        shadowOf(Looper.getMainLooper()).idle();
        IStreamService service = StreamServiceConnection.getService();
        assertEquals(pluginPackage, service.getCurrentPluginPkg());
        return service;
    }

    /**
     * Looks up each id in order, as a track or as a folders-type child depending on the flag, so
     * the returned titles keep the order the DB gave the ids.
     */
    private static List<String> titles(CategoryItem folder, int[] ids, boolean tracks) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(tracks ? folder.getTrack(id).getTitle() : folder.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, id).getTitle());
        }
        return titles;
    }

    @Test
    public void browsesAndSearchesTheDirectory() throws Exception {
        // The single tunein package also registers the FM and AM modes, which the assertion below
        // checks by their plugin names.
        final IStreamService service = pick("com.telvitor.plugin.tunein");
        List<String> plugins = new ArrayList<>();
        for (IPluginManager.IPluginInfo plugin : service.getPluginManager().getPlugins()) {
            plugins.add(plugin.getName());
        }
        assertTrue(plugins.toString(), plugins.contains("WebRadio") && plugins.contains("FM Radio") && plugins.contains("AM Radio"));

        final IMediaDB db = service.getMediaDB();
        // The asserted order fixes the indexes used below: folders[0] is Local Radio and
        // folders[5] is By Location.
        final Category stations = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        int[] folders = stations.getItems(ASYNC);
        List<String> names = new ArrayList<>();
        for (int id : folders) {
            names.add(stations.getItem(id).getTitle());
        }
        assertEquals("[Local Radio, Trending, Music, Sports, News, By Location, By Language]", names.toString());

        // Local Radio: the FM and AM groups
        final CategoryItem local = stations.getItem(folders[0]);
        // With stations s1 and s2 both local, the group list is FM then AM, so groups[1] is the AM
        // group.
        int[] groups = async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return local.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
            }
        });
        assertEquals("[FM, AM]", titles(local, groups, false).toString());
        CategoryItem am = local.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, groups[1]);
        // Only s2 is in the AM band, so the AM group lists City News alone.
        assertEquals("[City News]", titles(am, am.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME), true).toString());

        // By Location: a folder per place, each listing its stations
        final CategoryItem byLocation = stations.getItem(folders[5]);
        // Places come back as Shelbyville then Springfield, so places[1] is Springfield, the
        // location of s1 and s2.
        int[] places = async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return byLocation.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
            }
        });
        assertEquals("[Shelbyville, Springfield]", titles(byLocation, places, false).toString());
        final CategoryItem springfield = byLocation.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, places[1]);
        int[] tracks = async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return springfield.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
            }
        });
        assertEquals("[Jazz 101, City News]", titles(springfield, tracks, true).toString());

        // search
        final Category search = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // "goal" matches only s3, so a single result item is expected, holding a single track.
        int[] found = async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return search.search("goal", IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, ASYNC);
            }
        });
        assertEquals(1, found.length);
        CategoryItem songs = search.getItem(found[0]);
        int[] hits = songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        assertEquals(1, hits.length);
        TrackCategoryItem goal = songs.getTrack(hits[0]);
        assertEquals("Goal Radio", goal.getTitle());
        // Only the part of the URL before the first '&' is compared, so any further query
        // parameters the plugin adds are not checked. The prefix has to be the directory's
        // Tune.ashx address with id s3.
        assertEquals(directory.address() + "/Tune.ashx?id=s3", goal.getURL().substring(0, goal.getURL().indexOf('&')));

        // a search with no match, then the first one again: it lists its station again
        for (final String query : new String[]{"zzyzx", "goal"}) {
            async(new Callable<int[]>() {
                @Override
                public int[] call() throws Exception {
                    return search.search(query, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, ASYNC);
                }
            });
        }
        assertEquals("[Goal Radio]", titles(songs, songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME), true).toString());
    }

    /** What a station's stream cache tells its player: the songs' artist and title, and errors. */
    private static final class Player implements IStreamCache.IStreamCacheListener {
        /**
         * Copy-on-write lists let the test thread iterate and call contains while the cache is
         * appending entries.
         */
        final List<String> titles = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public long getPositionMs() {
            // Always reports position 0, so the cache never sees the player move forward.
            return 0;
        }

        @Override
        public void onTrackUpdated(TrackCategoryItem track) {
            // Records each metadata change as artist / title; the playback test checks that Song 1
            // comes first and that Song 2 shows up later.
            titles.add(track.getArtistName() + " / " + track.getTitle());
        }

        @Override
        public void onOpened(TrackCategoryItem track) {
        }

        @Override
        public void onError(IStreamCache.ERROR_TYPE error, String msg) {
            // Only the message is kept; the playback test expects this list to stay empty.
            errors.add(msg);
        }

        @Override
        public void onCaching(int percent) {
        }

        @Override
        public void onCachingFinished() {
        }

        @Override
        public void onCachingClose() {
        }
    }

    @Test
    public void playsAStationFromItsPlaylistsAndShowsItsTitleChange() throws Exception {
        final Category search = pick("com.telvitor.plugin.tunein").getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // The first search result item is used, and station is its first track. The jazz stream's
        // metadata is what the test watches for.
        final CategoryItem songs = search.getItem(async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return search.search("jazz", IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, ASYNC);
            }
        })[0]);
        TrackCategoryItem station = songs.getTrack(songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);

        // the stream cache, read as the player's data source reads it
        IStreamCache cache = Plugin.getInstance().getStreamCache();
        Player player = new Player();
        // The cache is driven directly, without the media control, and reading it is what makes it
        // fetch the stream.
        cache.open(station, player);
        byte[] buffer = new byte[4096];
        int[] breaks = new int[1024];
        long read = 0;
        // Reads continue until the second title has arrived or 15 seconds have passed. Each read
        // adds its returned count, and the 20 ms pause keeps the loop from spinning.
        for (long end = System.currentTimeMillis() + 15000; !player.titles.contains("Artist B / Song 2") && System.currentTimeMillis() < end; ) {
            read += cache.read(buffer, breaks, 0, buffer.length);
            Thread.sleep(20);
        }
        assertEquals("[]", player.errors.toString());
        assertTrue(read > 0);
        assertEquals("Artist A / Song 1", player.titles.get(0));
        assertTrue(player.titles.toString(), player.titles.contains("Artist B / Song 2"));

        // every stream found behind the station's playlists went to the tune service, each with its client type
        String reported = "";
        // The tune service is polled every 50 ms for up to 5 seconds, until its answer mentions
        // the HLS media playlist. An IOException just means nothing has been reported yet, and the
        // loop retries after the sleep in its update step.
        for (long end = System.currentTimeMillis() + 5000; !reported.contains("media.m3u8") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                reported = OkHttpHelper.makeRequest(new OkHttpClient(), directory.address() + "/tune.php?guid_id=s1");
            } catch (IOException notYet) {
                // nothing reported yet
            }
        }
        // The cache is closed only once the report has been collected, so the stream stays open
        // while it is being resolved and reported.
        cache.close();
        List<String> found = new ArrayList<>();
        // The answer has to be a JSON array of objects with serverType and url fields; only the
        // server type and the URL path are compared, so the host and port of the stream server do
        // not matter.
        for (JsonElement stream : new JsonParser().parse(reported).getAsJsonArray()) {
            JsonObject fields = stream.getAsJsonObject();
            found.add(fields.get("serverType").getAsInt() + " " + new URL(fields.get("url").getAsString()).getPath());
        }
        // Each playlist from s1 resolved to a stream: jazz.pls to /jazz, talk.asx to /talk and
        // news.m3u8 to /news/media.m3u8, each with the server type given in this list.
        assertEquals("[1 /jazz, 3 /talk, 4 /news/media.m3u8]", found.toString());
    }

    @Test
    public void settingsOpenFromTheDrawerWithTheCacheOptions() throws Exception {
        pick("com.telvitor.plugin.tunein");
        // The item is clicked and then the drawer is closed, as the user would do. The idle that
        // follows runs whatever the two calls posted, after which the settings activity start is
        // expected to be queued.
        launcher.onNavigationDrawerItemClick(0, NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        launcher.onNavigationDrawerClosed();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        // The captured intent is used to build the activity, so it starts with the same extras the
        // launcher sent.
        PluginPreferencesActivity activity = Robolectric.buildActivity(PluginPreferencesActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.telvitor.dashlinq.R.id.content);
        // With no stored value, the cache size option has to show "1024" when the settings open.
        assertEquals("1024", ((ListPreference) fragment.findPreference("key_max_size_cache")).getValue());
    }

    @Test
    public void fmAndAmModesListTheLocalStationsOfTheirBand() throws Exception {
        // Each pair gives a mode's package and the only station expected in its band: FM gives
        // Jazz 101 and AM gives City News. Both modes are picked in turn on the same launcher.
        for (String[] mode : new String[][]{{"com.telvitor.plugin.tuneinfm", "Jazz 101"}, {"com.telvitor.plugin.tuneinam", "City News"}}) {
            final IStreamService service = pick(mode[0]);
            // a media DB the plugin finds at its start is moved into its cache first (its sync), and lists nothing meanwhile
            settleUntil(() -> !Plugin.getInstance().isMigrating());
            final Category stations = service.getMediaDB().getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
            int[] items = async(new Callable<int[]>() {
                @Override
                public int[] call() throws Exception {
                    return stations.getItems(ASYNC);
                }
            });
            // A mode shows a single folder, the one for its band.
            assertEquals(1, items.length);
            // the band's folder opened, as the browse screen asks for it (its loaders may be reading it too)
            final CategoryItem band = stations.getItem(items[0]);
            assertEquals("[" + mode[1] + "]", titles(band, async(new Callable<int[]>() {
                @Override
                public int[] call() throws Exception {
                    return band.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                            IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
                }
            }), true).toString());
        }
    }

    /** Runs the main looper while the player and the plugin work, until the condition holds (at most 10 s). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper by 100 ms and then sleeps 100 ms for background
        // threads, for at most 100 rounds, which is about 10 seconds. The condition is checked
        // again after the loop, so a timeout fails the assertion instead of returning quietly.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** The titles of one of the plugin's own lists (On The Go, favourites, recents, records). */
    private static String list(IMediaDB db, IMediaDB.CATEGORY_TYPE type) throws Exception {
        // Playlists are read at item 0, which is On The Go. The other list types use the first id
        // their category returns.
        CategoryItem list = type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS ? db.getCategory(GUI, type).getItem(0)
                : db.getCategory(GUI, type).getItem(db.getCategory(GUI, type).getItems(ASYNC)[0]);
        return titles(list, list.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME), true).toString();
    }

    @Test
    public void aPlayedStationGoesToOnTheGoAndRecentsAndIsKeptInFavouritesAndRecords() throws Exception {
        IStreamService service = pick("com.telvitor.plugin.tunein");
        final IMediaDB db = service.getMediaDB();
        // a new library's On The Go (playlist 0) holds the plugin's default station
        assertEquals("[TechnoBase.FM]", list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));

        // Springfield's stations played from the first, as the browser plays a folder's station
        final Category stations = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
        // Index 5 is By Location, and index 1 of its folders is Springfield, following the order
        // asserted in the browsing test.
        final CategoryItem byLocation = stations.getItem(stations.getItems(ASYNC)[5]);
        final CategoryItem springfield = byLocation.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return byLocation.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
            }
        })[1]);
        final int[] tracks = async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return springfield.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE,
                        IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, null, ASYNC);
            }
        });
        final IMediaControl control = service.getMediaControl();
        // Setting a track with the path By Location then Springfield and index 0 queues that
        // folder's stations and selects Jazz 101 to play first.
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS,
                MediaPathUtils.convertPathItems(new CategoryItem[]{byLocation, springfield}), 0, 0);
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        // Waits on the reported playback state, because the play event takes effect through the
        // looper and player threads.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return control.getMediaState(GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            }
        });
        // Playing from the folder replaces On The Go with the folder's stations, and Recents puts
        // the played station before the default one.
        assertEquals("[Jazz 101, City News]", list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS));
        // (the default station was queued when the plugin started)
        assertEquals("[Jazz 101, TechnoBase.FM]", list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECENTS));

        final TrackCategoryItem jazz = springfield.getTrack(tracks[0]);
        // The favourite flag is set inside async. The station must then show up in Favourites and
        // the track must read the flag back as 1.
        async(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                jazz.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, 1);
                return null;
            }
        });
        assertEquals("[Jazz 101]", list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES));
        assertEquals(1, jazz.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE));

        // recording the station, read here as the player's data source reads it: the record button pressed, and
        // again a moment later
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
        shadowOf(Looper.getMainLooper()).idle();
        IStreamCache cache = Plugin.getInstance().getStreamCache();
        cache.open(jazz, new Player());
        byte[] buffer = new byte[4096];
        // Each round reads for about one second and then sets the record flag. The first press
        // starts a recording and the second stops it, and the stopped recording is what has to
        // reach Records.
        for (int press = 0; press < 2; press++) {
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                cache.read(buffer, new int[1024], 0, buffer.length);
            }
            jazz.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD, 1);
        }
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS).equals("[Jazz 101]");
            }
        });
        CategoryItem records = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS).getItem(0);
        TrackCategoryItem record = records.getTrack(records.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);
        // A finished record has to be stored offline with a nonzero size, which the second of
        // reading before each press allows for.
        assertTrue(record.isOffline() && record.getSize() > 0);
        cache.close();
    }

    @Test
    public void aRecordingStoppedWhileTheStationIsStoppedIsStillSaved() throws Exception {
        final IMediaDB db = pick("com.telvitor.plugin.tunein").getMediaDB();
        final Category search = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // The station comes from search, so this test runs without the media control and without
        // any play event.
        final CategoryItem songs = search.getItem(async(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return search.search("jazz", IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, ASYNC);
            }
        })[0]);
        TrackCategoryItem jazz = songs.getTrack(songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);

        // the record button pressed while the station plays, the station stopped, then the button pressed again
        IStreamCache cache = Plugin.getInstance().getStreamCache();
        cache.open(jazz, new Player());
        byte[] buffer = new byte[4096];
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            cache.read(buffer, new int[1024], 0, buffer.length);
        }
        // Recording starts after one second of reading, and another second of reads follows, so
        // there is data to save.
        jazz.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD, 1);
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            cache.read(buffer, new int[1024], 0, buffer.length);
        }
        // The stop event goes to the cache before the second press, so the recording is ended
        // while the station is already stopped.
        cache.onEvent(IStreamCache.PLAYBACK_STATE.STOP);
        jazz.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD, 1);
        // The record has to appear even though playback stopped first; the cache is closed only
        // after it is listed.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return list(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_RECORDS).equals("[Jazz 101]");
            }
        });
        cache.close();
    }
}
