/*
 * Works as an ExoPlayer audio processor in stages. setChannelMap stores a pending map, and
 * onConfigure checks that map against the input format to choose the output format. onFlush copies
 * the map into the one queueInput uses. queueInput then copies one 16-bit sample per output
 * channel from each input frame. onReset clears both maps.
 */
package com.telvitor.aalinq.service;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Rearranges the channels of 16-bit PCM audio by a channel map: output channel i takes input
 * channel map[i] (for example {0, 0} turns mono into stereo). It is inactive while no map is set
 * or the map leaves the channels as they are. A new map takes effect at the next flush.
 */
final class ChannelMappingAudioProcessor extends BaseAudioProcessor {

    /**
     * The map from setChannelMap; onConfigure reads it to check and size the output format.
     */
    private int[] pendingOutputChannels;
    /**
     * The map queueInput uses: copied from pendingOutputChannels in onFlush and cleared in
     * onReset.
     */
    private int[] outputChannels;

    public void setChannelMap(int[] outputChannels) {
        pendingOutputChannels = outputChannels;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        int[] outputChannels = pendingOutputChannels;
        if (outputChannels == null) {
            // NOT_SET marks the processor inactive, so the base class lets input bypass it.
            return AudioFormat.NOT_SET;
        }
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }

        // Example: stereo input with map {1, 0} has matching counts, but index 1 sits at position
        // 0, so the processor is active and swaps left and right. {0, 1} on stereo stays inactive.
        boolean active = inputAudioFormat.channelCount != outputChannels.length;
        for (int i = 0; i < outputChannels.length; i++) {
            int channelIndex = outputChannels[i];
            // Each mapped index must name an existing input channel, otherwise the input format is
            // refused.
            if (channelIndex >= inputAudioFormat.channelCount) {
                throw new UnhandledAudioFormatException(inputAudioFormat);
            }
            active |= (channelIndex != i);
        }
        return active
                ? new AudioFormat(inputAudioFormat.sampleRate, outputChannels.length, C.ENCODING_PCM_16BIT)
                : AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        // Example: stereo 16-bit input has 4 bytes per frame, so 400 bytes are 100 frames; a
        // one-entry map then needs 200 output bytes.
        int frameCount = (limit - position) / inputAudioFormat.bytesPerFrame;
        int outputSize = frameCount * outputAudioFormat.bytesPerFrame;
        ByteBuffer buffer = replaceOutputBuffer(outputSize);
        while (position < limit) {
            for (int channelIndex : outputChannels) {
                // An absolute read at position + 2 * channelIndex takes that channel's 16-bit
                // sample within the frame without moving the input position.
                buffer.putShort(inputBuffer.getShort(position + 2 * channelIndex));
            }
            position += inputAudioFormat.bytesPerFrame;
        }
        // Marks the whole input as consumed, so the caller sees that it was fully read.
        inputBuffer.position(limit);
        // flip switches the buffer from writing to reading, so the next stage reads exactly the
        // bytes written.
        buffer.flip();
    }

    @Override
    protected void onFlush() {
        outputChannels = pendingOutputChannels;
    }

    @Override
    protected void onReset() {
        outputChannels = null;
        pendingOutputChannels = null;
    }
}
