/*
 * Media helpers: a track duration lookup with a MediaPlayer fallback, choosing which track list a
 * category should use, building a 44-byte WAV header, and reading mode and playback flags from
 * MediaState.
 */
package com.telvitor.dashlinq.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;

import com.telvitor.dashlinq.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;

public class MediaUtils {

    /**
     * Returns milliseconds. It reads the duration metadata first, and if that throws or gives 0 it
     * falls back to a MediaPlayer. When both fail the result is 0, never an exception.
     */
    public static long getDuration(String url) {
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(url);
                duration = Long.parseLong(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                // The finally block releases the retriever even when setDataSource or parsing
                // throws.
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration == 0) {
            try {
                // MediaPlayer.create returns null on failure. The following getDuration call then
                // throws, and the catch below leaves duration at 0.
                MediaPlayer player = MediaPlayer.create(App.get(),
                        Uri.parse(url));
                try {
                    duration = player.getDuration();
                } finally {
                    player.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return duration;
    }

    /**
     * Tries leaf-level tracks first and only asks for ALL when the leaf query throws or finds
     * nothing. Only the second query's exception reaches the caller. The Pair's first value tells
     * which mode produced the list.
     */
    static public Pair<IMediaDB.CATEGORY_RETRIEVE_TYPE, int[]> getTrackListInfo(CategoryItem categoryItem, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF;
        int[] trackList = null;
        try {
            trackList = categoryItem.getTracks(retrieveType, priority);
        } catch (MediaDBException ignore) {
        }
        if (trackList == null || trackList.length == 0) {
            retrieveType = IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL;
            trackList = categoryItem.getTracks(retrieveType, priority);
        }

        return new Pair<>(retrieveType, trackList);
    }

    public static byte[] headerAsByteArray(int nChannels, int sampleRate, int nBitsPerSample) {
        // fixed data chunk size written into the header
        int nDataLen = -45;
        int cLen = 36 + nDataLen;
        // Integer arithmetic: 16-bit stereo at 44100 Hz gives 16 / 8 * 44100 * 2 = 176400.
        int byteRate = nBitsPerSample / 8 * sampleRate * nChannels;
        // Multi-byte fields are written lowest byte first, as the WAV format requires. The fmt
        // chunk size is 16 and format tag 1 means PCM. The channel and bit-depth fields keep only
        // their low byte.
        byte[] wavHeader = {
                //RIFF header
                'R', 'I', 'F', 'F',
                (byte) (cLen), (byte) (cLen >> 8), (byte) (cLen >> 16), (byte) (cLen >> 24),
                'W', 'A', 'V', 'E',
                // fmt chunk
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0,
                (byte) nChannels, 0,
                (byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), 0,
                (byte) (nBitsPerSample / 8 * nChannels), 0,
                (byte) nBitsPerSample, 0,
                'd', 'a', 't', 'a',
                (byte) nDataLen, (byte) (nDataLen >> 8), (byte) (nDataLen >> 16), (byte) (nDataLen >> 24)
        };
        return wavHeader;
    }

    public static boolean isRandom(IMediaControl.MediaState state) {
        if (state == null) {
            return false;
        }

        // True when the bit with value 8 is set in mPlayerModeFlags.
        return (state.mPlayerModeFlags & 8) != 0;
    }

    public static boolean isRepeat(IMediaControl.MediaState state) {
        if (state == null) {
            return false;
        }

        // True when the bit with value 0x10 is set in mPlayerModeFlags.
        return (state.mPlayerModeFlags & 0x10) != 0;
    }

    public static boolean isPlay(IMediaControl.MediaState state) {
        return state != null && state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
    }
}
