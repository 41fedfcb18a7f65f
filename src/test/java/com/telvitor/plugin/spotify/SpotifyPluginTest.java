/*
 * Drives the Spotify plugin end to end against a local server that answers from a library.json
 * written in setUp: accounts alice and bob, one artist, 26 albums, two tracks, two playlists and
 * one category. setUp also points the "server_spotify_api" preference at that server and starts
 * the plugin through the plugin manager. The helpers build on one another: signIn goes through the
 * accounts dialog and login screen and, on success, waits for the plugin to reconnect with a
 * token; signInAlice adds waits until her library and playlist have loaded; category, roadMix,
 * librarySongs and mixTrack read the plugin's media database. inBackground runs database calls off
 * the main thread while pumping the main looper, and webApi reads the server's view of alice's
 * account to check what the plugin sent.
 */
package com.telvitor.plugin.spotify;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.drawer.NavigationDrawerView;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.PluginManager;
import com.telvitor.plugin.PluginTests.CacheEvents;
import com.telvitor.plugin.PluginTests.ServiceEvents;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.ui.PluginPreferencesActivity;
import com.telvitor.plugin.spotify.ui.UsersDialog;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.SpotifyServer;

import static com.telvitor.plugin.PluginTests.readAll;
import static com.telvitor.plugin.PluginTests.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Spotify plugin as the program drives it, against the local replacement of Spotify's services (SpotifyServer)
 * fed a small library: alice has Spotify Premium, bob has not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SpotifyPluginTest {

    /**
     * Every media control and database call below is made as if from the GUI.
     */
    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

    /**
     * Holds library.json and the audio folder; it is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SpotifyServer server;
    /**
     * The folder of the tracks' WAV files, kept so tests can compare played or downloaded bytes
     * with the originals.
     */
    private File audio;
    /**
     * Kept to switch the internet status the plugin sees on and off.
     */
    private PluginManager manager;

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("spotify");
        // Every album shares this image list, with a URL relative to the server.
        String cover = "\"images\":[{\"url\":\"/images/cover.png\"}]";
        StringBuilder albums = new StringBuilder();
        StringBuilder releases = new StringBuilder();
        // Builds albums n1 to n25, each fragment starting with a comma because they follow al1 in
        // the albums array; the new-release ids are joined without a leading comma.
        for (int i = 1; i <= 25; i++) {
            albums.append(",{\"id\":\"n").append(i).append("\",\"name\":\"New ").append(i).append("\",\"artists\":[\"a1\"],").append(cover).append('}');
            releases.append(i == 1 ? "" : ",").append("\"n").append(i).append('"');
        }
        // "t1" followed by 20 alternating entries for i = 2 to 21 gives 21 tracks for the Calm
        // playlist, one more than the page of 20 the paging test expects.
        StringBuilder moodTracks = new StringBuilder("\"t1\"");
        for (int i = 2; i <= 21; i++) {
            moodTracks.append(i % 2 == 0 ? ",\"t2\"" : ",\"t1\"");
        }
        // alice has product premium, one saved track t1 and her playlist p1; bob has product free
        // and no library; p2, Calm, is owned by bob and reached only through the Chill category.
        String library = "{\"users\":["
                + "{\"id\":\"alice\",\"password\":\"secret\",\"country\":\"SE\",\"product\":\"premium\",\"saved_tracks\":[\"t1\"],\"playlists\":[\"p1\"]},"
                + "{\"id\":\"bob\",\"password\":\"secret\",\"country\":\"SE\",\"product\":\"free\"}],"
                + "\"artists\":[{\"id\":\"a1\",\"name\":\"The Band\"}],"
                + "\"albums\":[{\"id\":\"al1\",\"name\":\"First Album\",\"artists\":[\"a1\"],\"release_date\":\"2019-05-01\",\"genres\":[\"rock\"],\"tracks\":[\"t1\",\"t2\"]," + cover + "}"
                + albums + "],"
                + "\"tracks\":[{\"id\":\"t1\",\"name\":\"First Song\",\"duration_ms\":1000},{\"id\":\"t2\",\"name\":\"Second Song\",\"duration_ms\":1000}],"
                + "\"playlists\":[{\"id\":\"p1\",\"name\":\"Road Mix\",\"owner\":\"alice\",\"tracks\":[\"t1\"]},"
                + "{\"id\":\"p2\",\"name\":\"Calm\",\"owner\":\"bob\",\"tracks\":[" + moodTracks + "]}],"
                + "\"categories\":[{\"id\":\"chill\",\"name\":\"Chill\",\"playlists\":[\"p2\"]}],"
                + "\"new_releases\":[" + releases + "]}";
        Files.write(new File(data, "library.json").toPath(), library.getBytes(StandardCharsets.UTF_8));
        audio = new File(data, "audio");
        // The file names match the track ids t1 and t2, and 1000 matches each track's duration_ms.
        TestTracks.wav(new File(audio, "t1.wav"), "First Song", "The Band", "First Album", "rock", 1, 1000);
        TestTracks.wav(new File(audio, "t2.wav"), "Second Song", "The Band", "First Album", "rock", 2, 1000);
        server = new SpotifyServer(data);
        server.start(0);
        // commit() stores the server address before the plugin is started below and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_spotify_api", server.address()).commit();

        // Runs pending main-looper work first, so the stream service is available before its
        // plugin manager is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        manager = StreamServiceConnection.getService().getPluginManager();
        // Starts the plugin by package, as a START_PLUGIN intent would; the assertion fails the
        // setup if the manager refuses.
        assertTrue(manager.startPlugin(new Intent("com.telvitor.action.START_PLUGIN")
                .putExtra("EXTRA_PLUGIN_PACKAGE", "com.telvitor.plugin.spotify")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The activity is passed through so the activity the click starts is recorded on that
     * activity's shadow.
     */
    private static void clickDrawerItem(Activity activity, NavigationDrawerView.DRAWER_ITEM item) throws Exception {
        Bundle click = new Bundle();
        click.putSerializable("EXTRA_ONCLICK_ITEM_TYPE", item);
        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, activity, click);
    }

    /** Types the account into the login screen the accounts dialog opens and hands its result back. */
    private LoginActivity signIn(Intent dialogIntent, String user, String password) throws Exception {
        // The accounts dialog starts the login screen for a result, and that request is replayed
        // into a real LoginActivity.
        final UsersDialog dialog = Robolectric.buildActivity(UsersDialog.class, dialogIntent).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(dialog).getNextStartedActivityForResult();
        final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) screen.findViewById(R.id.activity_login_et_login)).setText(user);
        ((EditText) screen.findViewById(R.id.activity_login_et_password)).setText(password);
        screen.findViewById(R.id.activity_login_btn_login).performClick();
        // Either outcome ends the wait: the screen finishes on success or shows its error text on
        // failure.
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing() || screen.findViewById(R.id.activity_login_tv_login_error).isShown();
            }
        });
        // Only a finished screen has a result to hand back; on failure the screen is returned as
        // it is for the caller to check its error.
        if (screen.isFinishing()) {
            // Feeding the login result to the dialog must also finish the dialog.
            shadowOf(dialog).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertTrue(dialog.isFinishing());
            // the plugin restarts for the new user, signs in again with the stored credentials and fetches a token
            settleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Both must hold: a connected cache manager and a current user with an access
                    // token.
                    return MediaCacheManager.getInstance().isConnected()
                            && Plugin.getInstance().getUserManager().getCurrentUser().getAccessToken() != null;
                }
            });
        }
        return screen;
    }

    /** The accounts dialog's intent, from the plugin's drawer item "accounts" clicked on some screen. */
    private static Intent accountsDialog() throws Exception {
        // A bare Activity is enough to start the accounts dialog and record its intent.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        clickDrawerItem(screen, NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        // The recorded intent is the one signIn builds the dialog from.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void signInAlice() throws Exception {
        signIn(accountsDialog(), "alice", "secret");
        // Waits for alice's single saved song first, then for her playlist's single track, so
        // tests start with both loaded.
        awaitLibrarySongs(1);
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return roadMix().getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == 1;
                } catch (Exception e) {
                    // While the data is still loading the lookup may throw; that counts as not
                    // ready yet.
                    return false;
                }
            }
        });
    }

    private static Category category(IMediaDB.CATEGORY_TYPE type) throws Exception {
        return Plugin.getInstance().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
    }

    /** alice's playlist, the library's only one (listed after playlist 0, On The Go). */
    private static CategoryItem roadMix() throws Exception {
        Category playlists = category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        // Index 1 of the playlist ids, taken from what is already stored locally.
        return playlists.getItem(playlists.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[1]);
    }

    private static CategoryItem librarySongs() throws Exception {
        // The library's saved songs are item 20001 of the Your Music category.
        return category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC).getItem(20001);
    }

    private static void awaitLibrarySongs(final int count) throws Exception {
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return librarySongs().getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                            IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == count;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /** Runs the work on a worker thread, as the browse screens do, while the main looper runs. */
    private static <T> T inBackground(final Callable<T> work) throws Exception {
        // Slot 0 holds the result and slot 1 anything thrown, since the worker cannot throw into
        // this thread.
        final Object[] result = new Object[2];
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
            }
        };
        worker.start();
        // The main looper is idled in 20 ms steps while waiting for the worker, so work the worker
        // posts to the main thread runs instead of blocking the join.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            worker.join(20);
        }
        // Checked and runtime exceptions are rethrown as they are; an Error or other Throwable is
        // wrapped in an AssertionError.
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static TrackCategoryItem searchTrack(final String phrase) throws Exception {
        final Category search = category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // The returned bucket ids are not used; the search only has to fill the search category.
        inBackground(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return search.search(phrase, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            }
        });
        // Item 2 of the search category holds the matching songs, and the phrase must match
        // exactly one.
        CategoryItem songs = search.getItem(2);
        int[] found = songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        assertEquals(1, found.length);
        return songs.getTrack(found[0]);
    }

    /** Reads the track's audio the way the player's data source does: open, wait while buffering, read to the end. */
    private static byte[] play(IStreamCache cache, TrackCategoryItem track) throws Exception {
        CacheEvents player = new CacheEvents();
        cache.open(track, player);
        // Seeks to the start before reading everything, and fails if the listener saw any error.
        cache.seek(0, 0);
        byte[] audio = readAll(cache);
        assertNull(player.error);
        return audio;
    }

    private String webApi(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.address() + path).openConnection();
        // Uses the current user's token, so this only works after a sign-in.
        connection.setRequestProperty("Authorization", "Bearer " + Plugin.getInstance().getUserManager().getCurrentUser().getAccessToken());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole response body at once.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void fromTheLauncherAUserSignsInBrowsesSearchesAndPlays() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        clickDrawerItem(launcher, NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        // The accounts item clicked on the launcher starts the same dialog intent that
        // accountsDialog gets from a bare activity.
        signIn(shadowOf(launcher).getNextStartedActivity(), "alice", "secret");
        assertEquals("alice", Plugin.getInstance().getUserManager().getCurrentUserId());

        // the library: the user's saved songs
        awaitLibrarySongs(1);
        CategoryItem songs = librarySongs();
        TrackCategoryItem saved = songs.getTrack(songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);
        assertEquals("First Song", saved.getTitle());
        // Saved tracks are addressed by a spotify:track URI built from the track id.
        assertEquals("spotify:track:t1", saved.getURL());

        // the catalogue: new releases
        Category releases = category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_NEW_RELEASES);
        int[] albums = releases.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        // New releases come in library order, n1 first.
        assertEquals("New 1", releases.getItem(albums[0]).getTitle());

        // search and play what it finds, picked in the search category's songs as the browse screen does
        TrackCategoryItem found = searchTrack("Second");
        assertEquals("Second Song", found.getTitle());
        IMediaControl control = StreamServiceConnection.getService().getMediaControl();
        ServiceEvents service = ServiceEvents.listen();
        // The track is set from the search category, with the path converted from its songs item.
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH,
                MediaPathUtils.convertPathItems(category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH).getItem(2)), 0, 0);
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        // The track has to be fully cached and reported as playing, with no error reported by the
        // service.
        settleUntil(() -> control.getMediaState(GUI).mCachingProgress == 100);
        assertEquals("Second Song", control.getMediaState(GUI).mTrack.getTitle());
        settleUntil(() -> service.playing.contains("Second Song"));
        assertEquals("[]", service.errors.toString());
    }

    @Test
    public void signInIsRefusedForAWrongPasswordAndForAnAccountWithoutPremium() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A wrong password leaves the login screen open with the login-failed text.
        LoginActivity screen = signIn(accountsDialog(), "alice", "wrong");
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.spotify_error_login_failed),
                ((TextView) screen.findViewById(R.id.activity_login_tv_login_error)).getText().toString());

        // bob's product is free, so his correct password is still refused, with a different
        // message.
        screen = signIn(accountsDialog(), "bob", "secret");
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.spotify_cant_add_user),
                ((TextView) screen.findViewById(R.id.activity_login_tv_login_error)).getText().toString());
        // Neither attempt stores a user or makes one current.
        assertEquals(0, Plugin.getInstance().getUserManager().getUsers().length);
        assertNull(Plugin.getInstance().getUserManager().getCurrentUserId());
    }

    @Test
    public void aSignInStillCompletesWhenTheLoginScreenIsHiddenMeanwhile() throws Exception {
        UsersDialog dialog = Robolectric.buildActivity(UsersDialog.class, accountsDialog()).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(dialog).getNextStartedActivityForResult();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        final LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.activity_login_et_login)).setText("alice");
        ((EditText) screen.findViewById(R.id.activity_login_et_password)).setText("secret");
        screen.findViewById(R.id.activity_login_btn_login).performClick();
        // the user switches to another app before the answer comes
        controller.pause().stop();
        settleUntil("the hidden login screen to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The hidden screen must still finish with RESULT_OK and alice must be stored as a user.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("alice", Plugin.getInstance().getUserManager().getUser("alice").getID());
    }

    @Test
    public void loggingOutInTheAccountsDialogRemovesTheAccount() throws Exception {
        signInAlice();
        UsersDialog dialog = Robolectric.buildActivity(UsersDialog.class, accountsDialog()).setup().get();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out; 600×400 is
        // enough for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 600, 400);
        // The first row's logout opens a confirmation dialog, confirmed on the next line.
        list.getChildAt(0).findViewById(R.id.logout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out finishes the dialog, removes the only account, clears the current user and
        // disconnects the cache manager.
        assertTrue(dialog.isFinishing());
        assertEquals(0, Plugin.getInstance().getUserManager().getUsers().length);
        assertNull(Plugin.getInstance().getUser());
        assertFalse(MediaCacheManager.getInstance().isConnected());
    }

    @Test
    public void newReleasesComeInPagesOfTwentyUntilAnEmptyPage() throws Exception {
        signInAlice();
        Category releases = category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_NEW_RELEASES);
        int[] first = releases.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        // The first page holds 20 of the 25 new releases.
        assertEquals(20, first.length);
        try {
            // REAL_TIME answers only from stored data, and the second page has not been fetched,
            // so it must throw NO_CACHE_DATA.
            releases.getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            fail("more pages are pending");
        } catch (MediaDBException e) {
            assertEquals(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA, e.getType());
        }
        int[] second = releases.getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        // The ASYNC call fetches the remaining 5, starting at New 21.
        assertEquals(5, second.length);
        assertEquals("New 21", releases.getItem(second[0]).getTitle());
        // After the last page, further requests return empty arrays with either priority.
        assertEquals(0, releases.getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);
        assertEquals(0, releases.getMoreItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length);
        // All 25 releases are stored once the pages are read.
        assertEquals(25, releases.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length);
    }

    @Test
    public void aBrowsedPlaylistOpenedAgainAfterItsLastPageStillPagesOn() throws Exception {
        signInAlice();
        Category moods = category(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES_AND_MOODS);
        // Chill is the only category; its one playlist is Calm, with 21 tracks.
        CategoryItem chill = moods.getItem(moods.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC)[0]);
        int[] lists = chill.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        CategoryItem calm = chill.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS, lists[0]);
        assertEquals("Calm", calm.getTitle());
        // The first page gives 20 tracks, the next gives the last one and then no more.
        assertEquals(20, calm.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);
        assertEquals(1, calm.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);
        assertEquals(0, calm.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);

        // opened again: the first page anew, and the last track still to be had
        assertEquals(20, calm.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);
        // Reading the first page again resets paging, so the 21st track can be fetched again and
        // all 21 are stored.
        assertEquals(1, calm.getMoreTracks(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC).length);
        assertEquals(21, calm.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length);
    }

    @Test
    public void likingATrackAndEditingAPlaylistReachTheAccount() throws Exception {
        signInAlice();
        final TrackCategoryItem found = searchTrack("Second");
        // Setting the favorite property is a database call that must run on a worker thread, so it
        // goes through inBackground.
        inBackground(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return found.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE, 1);
            }
        });
        // The server now lists t2 among alice's saved tracks, and the local library holds both
        // songs.
        assertTrue(webApi("/v1/me/tracks").contains("\"id\":\"t2\""));
        CategoryItem songs = librarySongs();
        int[] library = songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        assertEquals(2, library.length);

        CategoryItem mix = roadMix();
        assertEquals("Road Mix", mix.getTitle());
        int first = mix.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0];
        // The library id that is not the playlist's current track is the newly liked t2.
        int second = library[0] == first ? library[1] : library[0];
        // Setting t1 then t2 must leave the server's playlist with t1 before t2; setting only t2
        // must remove t1.
        mix.setTracks(new int[]{first, second});
        assertTrue(webApi("/v1/playlists/p1/tracks").matches("(?s).*\"id\":\"t1\".*\"id\":\"t2\".*"));
        mix.setTracks(new int[]{second});
        String left = webApi("/v1/playlists/p1/tracks");
        assertTrue(left.contains("\"id\":\"t2\"") && !left.contains("\"id\":\"t1\""));

        // emptied from two tracks: both leave the account's playlist
        mix.setTracks(new int[]{second, first});
        mix.setTracks(new int[0]);
        left = webApi("/v1/playlists/p1/tracks");
        assertFalse(left, left.contains("\"id\":\"t1\"") || left.contains("\"id\":\"t2\""));
        assertEquals(0, mix.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length);
    }

    @Test
    public void aDownloadedPlaylistPlaysWithoutTheServerUntilTheCacheIsClearedInTheSettings() throws Exception {
        signInAlice();
        // Marking Road Mix for download stores its one track and marks it offline.
        roadMix().setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD, 1);
        awaitOffline(1);
        TrackCategoryItem track = mixTrack();

        // With the server stopped, the track must still play in full from the stored copy, and the
        // cache must report that it is not using the network.
        server.stop();
        IStreamCache cache = Plugin.getInstance().getStreamCache();
        assertArrayEquals(Files.readAllBytes(new File(audio, "t1.wav").toPath()), play(cache, track));
        assertFalse(cache.isNetwork());
        cache.close();

        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The settings drawer item opens the plugin's own settings activity.
        clickDrawerItem(launcher, NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PluginPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PluginPreferencesActivity screen = Robolectric.buildActivity(PluginPreferencesActivity.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        // Deleting the cache and confirming it unmarks the track and clears the playlist's
        // download property.
        fragment.getPreferenceScreen().findPreference("cache_delete").performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOffline(0);
        assertEquals(0, roadMix().getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DOWNLOAD));
    }

    @Test
    public void aKeptTrackPlayedOfflineGoesOnWhereItWasWhenTheConnectionComesBack() throws Exception {
        signInAlice();
        TrackCategoryItem track = mixTrack();
        byte[] wav = Files.readAllBytes(new File(audio, "t1.wav").toPath());
        IStreamCache cache = Plugin.getInstance().getStreamCache();
        // Streaming the track once keeps it in the cache; the settle below waits for the cache's
        // state flags to say so before closing.
        cache.open(track, new CacheEvents());
        // streamed once, the track is kept in the temporary cache
        settleUntil("the whole track", () -> (cache.getStateFlags() & 0x10) != 0);
        cache.close();

        // Going offline and dropping the cache manager's connection means the next open can only
        // use what was kept.
        manager.setInternetStatus(false);
        MediaCacheManager.getInstance().requestDisconnect();
        CacheEvents player = new CacheEvents();
        cache.open(track, player);
        // Half of the WAV's length is read while offline and must come back in full.
        byte[] first = new byte[wav.length / 2];
        assertEquals(first.length, cache.read(first, new int[8], 0, first.length));
        manager.setInternetStatus(true);
        // Back online, the test waits for the cache manager to reconnect before reading on.
        settleUntil("the reconnect", () -> MediaCacheManager.getInstance().isConnected());
        // the cache's retry loop sees the connection
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The rest must be exactly the second half of the file, with no error, no gap and no
        // repeat.
        byte[] rest = readAll(cache);
        cache.close();
        assertNull(player.error);
        assertEquals(wav.length, first.length + rest.length);
        assertArrayEquals(Arrays.copyOfRange(wav, first.length, wav.length), rest);
    }

    private static TrackCategoryItem mixTrack() throws Exception {
        CategoryItem mix = roadMix();
        // The playlist's first track, read from what is already stored locally.
        return mix.getTrack(mix.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);
    }

    /** Waits for the playlist's track to be marked (1) or unmarked (0) for offline use. */
    private static void awaitOffline(final long offline) throws Exception {
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the track's offline property again on each check, since it is updated as
                // downloads finish or are cleared.
                return mixTrack().getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == offline;
            }
        });
    }
}
