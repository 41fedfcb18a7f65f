/*
 * Extends ExoPlayer's DefaultRenderersFactory so that every audio renderer it builds writes to the
 * one AudioSink passed to the constructor.
 */
package com.telvitor.aalinq.service;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioSink;

/**
 * Renderers factory whose audio renderers write to the given sink.
 */
class DefaultRenderersFactory extends com.google.android.exoplayer2.DefaultRenderersFactory {

    private final AudioSink mAudioSink;

    DefaultRenderersFactory(Context context, AudioSink audioSink) {
        super(context);
        mAudioSink = audioSink;
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // The float-output, playback-params and offload flags are ignored; the same sink is
        // returned on every call.
        return mAudioSink;
    }
}
