package com.telvitor.connect;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.telvitor.aalinq.AdbAutoRunActivity;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.PluginTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import board.CarBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car board on the link's ADB path: the host starts the autorun screen, the app listens on 127.0.0.1:4567 and the
 * board (stubs/board/CarBoard) links, shakes hands, reads the phone's music, plays it with its keys and pulls its
 * cover and audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AALinQConnectTest {

    private Application app;
    private IStreamService service;
    private CarBoard board;

    /** The phone: two tracks in its music folder, Local Music picked from the home screen and scanned. */
    @Before
    public void startWithMusic() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        TestTracks.wav(new File(music, "01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "02 b.wav"), "Beta", "Band", "First", "Rock", 2, 20000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone had its music and the storage permission before the app started: its stream service starts now
        StreamServiceConnection.get().onServiceDisconnected(null);
        StreamServiceConnection.get().connectStreamPlayerService();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.onAppSelect(PluginsUtils.getPluginStartIntent(PluginID.LOCAL.mPackage), PluginID.LOCAL.mPackage);
        service = StreamServiceConnection.getService();
        PluginTests.settleUntil(() -> service.getMediaDB() != null && service.getMediaDB()
                .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS).getItem(0)
                .getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == 2);
    }

    @After
    public void unplug() throws Exception {
        if (board != null) {
            board.close();
            // the phone sees the link go before this test's app does
            PluginTests.settleUntil(() -> !service.isHWConnection());
        }
    }

    /** The board's cable goes in: the host starts the link's autorun screen, whose command opens the ADB port. */
    private CarBoard plugIn(int protocol) throws Exception {
        Robolectric.buildActivity(AdbAutoRunActivity.class).create();
        // the system hands the start command on to the running stream service
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), command.getComponent().getClassName());
        ((StreamService) service).onStartCommand(command, 0, 1);
        board = new CarBoard(protocol, 0);
        board.connect("127.0.0.1", 4567, 10000);
        return board;
    }

    @Test
    public void handshakeLinksTheBoardUntilItIsUnplugged() throws Exception {
        plugIn(3);
        assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), board.deviceName());
        PluginTests.settleUntil(() -> service.isHWConnection());
        // past the phone's read timeout (1 s) the link stands on the board's keep-alive polls
        Thread.sleep(1500);
        assertTrue(board.isOpen());
        board.select(0, 0);
        assertEquals("Alpha", board.id3(0)[0]);
        assertFalse("linking registers no purchase here", App.get().isPremium());

        board.close();
        PluginTests.settleUntil(() -> !service.isHWConnection());
        assertFalse(service.isHWConnection());
        Intent closing = shadowOf(app).getNextStartedActivity();
        assertEquals("a lost board closes the app", SplashActivity.class.getName(), closing.getComponent().getClassName());
        assertTrue(closing.getBooleanExtra(SplashActivity.FINISH_APP, false));
    }

    @Test
    public void aBoardOfAnUnknownProtocolGetsNoMedia() throws Exception {
        plugIn(5);
        assertNull(board.id3(0));
    }

    @Test
    public void theBoardReadsPlaysAndPullsThePhonesMusic() throws Exception {
        plugIn(3);
        board.select(0, 0);
        assertEquals(2, board.trackCount());
        assertEquals(Arrays.asList("Beta", "Band", "First", "Rock"), Arrays.asList(board.id3(1)));
        assertEquals(Arrays.asList("audio/wav", "44100", "2", "1411200", "20000"), Arrays.asList(board.trackInfo(0)));

        board.play(0);
        PluginTests.settleUntil(() -> board.id3(-1) != null && "Alpha".equals(board.id3(-1)[0]));
        assertEquals("Alpha", board.id3(-1)[0]);
        // the HW audio: the playing track's samples come over the link
        final byte[][] audio = new byte[1][];
        PluginTests.settleUntil(() -> (audio[0] = board.audio(0, 4096)).length > 0);
        // the track's tone (a 440 Hz sine of amplitude 8000, mono) as 16-bit stereo PCM at 44.1 kHz, after a WAV
        // header of that format when the stream was still raw PCM as the track began
        int header = 0;
        if ("RIFF".equals(new String(audio[0], 0, 4, "US-ASCII"))) {
            assertEquals(44100, ByteBuffer.wrap(audio[0], 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            header = 44;
        }
        ByteBuffer pcm = ByteBuffer.wrap(audio[0], header, audio[0].length - header).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (pcm.remaining() >= 4) {
            short left = pcm.getShort();
            assertEquals(left, pcm.getShort());
            peak = Math.max(peak, Math.abs(left));
        }
        assertTrue("peak " + peak, peak > 7000 && peak <= 8100);

        board.key(CarBoard.KEY_NEXT);
        PluginTests.settleUntil(() -> "Beta".equals(board.id3(-1)[0]) && !board.trackChanges().isEmpty());
        assertEquals("Beta", board.id3(-1)[0]);
        List<int[]> changes = board.trackChanges();
        assertEquals("the phone tells the board the track changed", 1, changes.get(changes.size() - 1)[2]);
        final byte[][] cover = new byte[1][];
        PluginTests.settleUntil(() -> (cover[0] = board.cover(CarBoard.COVER_55)) != null);
        assertEquals(55 * 55 * 2, cover[0].length);
    }

    /** A message longer than the 4204-byte staging buffer is logged and not sent; the caller gets no exception. */
    @Test
    public void aMessageOverTheSendBufferIsDroppedNotThrown() {
        new ConnectionManager((java.net.Socket) null, null).send(new byte[5000]);
    }

}
