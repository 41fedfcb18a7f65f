/*
 * Each test scans a new media database from three WAV files and drives one MediaPlaybackHelper
 * against it. play looks up a category, picks an item by its position among the category's items
 * and makes one of that item's tracks current. The test then asks for the next or previous track
 * within that same category and checks the title returned and, where it changes, the helper's
 * current item. Repeat and random modes are set on the helper after play. JUnit makes a new test
 * instance, and so a new helper, for every test method, so no mode carries from one test into
 * another.
 */
package com.telvitor.aalinq.service;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.localdb.MediaDBInstanceHelper;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules next and previous follow: within the playing item, on to the neighbouring item (album, or folder in the
 * folder tree), around the item with repeat, the same track with repeat single, and no track twice in a shuffle round.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackHelperTest {

    /**
     * A new folder per test, removed afterwards, so no scan sees another test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IMediaDB db;
    private final MediaPlaybackHelper helper = new MediaPlaybackHelper();

    @Before
    public void scanMusic() throws Exception {
        File music = tmp.newFolder("music");
        // The two Rock tracks share the album "First" and the Jazz one has "Second", so the albums
        // category lists First at position 0 and Second at position 1; the folder tree holds Jazz
        // and Rock under the root.
        TestTracks.wav(new File(music, "Rock/01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 100);
        TestTracks.wav(new File(music, "Rock/02 b.wav"), "beta", "Band", "First", "Rock", 2, 100);
        TestTracks.wav(new File(music, "Jazz/c.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 100);
        MediaDBInstanceHelper instances = new MediaDBInstanceHelper();
        // The later calls address the instance by the name given here, so it has to be opened
        // first.
        db = instances.openInstance("rules", "windows-1251");
        instances.setMediaPath("rules", music.getPath());
        instances.rescan("rules");
    }

    /** Plays the track at index of the category's item at position (items in title order). */
    private Category play(IMediaDB.CATEGORY_TYPE type, int position, int index) throws MediaDBException {
        Category category = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, type);
        // getItems yields the item keys in list order; a position past its end fails with
        // ArrayIndexOutOfBoundsException.
        CategoryItem item = category.getItem(category.getItems(OPERATION_PRIORITY_REAL_TIME)[position]);
        // The selection is this single item, and index picks the track within it: play(ALBUMS, 0,
        // 1) makes beta, the second track of First, current.
        helper.setCurrentTrack(MEDIA_CONTROL_ORIGIN_GUI, db, category, new CategoryItem[]{item}, index, null);
        return category;
    }

    @Test
    public void nextAndPreviousMoveOnToTheNeighbouringAlbum() throws Exception {
        // beta is First's last track, so next has to leave the album for Second, whose only track
        // is Gamma; previous then comes back to beta.
        Category albums = play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0, 1);
        assertEquals("Gamma", helper.getNextTrack(albums).getTitle());
        assertEquals("Second", helper.getCurrentCategoryItem().getTitle());
        assertEquals("beta", helper.getPrevTrack(albums).getTitle());
        try {
            // With Second's only track playing there is nothing after it, and the helper throws
            // NOT_FOUND instead of returning a track.
            play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 1, 0);
            helper.getNextTrack(albums);
            fail("the last album has no next");
        } catch (MediaDBException e) {
            assertEquals(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND, e.getType());
        }
    }

    @Test
    public void repeatKeepsPlaybackInTheItemOrOnTheTrack() throws Exception {
        Category albums = play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0, 1);
        helper.setRepeatMode(IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION);
        // With the selection repeated, next from beta, the last track, wraps to Alpha, and
        // previous from Alpha wraps back to beta.
        assertEquals("Alpha", helper.getNextTrack(albums).getTitle());
        assertEquals("beta", helper.getPrevTrack(albums).getTitle());
        helper.setRepeatMode(IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE);
        // Repeat single hands back the track that is current, which is beta after the previous
        // step.
        assertEquals("beta", helper.getNextTrack(albums).getTitle());
    }

    @Test
    public void nextWalksTheFolderTree() throws Exception {
        // folders in title order: Jazz, music (the root), Rock
        Category folders = play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0, 0);
        // The root holds no track of its own, so next from Jazz's only track passes over it and
        // lands on Rock's first track.
        assertEquals("Alpha", helper.getNextTrack(folders).getTitle());
        assertEquals("Rock", helper.getCurrentCategoryItem().getTitle());
    }

    @Test
    public void shufflePlaysEveryTrackOfTheRoundOnce() throws Exception {
        Category albums = play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0, 0);
        helper.setRepeatMode(IMediaControl.PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION);
        helper.setRandomMode(IMediaControl.PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_SELECTION);
        // Alpha is playing, so beta is the only track of First left in the round: each of the five
        // passes must give beta, and a pick of Alpha again would fail. play and setRandomMode then
        // start the next pass as the first one began.
        for (int round = 0; round < 5; round++) {
            assertEquals("beta", helper.getNextTrack(albums).getTitle());
            play(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0, 0);
            helper.setRandomMode(IMediaControl.PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_SELECTION);
        }
    }
}
