package com.telvitor.db.localdb;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.MediaDB.CacheManager;
import com.telvitor.media.MediaDB.ICache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_EQUAL;
import static com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR.PROPERTY_COMPARE_OPERATOR_LIKE;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private final MediaDBInstanceHelper helper = new MediaDBInstanceHelper();

    @Before
    public void writeMusic() throws IOException {
        music = tmp.newFolder("music");
        TestTracks.wav(new File(music, "Rock/01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 1000);
        TestTracks.wav(new File(music, "Rock/02 b.wav"), "beta", "Band", "First", "Rock", 2, 500);
        TestTracks.wav(new File(music, "Jazz/c.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 500);
        try (FileWriter picture = new FileWriter(new File(music, "Rock/Cover.jpg"))) {
            picture.write("a picture");
        }
        try (FileWriter playlist = new FileWriter(new File(music, "Rock/best.m3u"))) {
            playlist.write("02 b.wav\n../Jazz/c.wav\n");
        }
    }

    private IMediaDB scan() throws Exception {
        IMediaDB db = helper.openInstance("test", "windows-1251");
        helper.setMediaPath("test", music.getPath());
        helper.rescan("test");
        return db;
    }

    private static List<String> titles(Category category) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : category.getItems(OPERATION_PRIORITY_REAL_TIME)) titles.add(category.getItem(id).getTitle());
        return titles;
    }

    private static List<String> trackTitles(CategoryItem item, int[] ids) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(item.getTrack(id).getTitle());
        return titles;
    }

    @Test
    public void scanGroupsTheTagsAndReadsThePlaylist() throws Exception {
        IMediaDB db = scan();
        CategoryItem songs = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS).getItem(0);
        int[] tracks = songs.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
        assertEquals("[Alpha, beta, Gamma]", trackTitles(songs, tracks).toString());
        TrackCategoryItem alpha = songs.getTrack(tracks[0]);
        assertEquals("Band", alpha.getArtistName());
        assertEquals(new File(music, "Rock/01 a.wav").getPath(), alpha.getFullPath());
        assertEquals(1000, alpha.getDuration());
        // the folder's cover picture is the track's and its album's cover
        String cover = new File(music, "Rock/Cover.jpg").getPath();
        assertEquals(cover, alpha.getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
        assertEquals("a picture", new String(alpha.getCover().getData(), "UTF-8"));

        Category albums = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_ALBUMS);
        assertEquals("[First, Second]", titles(albums).toString());
        CategoryItem first = albums.getItem(albums.getItems(OPERATION_PRIORITY_REAL_TIME)[0]);
        assertEquals(2, first.getCategoryItemsCount(CATEGORY_TYPE_TRACKS));
        assertEquals(cover, first.getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
        Category artists = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_ARTISTS);
        CategoryItem band = artists.getItem(artists.getItems(OPERATION_PRIORITY_REAL_TIME)[0]);
        assertEquals("Band", band.getTitle());
        assertEquals(1, band.getCategoryItemsCount(CATEGORY_TYPE_ALBUMS));

        int[] found = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS).search("AMM", PROPERTY_COMPARE_OPERATOR_LIKE, OPERATION_PRIORITY_REAL_TIME);
        assertEquals("[Gamma]", trackTitles(songs, found).toString());

        Category playlists = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS);
        assertEquals("[On The Go, best.m3u]", titles(playlists).toString());
        CategoryItem best = playlists.getItem(playlists.getItems(OPERATION_PRIORITY_REAL_TIME)[1]);
        assertEquals("[beta, Gamma]", trackTitles(best, best.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)).toString());

        Category folders = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_FOLDERS);
        assertEquals("[Jazz, music, Rock]", titles(folders).toString());
        CategoryItem root = folders.getItem(folders.getItems(OPERATION_PRIORITY_REAL_TIME)[1]);
        assertEquals(-1, root.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_PARENT_ID));
        assertEquals(0, root.getCategoryItemsCount(CATEGORY_TYPE_TRACKS));
        assertEquals(3, root.getCategoryItemsCount(CATEGORY_TYPE_TRACKS, CATEGORY_RETRIEVE_TYPE_ALL));
        assertEquals(2, root.getCategoryItems(CATEGORY_TYPE_FOLDERS, OPERATION_PRIORITY_REAL_TIME).length);
    }

    @Test
    public void dataOutlivesCloseAndRescanDropsRemovedFiles() throws Exception {
        IMediaDB db = scan();
        CategoryItem songs = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS).getItem(0);
        int alpha = songs.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)[0];
        songs.getTrack(alpha).setFavorite(true);
        helper.closeInstance("test");

        db = scan();
        assertTrue(new File(music, "Jazz/c.wav").delete());
        helper.rescan("test");
        songs = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_SONGS).getItem(0);
        int[] tracks = songs.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME);
        assertEquals("[Alpha, beta]", trackTitles(songs, tracks).toString());
        assertTrue(songs.getTrack(alpha).isFavorite());
        assertEquals("[Band]", titles(db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_ARTISTS)).toString());
        Category playlists = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS);
        CategoryItem best = playlists.getItem(playlists.getItems(OPERATION_PRIORITY_REAL_TIME)[1]);
        assertEquals("[beta]", trackTitles(best, best.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)).toString());
    }

    @Test
    public void playlistZeroIsOnTheGoAndAddedPlaylistsAreNumberedAfterIt() throws Exception {
        Category playlists = helper.openInstance("lists", null).getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_PLAYLISTS);
        assertArrayEquals(new int[]{0}, playlists.getItems(OPERATION_PRIORITY_REAL_TIME));
        // a new DB's one playlist plus three make the four fixed lists TuneIn reads by id; playlist 0 leads the list
        for (String title : new String[]{"z", "y", "x"}) playlists.addItem("", title);
        assertArrayEquals(new int[]{0, 3, 2, 1}, playlists.getItems(OPERATION_PRIORITY_REAL_TIME));
    }

    @Test
    public void anAddedTrackIsFoundInItsFolderByItsKeyAndReadsBackWhatWasGiven() throws Exception {
        IMediaDB db = helper.openInstance("plugin", null);
        String bucket = new File(tmp.getRoot(), "cache/7f").getPath();
        db.addTrack(bucket, "song-1", "Alpha", "Band", "First", "Rock", 1999, 3, 1000, 4096);
        // the same folder and key again is the same track, updated (a plugin's next sync)
        int id = db.addTrack(bucket, "song-1", "Alpha (live)", "Band", "First", "Rock", 1999, 3, 1000, 4096).getID();
        Category folders = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_FOLDERS);
        CategoryItem folder = folders.getItem(folders.search("7f", PROPERTY_COMPARE_OPERATOR_EQUAL, OPERATION_PRIORITY_REAL_TIME)[0]);
        assertArrayEquals(new int[]{id}, folder.search(CATEGORY_ITEM_TYPE_TRACK, "song-1", PROPERTY_COMPARE_OPERATOR_EQUAL, OPERATION_PRIORITY_REAL_TIME));
        TrackCategoryItem track = folder.getTrack(id);
        assertEquals("song-1 in " + bucket + ": Alpha (live), Band, First, Rock, 1999, 3, 1000, 4096",
                track.getFileName() + " in " + track.getURL() + ": " + track.getTitle() + ", " + track.getArtistName() + ", " + track.getAlbumName()
                        + ", " + track.getGenreName() + ", " + track.getYear() + ", " + track.getTrackNum() + ", " + track.getDuration() + ", " + track.getSize());
        assertEquals("[First]", titles(db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, CATEGORY_TYPE_ALBUMS)).toString());
    }

    @Test
    public void cacheItemsAreFoundByKeyAndParent() throws Exception {
        ICache cache = CacheManager.getInstance().open("test-cache");
        int b = cache.addInfo("b", 2, 7, 1);
        cache.addInfo("c", 2, 8, 1);
        cache.addInfo("a", 2, 7, 1);
        cache.addItem("b", "payload");
        assertEquals(b, cache.getInfo("b").getID());
        assertEquals(7, cache.getInfo(b).parent);
        assertEquals("payload", cache.getItem(b, String.class));
        cache.remove(b);
        assertEquals(2, cache.getItems().length);
    }
}
