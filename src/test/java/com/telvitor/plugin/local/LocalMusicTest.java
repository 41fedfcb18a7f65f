/*
 * Runs end-to-end Robolectric tests of local music in the Launcher. Before each test
 * startWithMusic mounts shared storage and writes WAV tracks and an M3U playlist. Each test opens
 * Local Music through the grid and its permission request, then browses, searches, plays, rescans
 * or switches storage, checking both the service's media state and the views. waitFor is the
 * shared clock: it advances the main looper in 10 ms steps, draws sShown so animations progress,
 * and polls a condition up to 1000 times. sShown must name whichever activity is on top, so
 * nextScreen and chooseStorage move it. LocalMusic also uses sShown, waitFor and find.
 */
package com.telvitor.plugin.local;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.MediaPanel;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.generic.PlaylistHelper;
import com.telvitor.storage.MediaStorageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
import static com.telvitor.media.IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local music as a user meets it: a folder of tracks on the device's storage, the Launcher's grid, the storage
 * permission asked on the first visit, then browsing, searching and playing through StreamService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LocalMusicTest {

    /**
     * Built fresh before each test; screen() and the private tap search only this activity's view
     * tree.
     */
    private Launcher launcher;
    /** The screen shown: the host draws it on each frame, which runs the views' animations (drawers, panels). */
    static android.app.Activity sShown;
    /**
     * A single 1024 by 600 bitmap, matching the w1024dp-h600dp mdpi configuration, serves as the
     * draw target on every step; its pixels are never read.
     */
    private static final android.graphics.Bitmap FRAME = android.graphics.Bitmap.createBitmap(1024, 600, android.graphics.Bitmap.Config.ARGB_8888);

    /** Runs the main looper in step with the clock (the player works on its own threads) until done holds. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The loop allows at most 1000 rounds of 10 ms looper time, about 10 s in all, before
        // failing with an AssertionError that names what was awaited.
        for (int i = 0; i < 1000; i++) {
            // idleFor moves the looper clock forward and runs the tasks that fall due in that
            // span, so delayed posts advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Drawing the shown screen each round steps the animations that only advance on draw.
            if (sShown != null) sShown.getWindow().getDecorView().draw(new android.graphics.Canvas(FRAME));
            if (done.call()) return;
            // Real time passes as well, for work the paused looper does not drive.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * A depth-first search for the first TextView whose whole text equals the given text and that
     * is shown (it and all its ancestors are visible and attached); a partial match does not
     * count.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * This is always the Launcher's tree, even when sShown is another screen.
     */
    private View screen() {
        return launcher.getWindow().getDecorView();
    }

    /** Waits for the text to show, then taps the row or button holding it. */
    private void tap(final String text) throws Exception {
        // Unlike LocalMusic.tap, this has no AdapterView case: it climbs to a clickable ancestor
        // and performs a plain click.
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(), text) != null;
            }
        });
        View view = find(screen(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private void waitForText(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(screen(), text) != null;
            }
        });
    }

    /**
     * Fetches the service's current media state for the GUI origin afresh on each call.
     */
    static IMediaControl.MediaState state() throws Exception {
        return StreamServiceConnection.getService().getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
    }

    /** Waits until the service plays (or holds) the given track in the given state. */
    static void waitForTrack(final String title, final IMediaControl.MEDIA_PLAYBACK_STATE playback) throws Exception {
        // The track, its title and the playback state must all match in the same poll; for
        // example, Alpha paused after the first start.
        waitFor(title + " " + playback, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                IMediaControl.MediaState state = state();
                return state.mTrack != null && title.equals(state.mTrack.getTitle()) && state.mPlaybackState == playback;
            }
        });
    }

    /** The device's music folder with three tagged tracks in two albums and an M3U playlist, then the Launcher. */
    @Before
    public void startWithMusic() throws Exception {
        // Mounting first makes getExternalStorageDirectory the shared storage root that the plugin
        // scans.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The tests look for these titles, artists and albums: album First holds Alpha and beta
        // and album Second holds Gamma, by the artists Band and Trio. Each track lasts 20000 ms,
        // which shows as 0:20.
        TestTracks.wav(new File(music, "Rock/01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Rock/02 b.wav"), "beta", "Band", "First", "Rock", 2, 20000);
        TestTracks.wav(new File(music, "Jazz/c.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 20000);
        // The entries are relative to the playlist's own folder, one per line, so best.m3u
        // resolves to beta in Rock and Gamma in Jazz.
        try (FileWriter playlist = new FileWriter(new File(music, "Rock/best.m3u"))) {
            playlist.write("02 b.wav\n../Jazz/c.wav\n");
        }
        // The Launcher is built after the files exist and becomes sShown, so waitFor draws it.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        sShown = launcher;
    }

    /** Taps Local Music on the grid and grants the storage permission it asks for; the scan then fills the DB. */
    private void openLocalMusic() throws Exception {
        tap("Local Music");
        // The request follows the tap asynchronously, so it is polled.
        waitFor("the storage permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(launcher).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // An all-zero results array reports every permission as granted, matching the grant made
        // just before.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Rock, a folder row, appears only once the scan has filled the DB.
        waitForText("Rock");
    }

    /** The browse list's header shown (the category's title and count, the plugin's icon), or null. */
    private static View header(View view) {
        // The header is found by its id, not by text, as the first shown categoryInfoLayout in
        // depth-first order.
        if (view.getId() == R.id.categoryInfoLayout && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = header(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the category menu from the current category's title and picks another category; the header then shows
     * its name in full and its count (none for Search).
     */
    private void showCategory(String current, final String category, final String count) throws Exception {
        // Tapping the current category's title opens the category menu; the second tap picks the
        // new category from it.
        tap(current);
        tap(category);
        waitFor(category + " " + count + " in the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View header = header(screen());
                TextView title = header == null ? null : (TextView) find(header, category);
                // The title must be laid out at least as wide as its measured text, so a truncated
                // or still-animating title keeps the wait going; a null count skips the count
                // check.
                return title != null && title.getWidth() >= title.getPaint().measureText(category)
                        && (count == null || find(header, count) != null);
            }
        });
    }

    @Test
    public void scannedMusicIsBrowsedAndPlayedFromTheGrid() throws Exception {
        // a playlist kept in the plugin's own playlist folder is synced in by the scan
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The plugin's playlist folder comes from PlaylistHelper, and the test writes absolute
        // paths into it: Gamma, then Alpha.
        File playlists = PlaylistHelper.getPlaylistDirectory(launcher, "local music", "local", null);
        try (FileWriter playlist = new FileWriter(new File(playlists, "Road Trip.m3u"))) {
            playlist.write(new File(music, "Jazz/c.wav").getPath() + "\n" + new File(music, "Rock/01 a.wav").getPath() + "\n");
        }
        openLocalMusic();
        assertNotNull(find(screen(), "Jazz"));
        // the first start queues every song (playlist 0, On The Go) and holds the first one
        waitForTrack("Alpha", MEDIA_PLAYBACK_PAUSE);
        // Item id 0 is the queue of all songs that the first start plays from.
        assertEquals(0, state().mCategoryItem.getID());

        // The count (3) covers Road Trip.m3u and best.m3u along with playlist 0.
        showCategory("Folders", "Playlists", "(3)");
        tap("Road Trip.m3u");
        waitForText("Gamma");
        assertNotNull(find(screen(), "Alpha"));
        // Back returns from the playlist's tracks to the playlist list, where best.m3u is then
        // tapped.
        launcher.onBackPressed();
        tap("best.m3u");
        waitForText("Gamma");
        // beta and Gamma are best.m3u's relative entries, resolved against the Rock folder.
        assertNotNull(find(screen(), "beta"));

        showCategory("Playlists", "Albums", "(2)");
        tap("First");
        tap("Alpha");
        waitForTrack("Alpha", MEDIA_PLAYBACK_PLAY);
        // Playing from an album makes that album the current category item.
        assertEquals("First", state().mCategoryItem.getTitle());
        // the player drawer shows it
        assertEquals("Alpha", ((TextView) launcher.findViewById(R.id.additional_title)).getText().toString());
        // The track's 20000 ms shows as 0:20.
        assertEquals("0:20", ((TextView) launcher.findViewById(R.id.additional_time)).getText().toString());

        // Next within album First moves from Alpha to beta.
        launcher.findViewById(R.id.next_button).performClick();
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);
    }

    @Test
    public void searchFindsSongsAlbumsAndArtists() throws Exception {
        openLocalMusic();
        // Search shows no count, so null skips the count check.
        showCategory("Folders", "Search", null);
        waitFor("the search screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = launcher.findViewById(R.id.searchView);
                return view != null && view.isShown();
            }
        });
        final SearchView search = launcher.findViewById(R.id.searchView);

        // songs are listed as found; albums and artists under their category
        search.setQuery("amm", true);
        waitForText("Gamma");
        // Only beta has an e among the song titles and only Second among the albums, giving "1
        // album" and "1 song"; Band and Trio have none.
        search.setQuery("e", true);
        waitForText("1 album");
        waitForText("1 song");
        // "tri" matches the artist Trio, which appears after switching to the Artists tab.
        search.setQuery("tri", true);
        tap("Artists");
        waitForText("Trio");
    }

    @Test
    public void playerControlsMovePlayback() throws Exception {
        openLocalMusic();
        // The Tracks list holds Alpha, beta and Gamma in that order.
        showCategory("Folders", "Tracks", "(3)");
        tap("beta");
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);

        launcher.findViewById(R.id.play_button_additional).performClick();
        waitForTrack("beta", MEDIA_PLAYBACK_PAUSE);
        launcher.findViewById(R.id.play_button_additional).performClick();
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);

        // a tap at three quarters of the progress bar seeks there
        SeekBar bar = launcher.findViewById(R.id.playerControlViewProgressBar);
        // x lies three quarters of the way across the track inside the padding; for example, width
        // 400 with 20 padding on each side gives 20 + 360 * 0.75 = 290.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same place and time make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        waitFor("the seek", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Three quarters of 20000 ms is 15000; the wait accepts any position from 14000 ms
                // on.
                return state().mTrackPlaybackPosition >= 14000;
            }
        });

        // Previous from beta goes to Alpha, the track before it in Tracks.
        launcher.findViewById(R.id.prev_button).performClick();
        waitForTrack("Alpha", MEDIA_PLAYBACK_PLAY);

        // with repeat on, previous from the first track wraps to the last
        launcher.findViewById(R.id.repeatIcon).performClick();
        // The flag is read from the service's state right after the click, without a wait.
        assertTrue((state().mPlayerModeFlags & IMediaControl.PLAYER_MODE_FLAG_REPEAT_ALL) != 0);
        launcher.findViewById(R.id.prev_button).performClick();
        // Gamma is the last track in Tracks, so with repeat all on, previous from Alpha goes
        // there.
        waitForTrack("Gamma", MEDIA_PLAYBACK_PLAY);

        // shuffle: next picks another track of the list
        launcher.findViewById(R.id.randomIcon).performClick();
        assertTrue((state().mPlayerModeFlags & IMediaControl.PLAYER_MODE_FLAG_RANDOM_ALL) != 0);
        launcher.findViewById(R.id.next_button).performClick();
        waitFor("another track", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Under shuffle, the only requirement is that a different track is playing.
                return !"Gamma".equals(state().mTrack.getTitle()) && state().mPlaybackState == MEDIA_PLAYBACK_PLAY;
            }
        });
    }

    /**
     * Only a key-down event is built; the action and the extra are those a media button broadcast
     * carries.
     */
    private static Intent button(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void mediaButtonsAndTheNotificationMovePlayback() throws Exception {
        openLocalMusic();
        showCategory("Folders", "Tracks", "(3)");
        tap("Alpha");
        waitForTrack("Alpha", MEDIA_PLAYBACK_PLAY);
        // The bound service is cast to Service to reach onStartCommand and its shadow.
        final Service service = (Service) StreamServiceConnection.getService();

        // the system hands media buttons to the callback of the app's media session
        Field field = service.getClass().getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) field.get(service);
        // Next from Alpha gives beta; each play/pause then toggles beta between pause and play.
        session.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_NEXT));
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);
        session.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        waitForTrack("beta", MEDIA_PLAYBACK_PAUSE);
        session.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);

        // a tap on the notification's next button; the system starts the service with its intent
        waitFor("the playing notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).getLastForegroundNotification() != null;
            }
        });
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a throwaway parent so its buttons can
        // be clicked.
        View controls = notification.contentView.apply(service, new FrameLayout(service));
        assertEquals("beta", ((TextView) controls.findViewById(com.telvitor.utils.R.id.title)).getText().toString());
        // The click starts the service with the button's intent; the test takes that intent from
        // the application and delivers it itself through onStartCommand, with no flags and start
        // id 1.
        controls.findViewById(R.id.control_next).performClick();
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(command, 0, 1);
        // Next from beta in Tracks gives Gamma.
        waitForTrack("Gamma", MEDIA_PLAYBACK_PLAY);
    }

    /** Opens the drawer from the status bar's menu button and taps one of its items. */
    private void tapInDrawer(String item) throws Exception {
        ((StatusBar) launcher.findViewById(R.id.status_bar)).getMenuButton().performClick();
        // The drawer slides open over several frames, so it is polled rather than checked at once.
        waitFor("the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((DrawerLayout) launcher.findViewById(R.id.leftDrawerLayout)).isDrawerOpen(Gravity.START);
            }
        });
        tap(item);
    }

    /** The screen the Launcher starts next, as the host would show it. */
    private Activity nextScreen() throws Exception {
        // Like LocalMusic.started, but it takes the next started intent that has a component,
        // whatever its class.
        final Intent[] next = new Intent[1];
        waitFor("a new screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null) next[0] = intent;
                return next[0] != null;
            }
        });
        // The component's class name is loaded and checked to be an Activity, so any started
        // screen can be built.
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // The new screen becomes sShown, so the waits draw it instead of the Launcher.
        sShown = Robolectric.buildActivity(type, next[0]).setup().get();
        return sShown;
    }

    /**
     * Takes the track count of item 0 in the songs category, which is 3 after the first scan.
     */
    private static int songs() throws Exception {
        IMediaDB db = StreamServiceConnection.getService().getMediaDB();
        return db.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                .getItem(0).getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
    }

    @Test
    public void settingsRescanFindsNewMusic() throws Exception {
        openLocalMusic();
        assertEquals(3, songs());
        // A fourth track is written after the scan, so only a rescan can count it.
        TestTracks.wav(new File(Environment.getExternalStorageDirectory(), "Music/Jazz/d.wav"), "Delta", "Trio", "Second", "Jazz", 2, 1000);

        tapInDrawer("Settings");
        final Activity settings = nextScreen();
        assertTrue(settings instanceof PluginPreferencesActivity);
        // The search runs in the settings screen's own tree, since screen() covers only the
        // Launcher.
        View rescan = find(settings.getWindow().getDecorView(), "Rescan media");
        while (!rescan.isClickable()) rescan = (View) rescan.getParent();
        rescan.performClick();
        waitFor("the rescan", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The wait polls the DB count, not the screen.
                return songs() == 4;
            }
        });
    }

    @Test
    public void mediaPanelShowsThePlayingTrack() throws Exception {
        openLocalMusic();
        showCategory("Folders", "Tracks", "(3)");
        tap("beta");
        waitForTrack("beta", MEDIA_PLAYBACK_PLAY);
        MediaPanel.startPanelIgnoreAnimation(launcher, false);
        // The panel is started through the Launcher, so nextScreen picks up its intent and builds
        // it.
        final Activity panel = nextScreen();
        assertTrue(panel instanceof MediaPanel);
        waitFor("the track and its time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View screen = panel.getWindow().getDecorView();
                // "2 of 3" is beta's place in Tracks and 0:20 is its length; 0:02 must be the
                // elapsed time shown at the moment the poll succeeds.
                return find(screen, "beta") != null && find(screen, "2 of 3") != null && find(screen, "0:20") != null
                        && find(screen, "0:02") != null;
            }
        });
    }

    /** A storage volume as the system describes it in a media broadcast (the receiver reads its uuid and label). */
    private static final class Volume implements Parcelable {
        /**
         * Only the string form carries the volume's details, and writeToParcel writes nothing;
         * Stick is the label the chooser lists.
         */
        @Override
        public String toString() {
            return "StorageVolume mUuid=1A2B-3C4D mUserLabel=Stick mState=mounted";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }
    }

    @Test
    public void aMountedDriveIsChosenFromTheStorageChooser() throws Exception {
        openLocalMusic();
        // The drive is a folder in the app's cache directory holding one track, Epsilon.
        File drive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "usbdisk");
        TestTracks.wav(new File(drive, "Road/e.wav"), "Epsilon", "Duo", "Third", "Pop", 1, 20000);
        // the system tells the app's receiver that a USB drive is mounted
        new MediaStorageReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(drive)).putExtra("storage_volume", new Volume()));

        // Choosing the drive switches the plugin's browsing to it, so Epsilon can be tapped.
        chooseStorage("Stick");
        tap("Epsilon");
        waitForTrack("Epsilon", MEDIA_PLAYBACK_PLAY);
        // The full path shows that the track came from the drive folder.
        assertEquals(new File(drive, "Road/e.wav").getPath(), state().mTrack.getFullPath());

        // back to the device's own music
        chooseStorage("Internal storage");
        // After switching back, Alpha comes from the device's Music folder again.
        tap("Alpha");
        waitForTrack("Alpha", MEDIA_PLAYBACK_PLAY);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/Rock/01 a.wav").getPath(), state().mTrack.getFullPath());
    }

    /** The drawer's Storage item, then a tap on the storage's tile in the chooser it opens (the drive listed). */
    private void chooseStorage(String storage) throws Exception {
        tapInDrawer("Storage");
        final Activity chooser = nextScreen();
        assertTrue(chooser instanceof ChooseStorageDialog);
        waitFor("the drive", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(chooser.getWindow().getDecorView(), "Stick") != null;
            }
        });
        // Both the drive and the internal storage are listed.
        assertNotNull(find(chooser.getWindow().getDecorView(), "Internal storage"));
        View row = find(chooser.getWindow().getDecorView(), storage);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // A tap on a tile closes the chooser at once, with no wait.
        assertTrue(chooser.isFinishing());
        // The chooser is finishing, so drawing goes back to the Launcher.
        sShown = launcher;
    }
}
