/*
 * Exercises the playlist actions of the local music browser's long-press menu under Robolectric.
 * It covers adding a playlist and an album to a new and then an existing playlist, the path
 * written for a track from a sibling folder, and a rename. openThePlaylists writes four WAV tracks
 * and an M3U file into the music folder and opens the launcher on the playlists. choose and name
 * then drive the menu and the name dialog, while the LocalMusic helpers wait for each screen to
 * start or close before the test goes on.
 */
package com.telvitor.plugin.generic.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.RenamePlaylist;
import com.telvitor.dashlinq.ui.dialogs.MenuDialog;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playlists made and changed from the browse screens' long-press menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PlaylistDialogsTest {

    /**
     * The home screen every test works in, built anew before each test.
     */
    private Launcher mLauncher;

    /** Two albums and an M3U playlist in the music folder; the browse screen opened on the playlists. */
    @Before
    public void openThePlaylists() throws Exception {
        File music = LocalMusic.musicFolder();
        // Rock holds album First (Alpha, Beta), Jazz holds Second (Gamma), and Jazz Club holds
        // Third (Delta). The folder name Jazz Club begins with Jazz, which the path test relies
        // on.
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 200);
        TestTracks.wav(new File(music, "Rock/02.wav"), "Beta", "Band", "First", "Rock", 2, 200);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 200);
        TestTracks.wav(new File(music, "Jazz Club/01.wav"), "Delta", "Quartet", "Third", "Jazz", 1, 200);
        try (FileWriter playlist = new FileWriter(new File(music, "Jazz/best.m3u"))) {
            // The playlist names 01.wav relative to its own folder, Jazz, so it holds Gamma.
            playlist.write("01.wav\n");
        }
        // Every test starts from the playlist list. Tests that need albums tap Playlists again and
        // then Albums.
        mLauncher = LocalMusic.openFromLauncher("Rock");
        LocalMusic.tap(mLauncher, "Folders");
        LocalMusic.tap(mLauncher, "Playlists");
    }

    /** Long-presses the row and picks the action from its menu. */
    private void choose(String row, int action) throws Exception {
        LocalMusic.longPress(mLauncher, row);
        // The menu is its own activity. Waiting for it to close before returning makes the next
        // started activity the one its chosen action opens.
        MenuDialog menu = LocalMusic.started(mLauncher, MenuDialog.class);
        LocalMusic.tap(menu, menu.getString(action));
        LocalMusic.closed(menu, mLauncher);
    }

    /** Types the name into the screen's name dialog and saves it. */
    private static void name(Activity screen, String name) throws Exception {
        // Reads the latest dialog shown rather than one looked up through screen, so it works for
        // both the create and the rename dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist)).setText(name);
        dialog.findViewById(R.id.create).performClick();
    }

    @Test
    public void playlistAndAlbumAddedToANewAndThenToAnExistingPlaylist() throws Exception {
        // The path for adding best.m3u to a new playlist runs from the menu to
        // AddToPlaylistActivity to CreatePlaylistActivity. When the create screen closes, it
        // returns to the add screen, not to the launcher.
        choose("best.m3u", R.string.add_to_playlist);
        AddToPlaylistActivity add = LocalMusic.started(mLauncher, AddToPlaylistActivity.class);
        LocalMusic.tap(add, add.getString(R.string.new_playlist));
        CreatePlaylistActivity create = LocalMusic.started(add, CreatePlaylistActivity.class);
        name(create, "Drive");
        LocalMusic.closed(create, add);
        // the playlists shown take the new one in
        LocalMusic.shown(mLauncher, "Drive.m3u");

        // Tapping Playlists and then Albums switches the list to albums, where First holds Alpha
        // and Beta.
        LocalMusic.tap(mLauncher, "Playlists");
        LocalMusic.tap(mLauncher, "Albums");
        choose("First", R.string.add_to_playlist);
        add = LocalMusic.started(mLauncher, AddToPlaylistActivity.class);
        LocalMusic.tap(add, "Drive.m3u");
        LocalMusic.closed(add, mLauncher);

        LocalMusic.tap(mLauncher, "Albums");
        LocalMusic.tap(mLauncher, "Playlists");
        LocalMusic.tap(mLauncher, "Drive.m3u");
        // Drive now holds Gamma from best.m3u plus Alpha and Beta from album First.
        LocalMusic.shown(mLauncher, "Gamma");
        LocalMusic.shown(mLauncher, "Alpha");
        LocalMusic.shown(mLauncher, "Beta");
    }

    @Test
    public void albumOfASiblingFolderAddedToAPlaylistKeepsItsFullPath() throws Exception {
        LocalMusic.tap(mLauncher, "Playlists");
        LocalMusic.tap(mLauncher, "Albums");
        choose("Third", R.string.add_to_playlist);
        AddToPlaylistActivity add = LocalMusic.started(mLauncher, AddToPlaylistActivity.class);
        LocalMusic.tap(add, "best.m3u");
        LocalMusic.closed(add, mLauncher);

        // the playlist in Jazz names the track of "Jazz Club" by its full path, not as " Club/01.wav"
        final File best = new File(LocalMusic.musicFolder(), "Jazz/best.m3u");
        // The playlist file is rewritten in the background, so the test polls until it contains
        // Club/01.wav before reading its lines.
        LocalMusic.waitFor("the playlist file rewritten", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new String(Files.readAllBytes(best.toPath()), StandardCharsets.UTF_8).contains("Club/01.wav");
            }
        });
        List<String> lines = Files.readAllLines(best.toPath(), StandardCharsets.UTF_8);
        // The entry must be the absolute path of the Jazz Club track. On failure, the message
        // shows every line of the file.
        assertTrue(lines.toString(), lines.contains(new File(LocalMusic.musicFolder(), "Jazz Club/01.wav").getAbsolutePath()));
    }

    @Test
    public void playlistIsRenamed() throws Exception {
        choose("best.m3u", R.string.rename_playlist);
        RenamePlaylist rename = LocalMusic.started(mLauncher, RenamePlaylist.class);
        // The rename dialog opens with the current name minus its .m3u extension.
        assertEquals("best", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.playlist)).getText().toString());
        name(rename, "Night");
        LocalMusic.closed(rename, mLauncher);

        LocalMusic.shown(mLauncher, "Night.m3u");
        // find returns null once no row is named best.m3u, showing the old name has left the list.
        assertNull(LocalMusic.find(mLauncher, "best.m3u"));
    }
}
