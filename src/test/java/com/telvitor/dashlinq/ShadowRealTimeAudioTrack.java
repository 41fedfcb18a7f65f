/*
 * The head advances only when it is read: each call adds, while the track plays, the time since
 * the last call at the sample rate, and the head never passes the frames written.
 */
package com.telvitor.dashlinq;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output (registered in robolectric.properties): Robolectric's AudioTrack takes every byte at once
 * and reports it played, which a device never does. Here the playback head moves at the track's sample rate while
 * the track plays, and stops where the written data ends, as a device's output does.
 */
@Implements(AudioTrack.class)
public class ShadowRealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    /**
     * Kept fractional so that frequent reads lose no time to rounding.
     */
    private double head;
    /**
     * 0 means no reading yet, so the first call adds nothing.
     */
    private long lastNanos;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = System.nanoTime();
        if (lastNanos != 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // At 44100 Hz, 10 ms between reads adds 441 frames.
            head += (now - lastNanos) * (double) track.getSampleRate() / 1e9;
        }
        lastNanos = now;
        head = Math.min(head, super.getPlaybackHeadPosition());
        return (int) head;
    }

    @Implementation
    @Override
    protected void play() {
        // time spent paused or stopped does not count
        getPlaybackHeadPosition();
        super.play();
        lastNanos = System.nanoTime();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // Flushed data is gone, so the head starts again at 0.
        head = 0;
    }
}
