package com.telvitor.dashlinq.utils.cover.search;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtSelector;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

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
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlbumCoverArtTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void coverPickedFromTheSearchIsStoredOnTheAlbum() throws Exception {
        File data = mFolder.newFolder("catalogue");
        Files.write(new File(data, "albums.tsv").toPath(),
                "The Lanterns\tNight Drive\t2004\tnight.png\tHeadlights\n".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(data, "night.png"));
        CoverSearchServer server = new CoverSearchServer(data);
        server.start(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_lastfm", server.address())
                    .putString("server_musicbrainz", server.address())
                    .putString("server_coverartarchive", server.address()).commit();
            File music = mFolder.newFolder("music");
            TestTracks.wav(new File(music, "01.wav"), "Headlights", "The Lanterns", "Night Drive", "Rock", 1, 200);
            IMediaDB db = LocalMusic.scan(music, "Night Drive");
            CategoryItem album = LocalMusic.item(db, CATEGORY_TYPE_ALBUMS, "Night Drive");
            // no cover stored: the browse screens' menu offers the cover update
            assertNull(album.getCover());

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final Boolean[] finished = new Boolean[1];
            new UpdateAlbumCoverArt(activity, album, new UpdateAlbumCoverArt.FinishListener() {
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
            CoverCategoryItem cover = LocalMusic.item(db, CATEGORY_TYPE_ALBUMS, "Night Drive").getCover();
            assertTrue(cover.isCoverFromUrl());
            assertEquals(server.address() + "/covers/night.png", cover.getProperty(CATEGORY_ITEM_PROPERTY_FULL_PATH));
        } finally {
            server.stop();
        }
    }
}
