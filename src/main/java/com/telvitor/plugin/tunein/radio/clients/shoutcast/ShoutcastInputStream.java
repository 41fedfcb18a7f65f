/*
 * Removes ICY metadata blocks from an audio stream. After every metaint audio bytes comes one
 * length byte, then that many 16-byte units of metadata. Its StreamTitle is split into artist and
 * track. A metaint of 0 passes bytes through untouched. mAudioBytesRead carries the count of audio
 * bytes since the last block across calls, so read must see every byte in order.
 */
package com.telvitor.plugin.tunein.radio.clients.shoutcast;

import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShoutcastInputStream extends InputStream {
	private static final String TAG = ShoutcastInputStream.class.getSimpleName();
	private int mAudioBytesRead = 0;
	private int mMetaint = 0;
	private InputStream mInputStream;
	private String mArtist;
	private String mTrack;

	/**
	 * Matches key='value'; the greedy group lets the value hold quotes, so StreamTitle='A - B'
	 * gives key StreamTitle and value A - B.
	 */
	private Pattern mMetaPattern = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");

	public ShoutcastInputStream(InputStream inputStream, int metaint) {
		mInputStream = inputStream;
		mMetaint = metaint;
	}

	private void parseMeta(byte[] data) {
		String meta = "";
		try {
			meta = new String(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		TuneinLogger.d(TAG, "Metastring: " + meta);

		Map<String, String> metaInfo = new HashMap<>();
		// Splits fields on ';', so a title that contains ';' is cut at that point.
		String[] metaParts = meta.split(";");
		Matcher matcher;
		for (int i = 0; i < metaParts.length; i++) {
			matcher = mMetaPattern.matcher(metaParts[i]);
			if (matcher.find()) {
				metaInfo.put(matcher.group(1), matcher.group(2));
			}
		}

		if (metaInfo.containsKey("StreamTitle")) {
			String streamTitle = metaInfo.get("StreamTitle");
			String[] titleParts = null;
			// " - " takes precedence over " || ". "Artist - Song - Live" gives artist Artist and
			// track Song, and extra parts are dropped. A title with neither separator leaves the
			// previous artist and track unchanged.
			if (streamTitle.indexOf(" - ") != -1) {
				titleParts = streamTitle.split(" - ");
			} else if (streamTitle.indexOf(" || ") != -1) {
				titleParts = streamTitle.split(" \\|\\| ");
			}

			if (titleParts != null) {
				mArtist = "";
				mTrack = "";
				if (titleParts.length >= 1) {
					mArtist = titleParts[0].trim();
				}
				if (titleParts.length >= 2) {
					mTrack = titleParts[1].trim();
				}
			}
		}
	}

	private void readFully(byte b[]) throws IOException {
		int len = b.length;
		int off = 0;

		int n = 0;
		// Loops because a read may return fewer bytes than asked; end of stream before the array
		// is full throws EOFException.
		while (n < len) {
			int count = mInputStream.read(b, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	@Override
	public void close() {
		try {
			mInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getArtist() {
		return mArtist;
	}

	public String getTrack() {
		return mTrack;
	}

	@Override
	public int read() throws IOException {
		byte[] buf = new byte[1];
		int ret = read(buf, 0, 1);
		// Masking maps the byte to 0..255, so the value 0xFF is not confused with the
		// end-of-stream -1.
		return ret != -1 ? buf[0] & 0xFF : ret;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int ret;
		if (mMetaint == 0) {
			ret = mInputStream.read(buffer, offset, length);
		} else {
			// audio bytes left before the next metadata block
			int audioSize = mMetaint - mAudioBytesRead;
			// The read is capped so it never crosses into metadata: with metaint 16000, 15900
			// bytes already read and length 4096, only 100 bytes are requested.
			if (audioSize >= length) {
				audioSize = length;
			}

			ret = mInputStream.read(buffer, offset, audioSize);
			mAudioBytesRead += ret;
			if (mAudioBytesRead == mMetaint) {
				// metadata length byte is in 16-byte units
				int metaSize = mInputStream.read() * 16;

				if (metaSize > 0) {
					byte[] metaBytes = new byte[metaSize];

					try {
						readFully(metaBytes);
					} catch (EOFException e) {
						// A truncated metadata block is reported as end of stream.
						return -1;
					}

					parseMeta(metaBytes);
				}

				// Resetting the count starts the next audio interval.
				mAudioBytesRead = 0;
			}
		}

		return ret;
	}
}
