/*
 * Robolectric tests of the YouTube plugin's stream cache against YoutubeSite. One test leaves a
 * cut-off file in the playback directory and checks that playback still returns the complete
 * served bytes. The other turns the network off and checks the error the cache reports to its
 * listener.
 */
package com.telvitor.plugin.youtube.stream;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.PluginTests;
import com.telvitor.plugin.youtube.Plugin;
import com.telvitor.plugin.youtube.PluginTest;
import com.telvitor.plugin.youtube.YoutubeSite;
import com.telvitor.plugin.youtube.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StreamCacheTest {

    @Rule
    public final YoutubeSite site = new YoutubeSite();

    @Test
    public void aPartlyCachedTrackGoesOnWhereItsFileEnds() throws Exception {
        Plugin plugin = PluginTest.startYoutube();
        TrackCategoryItem song = PluginTest.firstSong(PluginTest.search());
        byte[] audio = site.audio("morning1.m4a");
        // The cache file is named by the video id without an extension and holds only the first
        // 5000 bytes, well short of the full file at 8000 Hz.
        Files.write(new File(FileUtils.getPlaybackDirectory(), "morning1").toPath(), Arrays.copyOf(audio, 5000));

        // The played bytes must equal the whole served file, so the remainder has to be fetched
        // from exactly byte 5000 on.
        assertArrayEquals(audio, PluginTest.play(plugin, song));
    }

    @Test
    public void withoutInternetATrackNotCachedReportsANetworkError() throws Exception {
        Plugin plugin = PluginTest.startYoutube();
        TrackCategoryItem song = PluginTest.firstSong(PluginTest.search());
        Context app = RuntimeEnvironment.getApplication();
        // The order matters: the active network is cleared, the connectivity broadcast is sent,
        // and the main looper is idled so receivers run before open is called.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        PluginTests.CacheEvents listener = new PluginTests.CacheEvents();
        plugin.getStreamCache().open(song, listener);
        // The reported error is the error type, a colon and space, and then the message.
        assertEquals(IStreamCache.ERROR_TYPE.NETWORK + ": No network connection available", listener.error);
    }
}
