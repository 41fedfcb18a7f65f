package com.telvitor.plugin.generic.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.activity.RenamePlaylist;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Rule
    public LocalMusic mLocalMusic = new LocalMusic();

    private IMediaDB mDb;

    @Before
    public void scanMusic() throws Exception {
        File music = mFolder.newFolder("music");
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 200);
        TestTracks.wav(new File(music, "Rock/02.wav"), "Beta", "Band", "First", "Rock", 2, 200);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 200);
        mDb = LocalMusic.scan(music, "First", "Second");
    }

    @Test
    public void albumsAddedToANewAndThenToAnExistingPlaylist() throws Exception {
        // the browse screens' "add to playlist" for the album First
        Activity add = addToPlaylist(LocalMusic.item(mDb, CATEGORY_TYPE_ALBUMS, "First"));
        add.findViewById(R.id.button).performClick();
        Intent create = shadowOf(add).getNextStartedActivity();
        Activity createActivity = Robolectric.buildActivity(CreatePlaylistActivity.class, create).setup().get();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.playlist).getRootView();
        ((EditText) dialog.findViewById(R.id.playlist)).setText("Drive");
        dialog.findViewById(R.id.create).performClick();
        waitFor(createActivity);
        assertEquals("[Alpha, Beta]", tracks("Drive.m3u"));

        add = addToPlaylist(LocalMusic.item(mDb, CATEGORY_TYPE_ALBUMS, "Second"));
        ListView list = add.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        int drive = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            shown.add(row.getText().toString());
            drive = row.getText().toString().equals("Drive.m3u") ? i : drive;
        }
        list.performItemClick(null, drive, drive);
        waitFor(add);
        assertEquals("[Alpha, Beta, Gamma]", tracks("Drive.m3u"));
    }

    @Test
    public void playlistIsRenamed() throws Exception {
        CategoryItem playlist = mDb.getCategory(com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                CATEGORY_TYPE_PLAYLISTS).addItem(null, "Road.m3u");
        Intent intent = new Intent().putExtra(RenamePlaylist.PLAYLIST_ID, playlist.getID())
                .putExtra(RenamePlaylist.PLAYLIST_TITLE, "Road.m3u");
        RenamePlaylist rename = Robolectric.buildActivity(RenamePlaylist.class, intent).setup().get();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.playlist).getRootView();
        EditText name = dialog.findViewById(R.id.playlist);
        assertEquals("Road", name.getText().toString());
        name.setText("Night");
        dialog.findViewById(R.id.create).performClick();
        waitFor(rename);
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
        List<String> playlists = LocalMusic.titles(mDb, CATEGORY_TYPE_PLAYLISTS);
        assertTrue(playlists.toString(), playlists.contains("Night.m3u") && !playlists.contains("Road.m3u"));
    }

    private static Activity addToPlaylist(CategoryItem item) {
        Intent intent = new Intent().putExtra("category_item", item);
        return Robolectric.buildActivity(AddToPlaylistActivity.class, intent).setup().get();
    }

    private String tracks(String playlist) throws Exception {
        CategoryItem item = LocalMusic.item(mDb, CATEGORY_TYPE_PLAYLISTS, playlist);
        List<String> titles = new ArrayList<>();
        for (int id : item.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)) {
            titles.add(item.getTrack(id).getTitle());
        }
        return titles.toString();
    }

    private static void waitFor(Activity activity) throws InterruptedException {
        // the playlists are written on background threads; the screen closes when done
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            LocalMusic.idle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            LocalMusic.idle();
        }
    }
}
