package com.telvitor.dashlinq.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The duration of a podcast's or a video's file, read from its metadata or else by a player, with the device's
 * native retriever and player given back each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaUtilsTest.CountedRetriever.class)
public class MediaUtilsTest {

    /** The device's retriever, counting the times it is released. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountedRetriever extends ShadowMediaMetadataRetriever {
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    public void durationFromMetadataOrPlayerReleasesBoth() {
        CountedRetriever.released = 0;
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/episode1.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        assertEquals(1234, MediaUtils.getDuration("/sdcard/episode1.mp3"));
        assertEquals(1, CountedRetriever.released);

        // no duration in the metadata: a player is asked, and both are released
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("/sdcard/episode2.mp3")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        assertEquals(2000, MediaUtils.getDuration("/sdcard/episode2.mp3"));
        assertEquals(2, CountedRetriever.released);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** A WAV header's block align is the bytes of one frame: a mono 16-bit or a stereo 8-bit file has 2. */
    @Test
    public void headerBlockAlignFollowsTheFormat() {
        assertEquals(2, MediaUtils.headerAsByteArray(1, 22050, 16)[32]);
        assertEquals(2, MediaUtils.headerAsByteArray(2, 22050, 8)[32]);
        assertEquals(4, MediaUtils.headerAsByteArray(2, 44100, 16)[32]);
    }

    @Test
    public void headerKeepsA96kHzSampleRate() {
        assertEquals(96000, ByteBuffer.wrap(MediaUtils.headerAsByteArray(2, 96000, 16)).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }
}
