/*
 * Runs the Podcasts plugin with Robolectric against a local podcast directory server that serves
 * RSS feeds and WAV files written under genre-named folders. Setup points the "server_itunes"
 * preference at the server and writes two feeds into genre folder 1303. The helpers bring up the
 * launcher with the plugin active, search the way the search screen does, and subscribe through
 * the Following category. Every test calls startPodcasts() first, because db is only set there,
 * and then works through the plugin's media DB, stream cache, settings screen or media control.
 * The WAV files are small and of known size, so cache sizes and byte contents can be asserted
 * exactly.
 */
package com.telvitor.plugin.podcasts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.PluginTests.CacheEvents;
import com.telvitor.plugin.PluginTests.ServiceEvents;
import com.telvitor.plugin.podcasts.ui.PluginPreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import server.PodcastsServer;

import static com.telvitor.plugin.PluginTests.readAll;
import static com.telvitor.plugin.PluginTests.settleUntil;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Podcasts plugin as the program drives it: started from the home screen, fed by the local podcast directory
 * (stubs/server/PodcastsServer) with the feeds and audio written here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PodcastsPluginTest {

    /**
     * Every category lookup and media control call in these tests is made with this GUI origin.
     */
    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

    /**
     * A new folder per test, so feeds written by one test, such as the extra genre feed, never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PodcastsServer server;
    private File data;
    private IMediaDB db;
    /**
     * Set by startPodcasts(); the helpers below need it, so each test starts the plugin before
     * anything else.
     */
    private Launcher launcher;

    @Before
    public void startServer() throws IOException {
        data = tmp.newFolder("podcasts");
        server = new PodcastsServer(data);
        // The server has to run before feed() is called, because feed() writes server.address()
        // into each enclosure URL.
        server.start(0);
        // commit() writes at once, so the preference is in place before any test starts the
        // launcher.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("server_itunes", server.address()).commit();
        // Both feeds share genre folder 1303; the first has two episodes, listed newest first.
        feed("1303", "111", "Funny Hour", "Ann Author", "Second laugh", "First laugh");
        feed("1303", "222", "Serious Talk", "Bob", "Only episode");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** An RSS feed of WAV episodes, newest first, in the folder of its genre. */
    private void feed(String genre, String id, String title, String author, String... episodes) throws IOException {
        // Title and author go into the XML without escaping, so the arguments must not contain
        // characters such as < or &.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>" + title + "</title><itunes:author>" + author + "</itunes:author>");
        for (int i = 0; i < episodes.length; i++) {
            // Episode i of feed id is served as id-i.wav, so feed 111's newest episode is
            // 111-0.wav.
            String file = id + "-" + i + ".wav";
            // The enclosure's length attribute is the exact byte count of the file just written.
            int size = wav(new File(data, file));
            // The day of month is 9 - i, so episode 0 is the newest and comes first in the app's
            // list. The "0" prefix limits a feed to nine episodes: at i = 9 the day would be 00.
            xml.append("<item><title>").append(episodes[i]).append("</title><enclosure url=\"").append(server.address())
                    .append('/').append(file).append("\" type=\"audio/wav\" length=\"").append(size).append("\"/>")
                    .append("<pubDate>Mon, 0").append(9 - i).append(" Mar 2020 10:00:00 +0000</pubDate>")
                    .append("<itunes:duration>2</itunes:duration></item>");
        }
        // One folder per genre id; mkdirs() creates it the first time a genre is used, as with
        // 1415 later on.
        File folder = new File(data, genre);
        folder.mkdirs();
        Files.write(new File(folder, id + ".xml").toPath(), xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Two seconds of a 440 Hz tone, mono 16-bit 8 kHz PCM WAV; returns its size. */
    static int wav(File file) throws IOException {
        // 16000 samples at 8000 Hz make the two seconds that each feed's itunes:duration states.
        int samples = 16000;
        // DataOutputStream writes big-endian, so every WAV field is passed through reverseBytes to
        // come out little-endian.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // RIFF size is the file length minus 8: 36 + 16000 * 2 = 32036.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes long, and format code 1 is plain PCM.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            // Byte rate = 8000 Hz * 1 channel * 2 bytes = 16000, and block align = 1 channel * 2
            // bytes = 2.
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            // Data chunk length: 16000 samples of 2 bytes each = 32000.
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // Amplitude 8000 stays well within the 16-bit range, and the phase advances by
                // 2π·440/8000 per sample for a 440 Hz tone.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000))));
            }
        }
        // A 44-byte header plus 32000 data bytes gives 32044, which is what feed() writes as the
        // enclosure length.
        return 44 + samples * 2;
    }

    /** Starts the app's home screen and taps the Podcasts tile of its grid. */
    private void startPodcasts() throws Exception {
        // setup() takes the home screen through create, start and resume before the plugin tile is
        // selected.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(PluginID.PODCASTS.mPackage), PluginID.PODCASTS.mPackage);
        // Runs the queued main-thread work, so the plugin switch has finished before the active
        // plugin is read.
        shadowOf(Looper.getMainLooper()).idle();
        IPlugin plugin = StreamServiceConnection.getService().getPluginManager().getActivePlugin();
        // Makes sure the Podcasts plugin is the active one, so db belongs to it and not to the
        // plugin that was active before.
        assertEquals(PluginID.PODCASTS.mPackage, plugin.getPackage());
        db = plugin.getMediaDB();
    }

    /** Searches as the search screen does and opens the one podcast found. */
    private CategoryItem find(String query) throws Exception {
        Category search = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // The search returns bucket ids, and the first bucket is taken as the one holding
        // podcasts.
        int[] buckets = search.search(query, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, OPERATION_PRIORITY_ASYNC);
        CategoryItem podcasts = search.getItem(buckets[0]);
        int[] found = podcasts.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, OPERATION_PRIORITY_REAL_TIME);
        // Exactly one match is required, so each query must pick out a single feed's title.
        assertEquals(1, found.length);
        return podcasts.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, found[0]);
    }

    private int[] following() throws Exception {
        return db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING).getItems(OPERATION_PRIORITY_ASYNC);
    }

    /** Subscribes to the podcast a search finds and returns it as the Following category lists it. */
    private CategoryItem subscribe(String query) throws Exception {
        CategoryItem podcast = find(query);
        // Episodes are fetched before the follow flag is set, the same order
        // findSubscribeSeeEpisodesAndPlayOne uses.
        podcast.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_ASYNC);
        podcast.setPropertyLong(CATEGORY_ITEM_PROPERTY_FOLLOW, 1);
        int[] followed = following();
        assertEquals(1, followed.length);
        // The returned item comes from the Following category, not the search result, so later
        // properties are read from the subscription itself.
        return db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING).getItem(followed[0]);
    }

    @Test
    public void unsubscribeRemovesThePodcastAndItsEpisodes() throws Exception {
        startPodcasts();
        // Setting follow back to 0 is what unsubscribes.
        subscribe("serious").setPropertyLong(CATEGORY_ITEM_PROPERTY_FOLLOW, 0);
        assertEquals(0, following().length);
        // Item 0 of the songs category, asked for all tracks, has none left, so the episodes went
        // along with the subscription.
        assertEquals(0, db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0)
                .getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, OPERATION_PRIORITY_REAL_TIME).length);
        // a search finds it again as not followed
        assertEquals(0, find("serious").getPropertyLong(CATEGORY_ITEM_PROPERTY_FOLLOW));
    }

    @Test
    public void topPodcastsOfAGenre() throws Exception {
        startPodcasts();
        Category browse = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS);
        // Genres are addressed by their numeric id, the same id used as the server's folder name.
        CategoryItem comedy = browse.getItem(1303);
        assertEquals("Comedy", comedy.getTitle());
        int[] top = comedy.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, OPERATION_PRIORITY_ASYNC);
        // Both feeds in folder 1303 are charted, the first feed written coming first; the second
        // is told apart by its author.
        assertEquals(2, top.length);
        assertEquals("Funny Hour", comedy.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, top[0]).getTitle());
        assertEquals("Bob", comedy.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, top[1])
                .getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST));
        // a genre with nothing charted is empty
        CategoryItem arts = browse.getItem(1301);
        // Subgenre 1402 has no folder on the server, so its chart comes back with no items rather
        // than an error.
        CategoryItem design = arts.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, 1402);
        assertEquals(0, design.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, OPERATION_PRIORITY_ASYNC).length);
        // Education's K-12 lists what the directory charts under its genre id
        feed("1415", "333", "Class Notes", "Carl", "Lesson one");
        CategoryItem education = browse.getItem(1304);
        CategoryItem k12 = education.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS,
                education.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, OPERATION_PRIORITY_ASYNC)[3]);
        assertEquals("K-12", k12.getTitle());
        int[] charted = k12.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, OPERATION_PRIORITY_ASYNC);
        assertEquals(1, charted.length);
        assertEquals("Class Notes", k12.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, charted[0]).getTitle());
    }

    @Test
    public void downloadForOffline() throws Exception {
        startPodcasts();
        CategoryItem subscribed = subscribe("funny");
        subscribed.setPropertyLong(CATEGORY_ITEM_PROPERTY_DOWNLOAD, 1);
        int[] episodes = subscribed.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
        // Downloading runs in the background; progress 100 means both episode files are complete.
        settleUntil(() -> subscribed.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS) == 100);
        for (int id : episodes) {
            TrackCategoryItem episode = subscribed.getTrack(id);
            assertTrue(episode.isOffline());
            // episodes[0] is the newest, 111-0.wav, and any other id is 111-1.wav; each offline
            // file must match the served file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(data, "111-" + (id == episodes[0] ? 0 : 1) + ".wav").toPath()),
                    Files.readAllBytes(new File(episode.getFullPath()).toPath()));
        }
    }

    @Test
    public void theStreamCacheNeedsTheNetworkOnlyForWhatItHasNot() throws Exception {
        startPodcasts();
        CategoryItem podcast = find("funny");
        int[] episodes = podcast.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_ASYNC);
        TrackCategoryItem episode = podcast.getTrack(episodes[0]);
        IStreamCache cache = StreamServiceConnection.getService().getPluginManager().getActivePlugin().getStreamCache();
        PluginManager manager = (PluginManager) StreamServiceConnection.getService().getPluginManager();

        // Offline with nothing cached, opening only reports a network error and reads nothing.
        manager.setInternetStatus(false);
        CacheEvents player = new CacheEvents();
        cache.open(episode, player);
        assertEquals(Collections.singletonList("error NETWORK"), player.events);
        // Closed before the next open, so each open starts fresh.
        cache.close();

        // a part played earlier is continued, not fetched again
        manager.setInternetStatus(true);
        byte[] audio = Files.readAllBytes(new File(data, "111-0.wav").toPath());
        // The partial playback file is named after the episode's alternative id; 1000 zero bytes
        // written there serve as the part already played.
        File part = new File(com.telvitor.plugin.podcasts.utils.FileUtils.getPlaybackFolder(),
                episode.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
        Files.write(part.toPath(), new byte[1000]);
        player = new CacheEvents();
        cache.open(episode, player);
        // The expected stream is the served file with its first 1000 bytes zeroed: had the cache
        // fetched the whole file again, the first bytes would be the RIFF header, not zeros.
        Arrays.fill(audio, 0, 1000, (byte) 0);
        assertArrayEquals(audio, readAll(cache));
        assertEquals(Arrays.asList("opened Second laugh", "cached"), player.events);
        cache.close();
    }

    @Test
    public void settingsShowAndClearTheCache() throws Exception {
        startPodcasts();
        CategoryItem subscribed = subscribe("funny");
        subscribed.setPropertyLong(CATEGORY_ITEM_PROPERTY_DOWNLOAD, 1);
        settleUntil(() -> subscribed.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS) == 100);
        // the side menu's settings item, as the home screen hands it on
        Bundle click = new Bundle();
        // The drawer item type travels in the bundle under the same key the home screen uses when
        // it hands a click on.
        click.putSerializable("EXTRA_ONCLICK_ITEM_TYPE", NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, launcher, click);
        // The click starts the plugin's settings screen, which is then built from that very
        // intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), started.getComponent().getClassName());
        PluginPreferencesActivity settings = Robolectric.buildActivity(PluginPreferencesActivity.class, started).setup().get();
        // Runs the queued main-thread work so the preference fragment is in place before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        Preference delete = fragment.findPreference("cache_delete");
        // Two downloaded episodes of 32044 bytes each make 64088 bytes, shown in decimal units as
        // 64.1 kB.
        assertEquals(App.get().getString(R.string.cache_size, "64.1 kB"), delete.getSummary());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The summary is refreshed after the deletion finishes, so it is polled until it reads 0
        // B.
        settleUntil(() -> App.get().getString(R.string.cache_size, "0 B").equals(delete.getSummary()));
        // With the files gone, the subscription's cache progress falls back to 0.
        assertEquals(0, subscribed.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS));
    }

    @Test
    public void leavingTheSettingsWhileTheCacheIsClearedIsNoCrash() throws Exception {
        startPodcasts();
        // Built without an intent, since only the cache preference is used.
        ActivityController<PluginPreferencesActivity> screen = Robolectric.buildActivity(PluginPreferencesActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.content);
        fragment.findPreference("cache_delete").performClick();
        // Runs queued work so the confirmation dialog exists before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs just one task, so the worker has started but not finished when the screen is torn
        // down.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the OK click starts the worker
        screen.pause().stop().destroy();
        // the worker's refresh and toast run on the main looper after the screen is gone
        settleUntil(() -> App.get().getString(R.string.toast_cache_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findSubscribeSeeEpisodesAndPlayOne() throws Exception {
        startPodcasts();
        CategoryItem podcast = find("funny");
        assertEquals("Funny Hour", podcast.getTitle());
        int[] episodes = podcast.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_ASYNC);
        assertEquals(2, episodes.length);
        // The newest episode, by pubDate, comes first.
        assertEquals("Second laugh", podcast.getTrack(episodes[0]).getTitle());

        podcast.setPropertyLong(CATEGORY_ITEM_PROPERTY_FOLLOW, 1);
        int[] followed = following();
        assertEquals(1, followed.length);
        CategoryItem subscribed = db.getCategory(GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING).getItem(followed[0]);
        assertEquals("Funny Hour", subscribed.getTitle());
        // The Following entry carries follow = 1 as well, not just the search result that was
        // changed.
        assertEquals(1, subscribed.getPropertyLong(CATEGORY_ITEM_PROPERTY_FOLLOW));
        int[] local = subscribed.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
        assertEquals(2, local.length);
        TrackCategoryItem episode = subscribed.getTrack(local[0]);
        assertEquals("Second laugh", episode.getTitle());
        assertEquals("Ann Author", episode.getArtistName());

        IMediaControl control = StreamServiceConnection.getService().getMediaControl();
        // Listening starts before the track is set, so no playback event is missed.
        ServiceEvents service = ServiceEvents.listen();
        // Sets the track from the Following category, giving the path to the followed podcast
        // followed by two zero arguments.
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING,
                new MediaPathItem[]{new MediaPathItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, followed[0])}, 0, 0);
        // the episode streams through the plugin's cache
        settleUntil(() -> control.getMediaState(GUI).mCachingProgress == 100);
        assertEquals("Second laugh", control.getMediaState(GUI).mTrack.getTitle());
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        // The service's playing events must name the newest episode, so it was this episode that
        // played.
        settleUntil(() -> service.playing.contains("Second laugh"));
    }
}
