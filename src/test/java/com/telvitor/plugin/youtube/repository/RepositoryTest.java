/*
 * Robolectric tests of which playlists and videos the YouTube plugin keeps in its database after a
 * return to the source and after a sign-out, run against the local site of YoutubeSite.
 * playlistTitles and storedVideos read the plugin's playlist and song categories at real-time
 * priority. Each test changes the save property of search results, lets the plugin react, and then
 * waits through PluginTests.settleUntil for the expected counts.
 */
package com.telvitor.plugin.youtube.repository;

import android.webkit.CookieManager;

import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;
import com.telvitor.plugin.youtube.Plugin;
import com.telvitor.plugin.youtube.PluginTest;
import com.telvitor.plugin.youtube.YoutubeSite;
import com.telvitor.plugin.youtube.ui.UsersDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class RepositoryTest {

    /**
     * The rule runs before each test, so the server is up and its address stored before
     * startYoutube is called.
     */
    @Rule
    public final YoutubeSite site = new YoutubeSite();

    private static String[] playlistTitles(Plugin plugin) throws Exception {
        int[] ids = PluginTest.category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                .getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // The category is looked up again for every id; the titles come back in the order
            // getItems gave the ids.
            titles[i] = PluginTest.category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS).getItem(ids[i]).getTitle();
        }
        return titles;
    }

    private static int[] storedVideos(Plugin plugin) throws Exception {
        // Item 0 of the songs category is asked for all its tracks; the tests use the result only
        // for its length.
        return PluginTest.category(plugin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0).getTracks(
                IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
    }

    @Test
    public void videosNoPlaylistKeepsAreDroppedAtTheNextStart() throws Exception {
        final Plugin plugin = PluginTest.startYoutube();
        CategoryItem result = PluginTest.firstPlaylist(PluginTest.search());
        // Saving and then unsaving leaves the playlist's videos in the database for now; the
        // assertion below expects two of them.
        result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 1);
        result.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 0);
        assertEquals(2, storedVideos(plugin).length);

        // The user goes to another source and back.
        assertTrue(Launcher.startPlugin(PluginsUtils.getPluginStartIntent(PluginID.LOCAL.mPackage)));
        assertTrue(Launcher.startPlugin(PluginsUtils.getPluginStartIntent(PluginID.YOUTUBE.mPackage)));
        // A direct assertion is not used here; the condition is checked through settleUntil, since
        // the removal follows the restart.
        PluginTests.settleUntil(() -> storedVideos(plugin).length == 0);
    }

    @Test
    public void signingOutDropsTheAccountsPlaylistsButKeepsTheSavedOnes() throws Exception {
        // Signed in since an earlier run: the user's name and the site's session cookie are kept.
        new com.telvitor.dashlinq.utils.PluginPreferences(PluginID.YOUTUBE, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL)
                .applyString("selected_user", "alice");
        // The cookie's URL comes from the rule's server, so it can only be set inside the test,
        // and it has to be set before startYoutube.
        CookieManager.getInstance().setCookie(site.server.address() + "/", "SID=alice");
        final Plugin plugin = PluginTest.startYoutube();
        // The user table gives this user exactly one playlist, which is the one expected once the
        // plugin has loaded the account.
        PluginTests.settleUntil(() -> playlistTitles(plugin).length == 1);
        // Saving the playlist found by "road" adds a second, independent entry to the playlist
        // category.
        PluginTest.firstPlaylist(PluginTest.search("road"))
                .setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SAVE, 1);
        assertEquals(2, playlistTitles(plugin).length);

        UsersDialog accounts = Robolectric.buildActivity(UsersDialog.class).setup().get();
        // onLogoutAccount is called directly on the built dialog instead of through its views.
        accounts.onLogoutAccount("alice");

        PluginTests.settleUntil(() -> playlistTitles(plugin).length == 1);
        // Only the saved playlist survives the sign-out; the account's own playlist is dropped.
        assertEquals("Road Songs", playlistTitles(plugin)[0]);
        assertEquals(null, plugin.getUser());
    }
}
