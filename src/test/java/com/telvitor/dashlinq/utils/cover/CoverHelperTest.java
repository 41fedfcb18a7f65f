package com.telvitor.dashlinq.utils.cover;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.MediaDBInstanceHelper;
import com.telvitor.db.localdb.TestTracks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import server.CoverSearchServer;

import static com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;
import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverHelperTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void trackWithoutPictureGetsItsAlbumCoverFromTheSearch() throws Exception {
        File data = mFolder.newFolder("covers");
        Files.write(new File(data, "albums.tsv").toPath(),
                "The Lanterns\tNight Drive\t2004\tnight.png\tHeadlights\n".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(data, "night.png"));
        CoverSearchServer server = new CoverSearchServer(data);
        server.start(0);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_lastfm", server.address()).commit();
            File music = mFolder.newFolder("music");
            TestTracks.wav(new File(music, "01.wav"), "Headlights", "The Lanterns", "Night Drive", "Rock", 1, 200);
            MediaDBInstanceHelper helper = new MediaDBInstanceHelper();
            IMediaDB db = helper.openInstance("covers", "windows-1251");
            helper.setMediaPath("covers", music.getPath());
            helper.rescan("covers");
            CategoryItem songs = db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0);
            CategoryItem track = songs.getTrack(songs.getTracks(CATEGORY_RETRIEVE_TYPE_LEAF, OPERATION_PRIORITY_REAL_TIME)[0]);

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
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(40, loaded[0].getWidth());
            assertEquals(30, loaded[0].getHeight());
        } finally {
            server.stop();
        }
    }
}
