/*
 * A labelled position within a stream; getBreakFileName gives the per-stream breaks file, for
 * example "7_breaks.dat" for stream 7.
 */
package com.telvitor.plugin.tunein.stream;

final class StreamBreak {
	public String label;
	long position;

	static String getBreakFileName(int streamId) {
		return streamId + "_" + "breaks.dat";
	}

	public static StreamBreak create(long position, String label) {
		StreamBreak streamBreak = new StreamBreak();
		streamBreak.position = position;
		streamBreak.label = label;
		return streamBreak;
	}
}
