/*
 * Measures a transport stream's time span from the PCR values in its first and last 112800 bytes,
 * using a small state machine driven by repeated readDuration calls. Each call either stores a
 * target offset in the PositionHolder and returns RESULT_SEEK, expecting an input positioned there
 * next time, or does one step and returns 0. The tail is searched first, then the head, then the
 * difference is computed. After finish, isFinished is true and getDuration gives microseconds or
 * C.TIME_UNSET.
 */
package com.telvitor.plugin.tunein.utils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

final class TsDurationReader {

    private final static int FILE_READ_SIZE = 112800;

    private final TimestampAdjuster timestampAdjuster;

    /**
     * These flags mark that a search has run, not that it succeeded; a failed search leaves that
     * PCR as C.TIME_UNSET.
     */
    private boolean firstPcrFound;
    private boolean lastPcrFound;
    private long firstPcr;
    private long lastPcr;
    private long durationUs;

    private boolean finished;

    private final ParsableByteArray buffer;

    public TsDurationReader() {
        // With offset 0, the first adjusted timestamp becomes zero, so only the gap between the
        // two PCRs matters.
        timestampAdjuster = new TimestampAdjuster(0);
        firstPcr = C.TIME_UNSET;
        lastPcr = C.TIME_UNSET;
        durationUs = C.TIME_UNSET;
        buffer = new ParsableByteArray();
    }

    public boolean isFinished() {
        return finished;
    }

    public int readDuration(ExtractorInput input, PositionHolder seekPositionHolder, int pcrPid)
            throws IOException, InterruptedException {
        // A non-positive PID ends the reader at once with no duration.
        if (pcrPid <= 0) {
            return finish(input);
        }
        if (!lastPcrFound) {
            return seekAndReadLastPcr(input, seekPositionHolder, pcrPid);
        }
        if (lastPcr == C.TIME_UNSET) {
            return finish(input);
        }
        if (!firstPcrFound) {
            return seekAndReadFirstPcr(input, seekPositionHolder, pcrPid);
        }
        if (firstPcr == C.TIME_UNSET) {
            return finish(input);
        }
        // adjustTsTimestamp turns 90 kHz ticks into microseconds and unwraps 33-bit rollover
        // against the previous value. Example: first 90000 and last 990000 give 900000 ticks,
        // which is 10000000 us.
        long bridge = timestampAdjuster.adjustTsTimestamp(firstPcr);
        durationUs = timestampAdjuster.adjustTsTimestamp(lastPcr) - bridge;
        return finish(input);
    }

    private int seekAndReadLastPcr(ExtractorInput input, PositionHolder seekPositionHolder,
                                   int pcrPid) throws IOException, InterruptedException {
        long inputLength = input.getLength();
        int bytesToSearch = (int) Math.min(FILE_READ_SIZE, inputLength);
        // Example: a 500000-byte input is searched from 387200. Inputs of up to 112800 bytes start
        // at 0 and need no seek.
        long pcrSearchStartPosition = inputLength - bytesToSearch;
        if (input.getPosition() != pcrSearchStartPosition) {
            seekPositionHolder.position = pcrSearchStartPosition;
            return Extractor.RESULT_SEEK;
        }
        buffer.reset(bytesToSearch);
        // Peeking does not advance the read position, so the position check for the head search
        // still sees the window start.
        input.resetPeekPosition();
        input.peekFully(buffer.getData(), 0, bytesToSearch);
        lastPcr = findLastPcr(buffer, pcrPid);
        lastPcrFound = true;
        return 0;
    }

    private int seekAndReadFirstPcr(ExtractorInput input, PositionHolder seekPositionHolder,
                                    int pcrPid) throws IOException, InterruptedException {
        int bytesToSearch = (int) Math.min(FILE_READ_SIZE, input.getLength());
        // The head search starts from offset 0 and uses the same window size.
        long pcrSearchStartPosition = 0;
        if (input.getPosition() != pcrSearchStartPosition) {
            seekPositionHolder.position = pcrSearchStartPosition;
            return Extractor.RESULT_SEEK;
        }
        buffer.reset(bytesToSearch);
        input.resetPeekPosition();
        input.peekFully(buffer.getData(), 0, bytesToSearch);
        firstPcr = findFirstPcr(buffer, pcrPid);
        firstPcrFound = true;
        return 0;
    }

    public static long findFirstPcr(ParsableByteArray dataBuffer, int pcrPid) {
        int searchStartOffset = dataBuffer.getPosition();
        int searchEndOffset = dataBuffer.limit();
        for (int i = searchStartOffset; i < searchEndOffset; i++) {
            if (dataBuffer.getData()[i] == 0x47) {
                long pcr = TsUtil.readPcrFromPacket(dataBuffer, i, pcrPid);
                if (pcr != C.TIME_UNSET) {
                    return pcr;
                }
            }
        }
        return C.TIME_UNSET;
    }

    /**
     * Scans backwards, so the PCR nearest the end of the window is returned.
     */
    private long findLastPcr(ParsableByteArray dataBuffer, int pcrPid) {
        int searchStartOffset = dataBuffer.getPosition();
        int searchEndOffset = dataBuffer.limit();
        for (int i = searchEndOffset - 1; i >= searchStartOffset; i--) {
            if (dataBuffer.getData()[i] == 0x47) {
                long pcr = TsUtil.readPcrFromPacket(dataBuffer, i, pcrPid);
                if (pcr != C.TIME_UNSET) {
                    return pcr;
                }
            }
        }
        return C.TIME_UNSET;
    }

    public long getDuration() {
        return durationUs;
    }

    private int finish(ExtractorInput input) {
        // Drops the buffered bytes and clears any pending peek, leaving the input's read position
        // unchanged.
        buffer.reset(Util.EMPTY_BYTE_ARRAY);
        finished = true;
        input.resetPeekPosition();
        return 0;
    }
}
