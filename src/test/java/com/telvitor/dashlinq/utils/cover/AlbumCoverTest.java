package com.telvitor.dashlinq.utils.cover;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtSelector;
import com.telvitor.dashlinq.utils.cover.search.UpdateAlbumCoverArt;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import server.CoverSearchServer;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH;
import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Covers for an album that has no picture of its own, found by the cover search in the replacement services. */
@RunWith(RobolectricTestRunner.class)
public class AlbumCoverTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Rule
    public LocalMusic mLocalMusic = new LocalMusic();

    private CoverSearchServer mServer;
    private IMediaDB mDb;
    private CategoryItem mAlbum;

    @Before
    public void scanMusicAndStartTheServices() throws Exception {
        File data = mFolder.newFolder("catalogue");
        Files.write(new File(data, "albums.tsv").toPath(),
                "The Lanterns\tNight Drive\t2004\tnight.png\tHeadlights\n".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(data, "night.png"));
        mServer = new CoverSearchServer(data);
        mServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_lastfm", mServer.address())
                .putString("server_musicbrainz", mServer.address())
                .putString("server_coverartarchive", mServer.address()).commit();
        File music = mFolder.newFolder("music");
        TestTracks.wav(new File(music, "01.wav"), "Headlights", "The Lanterns", "Night Drive", "Rock", 1, 200);
        mDb = LocalMusic.scan(music, "Night Drive");
        mAlbum = LocalMusic.item(mDb, CATEGORY_TYPE_ALBUMS, "Night Drive");
        // no cover stored: the browse screens' menu offers the cover update
        assertNull(mAlbum.getCover());
    }

    @After
    public void stopServer() {
        mServer.stop();
        // Glide is a process singleton holding this test's app
        Glide.tearDown();
    }

    @Test
    public void trackWithoutPictureShowsItsAlbumCoverFromTheSearch() throws Exception {
        CategoryItem track = mAlbum.getTrack(mAlbum.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)[0]);
        final Bitmap[] loaded = new Bitmap[1];
        assertTrue(CoverHelper.loadBitmap(GlideApp.with(RuntimeEnvironment.getApplication()), track, 40,
                DownsampleStrategy.NONE, true, new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        loaded[0] = resource;
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                }));
        for (int i = 0; i < 250 && loaded[0] == null; i++) {
            Thread.sleep(20);
            LocalMusic.idle();
        }
        assertEquals(40, loaded[0].getWidth());
        assertEquals(30, loaded[0].getHeight());
    }

    @Test
    public void coverPickedFromTheSearchIsStoredOnTheAlbum() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] finished = new Boolean[1];
        new UpdateAlbumCoverArt(activity, mAlbum, new UpdateAlbumCoverArt.FinishListener() {
            @Override
            public void onFinish(boolean coverArtUpdated) {
                finished[0] = coverArtUpdated;
            }
        });
        Dialog picker = null;
        for (int i = 0; i < 250 && !(picker instanceof CoverArtSelector); i++) {
            Thread.sleep(20);
            LocalMusic.idle();
            picker = ShadowDialog.getLatestDialog();
        }
        GridView covers = picker.findViewById(R.id.coversgridview);
        LocalMusic.idle();
        // Last.fm's answer first, then MusicBrainz's
        assertEquals(2, covers.getAdapter().getCount());
        covers.getAdapter().getView(1, null, covers).performClick();

        assertEquals(Boolean.TRUE, finished[0]);
        CoverCategoryItem cover = LocalMusic.item(mDb, CATEGORY_TYPE_ALBUMS, "Night Drive").getCover();
        assertTrue(cover.isCoverFromUrl());
        assertEquals(mServer.address() + "/covers/night.png", cover.getProperty(CATEGORY_ITEM_PROPERTY_FULL_PATH));
    }
}
