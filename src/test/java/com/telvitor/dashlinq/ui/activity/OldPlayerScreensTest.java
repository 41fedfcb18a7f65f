/*
 * Each test writes small WAV files into the local music folder with TestTracks, opens the local
 * plugin from the launcher on the Rock folder, and then builds the old activities with
 * Robolectric. It uses LocalMusic's shown and waitFor to wait until expected titles appear. The
 * second test also checks that the folder opened on one MainActivity is the folder a later
 * MainActivity opens on.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.CustomMenuActivity;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The old player screens start on the local music: the tabbed library, an album's tracks and an item's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class OldPlayerScreensTest {

    @Test
    public void theOldScreensStartOnTheLocalMusic() throws Exception {
        File music = LocalMusic.musicFolder();
        // Two one-track folders, Rock and Jazz, whose tracks belong to the albums First and Second
        // used below.
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 20000);
        LocalMusic.openFromLauncher("Rock");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalMusic.shown(main, "First");

        // The album item comes from the service's media database, so the intents below carry an
        // item that database knows.
        CategoryItem album = LocalMusic.item(StreamServiceConnection.get().getMediaDB(), IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, "First");
        // A MediaPath of the albums category with the album appended leads to that album's tracks.
        Intent albumTracks = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra(CategoryActivity.EXTRA_KEY_MEDIA_DATA, new MediaPath(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).add(album));
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, albumTracks).setup().get();
        LocalMusic.shown(category, "Alpha");

        // The item menu gets the category type and the item; for an album it should offer play and
        // add-to-playlist entries.
        Intent itemMenu = new Intent(RuntimeEnvironment.getApplication(), CustomMenuActivity.class)
                .putExtra(CustomMenuActivity.FRAGMENT_TYPE, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS)
                .putExtra(CustomMenuActivity.CATEGORY_ITEM, album);
        CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, itemMenu).setup().get();
        LocalMusic.shown(menu, menu.getString(R.string.play_selection));
        LocalMusic.shown(menu, menu.getString(R.string.add_to_playlist));
    }

    @Test
    public void theLastBrowsedFolderIsReopened() throws Exception {
        File music = LocalMusic.musicFolder();
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 20000);
        LocalMusic.openFromLauncher("Rock");

        // the folders tab lists the music folder's Jazz and Rock; the user opens Rock
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LocalMusic.tap(main.get(), "Rock");
        // " .. " is the row leading to the parent, followed by Rock's track Alpha.
        LocalMusic.waitFor("Rock's songs", () -> folders(main.get()).equals("[ .. , Alpha]"));
        // The first screen is taken through pause, stop and destroy, so the next screen starts
        // from nothing left by it.
        main.pause().stop().destroy();

        // the next visit opens Rock again, below the music folder that is its own parent
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only for the list to fill, then compares exactly, so a wrong folder fails with its
        // titles shown.
        LocalMusic.waitFor("the folders", () -> !folders(again).equals("[]"));
        assertEquals("[ .. , Alpha]", folders(again));
    }

    /** The titles the folders tab (the first page's list) shows. */
    private static String folders(MainActivity main) {
        // Only rows currently laid out as children are read; rows with no title view are skipped.
        ListView list = main.findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles.toString();
    }
}
