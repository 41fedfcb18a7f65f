/*
 * Pairs a byte offset with a break reason, and names the per-track breaks file, such as
 * 7_breaks.dat for track 7.
 */
package com.telvitor.plugin.tunein.streamstorage;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
final class StreamBreak {

    long offsetBytes;
    public String reason;

    static String constructFilename(int trackId) {
        return trackId + "_" + Const.BREAKS_FILE;
    }

    public static StreamBreak createInstance(long offset, String reason) {
        StreamBreak record = new StreamBreak();
        record.offsetBytes = offset;
        record.reason = reason;
        return record;
    }
}
