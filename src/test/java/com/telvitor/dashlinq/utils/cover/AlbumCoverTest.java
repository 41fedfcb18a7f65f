/*
 * Drives the launcher with Robolectric against a local cover search server whose catalogue holds
 * one album with a solid red PNG, then follows that picture to every place a cover shows up. Setup
 * writes the catalogue, starts the server, points all three cover services' preferences at it,
 * writes one tagged WAV track and opens local music on its Folders view. One test plays the track
 * and waits for red in the browse row, the notification, the media session and the GL renderer's
 * uploads. Another picks a search result and checks the stored URL, and a third checks the two
 * background worker singletons. Each check comes down to red() reading pixel (1,1).
 */
package com.telvitor.dashlinq.utils.cover;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.BGThread1Stack;
import com.telvitor.dashlinq.bg.BGThread2Stack;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtSelector;
import com.telvitor.dashlinq.ui.dialogs.MenuDialog;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import server.CoverSearchServer;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Covers for an album that has no picture of its own, found by the cover search in the replacement services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = AlbumCoverTest.Textures.class)
public class AlbumCoverTest {

    /** The host's GPU: keeps a copy of each picture the app uploads as a texture. */
    @Implements(GLUtils.class)
    public static class Textures {
        /**
         * A CopyOnWriteArrayList because the GL thread appends while the test thread reads the
         * size and the last element; the renderer test clears it before its GL thread starts.
         */
        static final List<Bitmap> UPLOADED = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // The copy keeps the pixels as they were at upload time, whatever later happens to the
            // bitmap that was passed in.
            UPLOADED.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    /**
     * Gives each test a new directory, so catalogue files from one test never reach the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CoverSearchServer mServer;
    private Launcher mLauncher;

    @Before
    public void startTheServicesAndOpenLocalMusic() throws Exception {
        // The single catalogue line is tab-separated and matches the track written below: its
        // artist, album, a year, the cover file night.png and the track title.
        File data = mFolder.newFolder("catalogue");
        Files.write(new File(data, "albums.tsv").toPath(),
                "The Lanterns\tNight Drive\t2004\tnight.png\tHeadlights\n".getBytes(StandardCharsets.UTF_8));
        // Every pixel is 0xff0000, so the decoded bitmap is opaque red and red() finds Color.RED
        // at (1,1) whatever part of the picture is drawn.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                red.setRGB(x, y, 0xff0000);
            }
        }
        ImageIO.write(red, "png", new File(data, "night.png"));
        mServer = new CoverSearchServer(data);
        // Started on port 0, so every later use of the server goes through address() rather than a
        // fixed URL.
        mServer.start(0);
        // All three lookups reach the same local catalogue; commit() writes at once, before the
        // launcher is opened and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_lastfm", mServer.address())
                .putString("server_musicbrainz", mServer.address())
                .putString("server_coverartarchive", mServer.address()).commit();
        // The track's tags match the catalogue line's artist and album, which is what lets the
        // cover search find night.png for it.
        TestTracks.wav(new File(LocalMusic.musicFolder(), "Lanterns/01.wav"), "Headlights", "The Lanterns", "Night Drive", "Rock", 1, 20000);
        mLauncher = LocalMusic.openFromLauncher("Headlights");
        // Both UI tests begin on Folders, so their own tap on Tracks or Albums always changes the
        // view.
        LocalMusic.tap(mLauncher, "Folders");
    }

    @After
    public void stopServer() {
        // Stops the server after each test, including failed ones, so no server thread carries
        // over into the next test.
        mServer.stop();
    }

    /**
     * Null-safe and samples one pixel only, which is enough because the catalogue picture is
     * uniform and the placeholder fails this check, as the renderer test asserts.
     */
    private static boolean red(Bitmap bitmap) {
        return bitmap != null && bitmap.getPixel(1, 1) == Color.RED;
    }

    /**
     * A drawable that is not a BitmapDrawable counts as not showing the cover, so the polling
     * callers keep waiting instead of failing.
     */
    private static boolean shows(ImageView view) {
        Drawable picture = view.getDrawable();
        return picture instanceof BitmapDrawable && red(((BitmapDrawable) picture).getBitmap());
    }

