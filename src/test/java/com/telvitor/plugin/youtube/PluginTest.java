/*
 * Drives the YouTube plugin end to end under Robolectric against the fake site held by the
 * YoutubeSite rule. The launcher starts the plugin, searches go through the stream service's media
 * DB, and playback, settings, sign-in and saving are checked through the same interfaces the app's
 * screens use. The static helpers chain together. startYoutube must run first, because search,
 * clickDrawer and the rest reach the plugin through StreamServiceConnection and PluginUtils, which
 * hold it only after the launcher has started it. Searches start asynchronously, so tests either
 * wait with settleUntil or read back with OPERATION_PRIORITY_REAL_TIME before asserting.
 */
package com.telvitor.plugin.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragment;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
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
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests.CacheEvents;
import com.telvitor.plugin.PluginTests.ServiceEvents;
import com.telvitor.plugin.youtube.ui.PluginPreferencesActivity;
import com.telvitor.plugin.youtube.utils.FileUtils;
import com.telvitor.plugin.youtube.ui.UsersDialog;
import com.telvitor.plugin.youtube.utils.PluginUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static com.telvitor.plugin.PluginTests.readAll;
import static com.telvitor.plugin.PluginTests.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a landscape screen of 1024 by 600 dp at mdpi, so the launcher resolves its
 * resources for that configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PluginTest {

    /**
     * The GUI origin used by every media-control event and state lookup in these tests.
     */
    private static final IMediaControl.MEDIA_CONTROL_ORIGIN GUI = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

    /**
     * Supplies the site's server address and the audio files it serves, which tests compare with
     * what the plugin stored or played.
     */
    @Rule
    public final YoutubeSite site = new YoutubeSite();

    /** The app starts, its stream service loads the plugins, and the user taps YouTube on the home screen. */
    public static Plugin startYoutube() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(PluginID.YOUTUBE.mPackage), PluginID.YOUTUBE.mPackage);
        // Idling the main looper runs the start work that onAppSelect posted, so
        // PluginUtils.getPlugin has a plugin to return.
        shadowOf(Looper.getMainLooper()).idle();
        return PluginUtils.getPlugin();
    }

    /**
     * The "morning" query, which the tests expect to match one song and one playlist.
     */
    public static Category search() throws Exception {
        return search("morning");
    }

    public static Category search(String query) throws Exception {
        Category search = StreamServiceConnection.get().getMediaDB().getCategory(
                IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH);
        // Starts the search and returns at once; callers read the result sections from the
        // returned category.
        search.search(query, IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        return search;
    }

    public static CategoryItem firstPlaylist(Category search) throws Exception {
        // The section item is keyed by the category type's value. The first id among its playlists
        // picks the returned item, and an empty result throws ArrayIndexOutOfBoundsException.
        CategoryItem playlists = search.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS.getValue());
        return playlists.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS,
                playlists.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS,
                        IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);
    }

    public static TrackCategoryItem firstSong(Category search) throws Exception {
        CategoryItem songs = search.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS.getValue());
        int[] ids = songs.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        // Fails the test unless the query matched exactly one song, so callers always get that
        // song.
        assertEquals(1, ids.length);
        return songs.getTrack(ids[0]);
    }

    public static byte[] play(Plugin plugin, TrackCategoryItem song) throws Exception {
        CacheEvents listener = new CacheEvents();
        IStreamCache cache = plugin.getStreamCache();
        // The listener reports completion and any error. The test waits for completion, fails on
        // an error, then reads every cached byte and closes the cache.
        cache.open(song, listener);
        settleUntil(listener::finished);
        assertNull(listener.error);
        byte[] played = readAll(cache);
        cache.close();
        return played;
    }

    /** A click on an entry of the plugin's drawer menu, as the home screen sends it; returns the screen it starts. */
    public static Intent clickDrawer(NavigationDrawerView.DRAWER_ITEM item) throws Exception {
        // A bare Activity hosts the click so that the service has a context to start a screen
        // from. The next started activity's intent is the one it launched, or null if it launched
        // none.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle click = new Bundle();
        click.putSerializable("EXTRA_ONCLICK_ITEM_TYPE", item);
        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, activity, click);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static Category category(Plugin plugin, IMediaDB.CATEGORY_TYPE type) throws Exception {
        return plugin.getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, type);
    }

    @Test
    public void searchFindsVideosAndPlaylistsThatOpenToTheirVideos() throws Exception {
        startYoutube();
        Category search = search();

        TrackCategoryItem song = firstSong(search);
        assertEquals("Morning Song", song.getTitle());
        assertEquals("Alice Band", song.getArtistName());
        assertEquals(1000, song.getDuration());

        CategoryItem playlists = search.getItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS.getValue());
        int[] ids = playlists.getCategoryItems(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        assertEquals(1, ids.length);
        CategoryItem playlist = playlists.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS, ids[0]);
        assertEquals("Calm Morning", playlist.getTitle());
        // The playlist opens to its two videos in site order, and the second is "Evening Tune".
        int[] videos = playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
        assertEquals(2, videos.length);
        assertEquals("Evening Tune", playlist.getTrack(videos[1]).getTitle());
    }

    @Test
    public void aResultPlaysItsBestAudioCachedThroughThePlugin() throws Exception {
        startYoutube();
        search();
        final IMediaControl control = StreamServiceConnection.getService().getMediaControl();
        final ServiceEvents service = ServiceEvents.listen();
        // the first of the videos found, as the search screen hands it on
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SEARCH,
                new MediaPathItem[]{new MediaPathItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS,
                        IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS.getValue())}, 0, 0);
        // Caching reaches 100 once the audio is stored. The file is then compared byte for byte
        // with the site's morning1.m4a, kept in the playback directory as "morning1" without its
        // extension.
        settleUntil(() -> control.getMediaState(GUI).mCachingProgress == 100);
        TrackCategoryItem song = control.getMediaState(GUI).mTrack;
        assertEquals("Morning Song", song.getTitle());
        assertEquals("audio/mp4", song.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MIME_TYPE));
        assertArrayEquals(site.audio("morning1.m4a"),
                Files.readAllBytes(new File(FileUtils.getPlaybackDirectory(), "morning1").toPath()));
        control.onEvent(GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        // Playback is confirmed through the service listener, which was registered before
        // SET_TRACK.
        settleUntil(() -> service.playing.contains("Morning Song"));
        // after another search, the played video (now kept in the plugin's media DB) is found again
        assertEquals("Evening Tune", firstSong(search("evening")).getTitle());
        assertEquals("Morning Song", firstSong(search()).getTitle());
    }

    @Test
    public void settingsChooseTheAudioQualityOfTheNextPlay() throws Exception {
        Plugin plugin = startYoutube();
        // The drawer's app-settings entry must open PluginPreferencesActivity, and the test then
        // builds that activity from the same intent.
        Intent settings = clickDrawer(NavigationDrawerView.DRAWER_ITEM.OPTIONS_APP_SETTINGS);
        assertEquals(PluginPreferencesActivity.class.getName(), settings.getComponent().getClassName());

        PluginPreferencesActivity activity = Robolectric.buildActivity(PluginPreferencesActivity.class, settings).setup().get();
        // The preferences fragment sits in R.id.content. The default quality reads "High", and the
        // cache-delete entry is enabled.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("High", ((ListPreference) fragment.findPreference("youtube_quality")).getEntry());
        assertTrue(fragment.findPreference("cache_delete").isEnabled());
        ((ListPreference) fragment.findPreference("youtube_quality")).setValue("1");

        // With youtube_quality set to "1", the next play delivers morning1-low.m4a instead of
        // morning1.m4a.
        assertArrayEquals(site.audio("morning1-low.m4a"), play(plugin, firstSong(search())));
    }

    @Test
    public void signingInBringsTheUsersPlaylists() throws Exception {
        final Plugin plugin = startYoutube();
        Intent accounts = clickDrawer(NavigationDrawerView.DRAWER_ITEM.OPTIONS_ACCOUNTS);
        assertEquals(UsersDialog.class.getName(), accounts.getComponent().getClassName());

        // With no account yet the dialog goes straight to the site's sign-in page.
        final UsersDialog dialog = Robolectric.buildActivity(UsersDialog.class, accounts).setup().get();
        final WebView page = (WebView) dialog.findViewById(R.id.web_view);
        // The dialog loads its page asynchronously, so the test waits until a URL is recorded.
        settleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(site.server.address() + "/signin", shadowOf(page).getLastLoadedUrl());

        // Robolectric's WebView loads nothing: the test plays the page, whose sign-in leaves the site's session
        // cookie and goes back to the home page.
        CookieManager.getInstance().setCookie(site.server.address() + "/", "SID=alice");
        shadowOf(page).getWebViewClient().onPageFinished(page, site.server.address() + "/");
        settleUntil(dialog::isFinishing);
        // The user id matches the value of the SID cookie set above.
        assertEquals("alice", plugin.getUser().getID());

        // The plugin restarts for the new user and brings the user's library from the site.
        settleUntil(() -> category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItems(
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == 1
                && tracks(playlist(plugin)).length == 2);
        // Both the single playlist and its two tracks are awaited first, because the library
        // arrives in the background after the restart.
        assertEquals("Calm Morning", playlist(plugin).getTitle());
    }

    @Test
    public void aSavedResultPlaylistIsKeptInThePlaylistsUntilUnsaved() throws Exception {
        Plugin plugin = startYoutube();
        CategoryItem result = firstPlaylist(search());
        // A search result starts unsaved, with SAVE at 0.
        assertEquals(0, result.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE));

        // Setting SAVE to 1 copies the playlist, with its videos, into the plugin's playlists
        // category, where playlist() finds it as the first item.
        result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 1);
        assertEquals(1, result.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE));
        CategoryItem saved = playlist(plugin);
        assertEquals("Calm Morning", saved.getTitle());
        assertEquals("Evening Tune", saved.getTrack(tracks(saved)[1]).getTitle());
        // Saved by the user, so a library sync keeps it.
        assertEquals(1, saved.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE));

        // Clearing SAVE removes the copy again, leaving the playlists category empty, and the
        // result no longer reads as saved.
        result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 0);
        assertEquals(0, category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                .getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length);
        assertFalse(result.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE) == 1);
    }

    /**
     * Returns the first item of the plugin's playlists category. It throws
     * ArrayIndexOutOfBoundsException when that category is empty, so tests call it only after a
     * playlist exists.
     */
    public static CategoryItem playlist(Plugin plugin) throws Exception {
        Category category = category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        return category.getItem(category.getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)[0]);
    }

    /**
     * Lists all track ids of a playlist, read back in real time, in the order the tests index
     * them.
     */
    public static int[] tracks(CategoryItem playlist) throws Exception {
        return playlist.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }
}