    /**
     * Looks the name up from the runtime class upward, so a private field declared in a superclass
     * is still read. When no class declares it, getSuperclass() ends at null and the next
     * getDeclaredField throws NullPointerException, so the loop does not run forever.
     */
    private static Object field(Object object, String name) throws Exception {
        Class<?> type = object.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    @Test
    public void playingTrackWithoutPictureShowsItsAlbumCoverFromTheSearch() throws Exception {
        LocalMusic.tap(mLauncher, "Tracks");
        // the browse screen's row
        View row = LocalMusic.shown(mLauncher, "Headlights");
        while (!row.isClickable()) row = (View) row.getParent();
        // Takes the row's CircleImageView child, the last one if there are several. With none,
        // cover stays null and shows() fails with a NullPointerException inside the wait.
        ImageView cover = null;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof CircleImageView) cover = (ImageView) ((ViewGroup) row).getChildAt(i);
        }
        final ImageView rowCover = cover;
        // The search answers asynchronously, so the row is checked again and again through waitFor
        // instead of being asserted once.
        LocalMusic.waitFor("the cover in the row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(rowCover);
            }
        });

        // Clicking the row starts playback; after that the stream service exists and getService()
        // returns it.
        row.performClick();
        final Service service = (Service) StreamServiceConnection.getService();

        // the notification
        LocalMusic.waitFor("the cover in the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Notification id 1 is looked up; until it has been posted the check reports false
                // and the wait goes on.
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (shadowOf(manager).getNotification(1) == null) return false;
                return shows((ImageView) shadowOf(manager).getNotification(1).contentView
                        .apply(service, new FrameLayout(service)).findViewById(R.id.cover_art));
            }
        });
        // the media session (Robolectric's media controllers don't see a session's metadata: read what it holds)
        final Object session = field(field(service, "mMediaSession"), "mImpl");
        // The session's metadata field is read again on every poll, since the value held there
        // changes once the cover is set.
        LocalMusic.waitFor("the cover in the media session", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                MediaMetadataCompat metadata = (MediaMetadataCompat) field(session, "mMetadata");
                return metadata != null && red(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
            }
        });

        // the player drawer's cover view: the host's GL thread draws frames through its renderer
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(mLauncher.findViewById(R.id.cover_surface), "mCoverArtRenderer");
        // Only glGenTextures does anything; every other call returns null, so the renderer may
        // only call GL10 methods returning void through this proxy, because a primitive result
        // would get null and throw.
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, new InvocationHandler() {
            private int mTextures;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Fills one slot, at the given offset, with the next id from 1 upward: the first
                // call yields 1, the second 2, so id 0 is never handed out.
                if (method.getName().equals("glGenTextures")) {
                    ((int[]) args[1])[(Integer) args[2]] = ++mTextures;
                }
                return null;
            }
        });
        Textures.UPLOADED.clear();
        // A one-element array lets the anonymous GL thread see the flag the test thread sets in
        // the finally block.
        final boolean[] done = new boolean[1];
        // Runs the renderer as a GL thread would: created once, sized 300 by 300, then a frame
        // roughly every 16 ms until done is set or the thread is interrupted.
        Thread glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(gl, null);
                renderer.onSurfaceChanged(gl, 300, 300);
                while (!done[0]) {
                    renderer.onDrawFrame(gl);
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        glThread.start();
        try {
            LocalMusic.waitFor("the cover drawn in the player", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // More than one upload is required, and the newest must be red: the first one
                    // is the placeholder, which is checked after the wait.
                    return Textures.UPLOADED.size() > 1 && red(Textures.UPLOADED.get(Textures.UPLOADED.size() - 1));
                }
            });
        } finally {
            // In a finally block so the drawing thread stops and is joined even when the wait
            // fails.
            done[0] = true;
            glThread.join();
        }
        // first the placeholder, shown while the search ran
        assertTrue(!red(Textures.UPLOADED.get(0)));
    }

    @Test
    public void coverPickedFromTheSearchIsStoredOnTheAlbum() throws Exception {
        LocalMusic.tap(mLauncher, "Albums");
        LocalMusic.longPress(mLauncher, "Night Drive");
        MenuDialog menu = LocalMusic.started(mLauncher, MenuDialog.class);
        LocalMusic.tap(menu, menu.getString(R.string.update_cover_art));
        LocalMusic.closed(menu, mLauncher);

        // The array carries the dialog out of the Callable, so the dialog that passed the check is
        // the one used afterwards.
        final Dialog[] picker = new Dialog[1];
        LocalMusic.waitFor("the cover picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Another dialog may be the latest one at first, so polling goes on until the
                // newest dialog is the cover picker.
                picker[0] = ShadowDialog.getLatestDialog();
                return picker[0] instanceof CoverArtSelector;
            }
        });
        GridView covers = picker[0].findViewById(R.id.coversgridview);
        // Lets the pending search results reach the grid's adapter before its count is read.
        LocalMusic.idle();
        // Last.fm's answer first, then MusicBrainz's
        assertEquals(2, covers.getAdapter().getCount());
        // Builds the second result's view and clicks it, choosing that service's answer over the
        // first.
        covers.getAdapter().getView(1, null, covers).performClick();

        CoverCategoryItem cover = LocalMusic.item(StreamServiceConnection.get().getMediaDB(), CATEGORY_TYPE_ALBUMS, "Night Drive").getCover();
        assertTrue(cover.isCoverFromUrl());
        // The stored path is the server address plus /covers/ and the catalogue's file name, which
        // shows the album keeps the URL rather than a local copy.
        assertEquals(mServer.address() + "/covers/night.png", cover.getProperty(CATEGORY_ITEM_PROPERTY_FULL_PATH));
        // with a cover of its own, the menu no longer offers the search
        LocalMusic.longPress(mLauncher, "Night Drive");
        menu = LocalMusic.started(mLauncher, MenuDialog.class);
        // Waits for the menu to be shown before checking that an entry is absent, so the missing
        // search entry can't just be a menu that has not filled yet.
        LocalMusic.shown(menu, menu.getString(R.string.add_to_playlist));
        assertNull(LocalMusic.find(menu, menu.getString(R.string.update_cover_art)));
    }

    @Test
    public void cleaningTheSecondCoverWorkerKeepsTheFirst() {
        // the second worker forgets only its own thread: the first, cancelled, is still the one in use
        BGThread1Stack first = BGThread1Stack.getInstance();
        BGThread1Stack.cancelBGThread1Stack();
        BGThread2Stack.getInstance().clean();
        // After cancelBGThread1Stack() and the second worker's clean(), getInstance() still hands
        // back the very same object.
        assertSame(first, BGThread1Stack.getInstance());
        // Cleans the first worker as well, so neither worker is still set up when the test ends.
        first.clean();
    }
}
