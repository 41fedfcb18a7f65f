/*
 * Helpers for stream storage: a whole-file copy, lookups of the metadata record and breaks for a
 * read position, and the on-disk format of both side lists. Each record is an 8-byte big-endian
 * offset followed by the divider byte, then each string field with newlines removed, each followed
 * by the divider. Loading reads this back a field at a time through readParam, which stops at a
 * divider or end of file; a fixed-length field keeps divider bytes within its length, since an
 * offset may contain that byte value.
 */
package com.telvitor.plugin.tunein.streamstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

class Utils {

	/**
	 * Same value as the newline character, which the save methods strip from text so it only marks
	 * a field end.
	 */
	private static final byte DIVIDER = 10;

	/**
	 * Only FileNotFoundException is caught: it deletes any dest file and returns false; other
	 * IOExceptions propagate after the opened channels are closed.
	 */
	public static boolean copyFile(File source, File dest) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			return true;
		} catch(FileNotFoundException e) {
			if (dest.exists()) {
				dest.delete();
			}
		} finally {
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
		}

		return false;
	}

	/**
	 * Scans in list order and returns the last record whose offset is at or below the position,
	 * stopping at the first larger one, so the list must be in ascending offset order. Example:
	 * offsets 0, 4000, 9000 and position 5000 give the record at 4000; a position below the first
	 * offset gives null.
	 */
	static Metadata getMetaData(List<Metadata> metadata, long currentPosition) {
		Metadata result = null;

		if (metadata != null) {
			if (metadata.size() > 0) {
				synchronized (metadata) {
					for (Metadata m : metadata) {
						if (m.offsetBytes > currentPosition) {
							break;
						}
						result = m;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Slot 0 is set to zero first and ends holding the count. Collection stops once the array is
	 * full, so at most length - 1 breaks are reported per call.
	 */
	static void getStreamBreaks(List<StreamBreak> breaks, long position, long newPosition, int[] streamBreaks) {
		streamBreaks[0] = 0;
		if (breaks != null) {
			if (breaks.size() > 0) {
				int count = 0;
				synchronized (breaks) {
					long offset;
					for (StreamBreak sb : breaks) {
						if (sb.offsetBytes >= position && sb.offsetBytes < newPosition) {
							offset = sb.offsetBytes - position;
							count++;
							streamBreaks[count] = (int) offset;
							if (count >= streamBreaks.length - 1) {
								break;
							}
						}
					}
					streamBreaks[0] = count;
				}
			}
		}
	}

	/**
	 * A record is added as soon as its offset is read, so a file cut off after the offset yields a
	 * record with null names, and bytes after the last divider are dropped. A clean file ends when
	 * the next offset read meets end of file, so no empty trailing record is added.
	 */
	static List<Metadata> loadMetadata(FileInputStream fis) throws IOException {
		final List<Metadata> metadata = new ArrayList<Metadata>(0);

		ByteBuffer stream = ByteBuffer.allocate(5000);

		boolean readMore = true;
		while (readMore) {
			Metadata md = null;
			for (int i = 0; i < 3; i++) {
				switch (i) {
					case 0:
						readMore = Utils.readParam(fis, stream, 8);
						if (!readMore) {
							break;
						}
						md = new Metadata();
						try {
							md.offsetBytes = stream.getLong();
						} catch (BufferUnderflowException e) {
							throw new IOException("Error reading offsetBytes");
						}

						break;
					case 1:
						readMore = Utils.readParam(fis, stream, -1);
						if (!readMore) {
							break;
						}
						md.artistName = stringFromByteBuffer(stream);
						break;
					case 2:
						readMore = Utils.readParam(fis, stream, -1);
						if (!readMore) {
							break;
						}
						md.trackName = stringFromByteBuffer(stream);
						break;
					default:
						break;
				}
				if (!readMore) {
					break;
				}
			}
			if (md != null) {
				metadata.add(md);
			}
		}

		return metadata;
	}

	/**
	 * Same framing as loadMetadata, with two fields per record: offset and reason.
	 */
	static List<StreamBreak> loadStreamBreaks(FileInputStream fis) throws IOException {
		final List<StreamBreak> streamBreaks = new ArrayList<StreamBreak>(0);

		ByteBuffer stream = ByteBuffer.allocate(5000);

		boolean readMore = true;
		while (readMore) {
			StreamBreak sb = null;
			for (int i = 0; i < 3; i++) {
				switch (i) {
					case 0:
						readMore = readParam(fis, stream, 8);
						if (!readMore) {
							break;
						}
						sb = new StreamBreak();
						try {
							sb.offsetBytes = stream.getLong();
						} catch (BufferUnderflowException e) {
							throw new IOException("Error reading offsetBytes");
						}

						break;
					case 1:
						readMore = readParam(fis, stream, -1);
						if (!readMore) {
							break;
						}
						sb.reason = stringFromByteBuffer(stream);
						break;
					default:
						break;
				}
				if (!readMore) {
					break;
				}
			}
			if (sb != null) {
				streamBreaks.add(sb);
			}
		}

		return streamBreaks;
	}

	/**
	 * Fills stream with the field bytes, without the ending divider, and flips it for reading.
	 * Returns true only when a divider ended the field; at end of file it returns false and
	 * callers ignore the bytes. With paramLength 8 the divider at byte 9 ends the field. Each
	 * field must fit the 5000-byte buffers the loaders pass, as put throws BufferOverflowException
	 * past capacity.
	 */
	private static boolean readParam(FileInputStream fis, ByteBuffer stream, int paramLength) throws IOException {
		stream.clear();
		int count = 0;
		byte data;
		boolean readMore = false;
		for(;;) {
			int value = fis.read();
			if (value == -1) {
				break;
			}
			data = (byte) value;
			count++;
			if (data == DIVIDER) {
				// A divider inside a fixed-length parameter is part of its data
				if ((paramLength == -1) || (count > paramLength)) {
					readMore = true;
					break;
				}
			}
			stream.put(data);
		}
		stream.flip();

		return readMore;
	}

	static void saveMetadata(List<Metadata> metadata, FileOutputStream fos) throws IOException {
		for (Metadata metadataRec : metadata) {
			// ByteBuffer defaults to big-endian, matching getLong when loading.
			fos.write(ByteBuffer.allocate(8).putLong(metadataRec.offsetBytes).array());
			fos.write(DIVIDER);

			if (metadataRec.artistName != null) {
				// A null name is written as an empty field, which loads back as an empty string.
				fos.write(metadataRec.artistName.replace("\n", "").getBytes());
			}
			fos.write(DIVIDER);

			if (metadataRec.trackName != null) {
				fos.write(metadataRec.trackName.replace("\n", "").getBytes());
			}
			fos.write(DIVIDER);
		}
	}

	static void saveStreamBreaks(List<StreamBreak> streamBreaks, FileOutputStream fos) throws IOException {
		for (StreamBreak sb : streamBreaks) {
			fos.write(ByteBuffer.allocate(8).putLong(sb.offsetBytes).array());
			fos.write(DIVIDER);

			if (sb.reason != null) {
				// Carriage returns are stripped here as well, unlike the metadata names.
				String str = sb.reason.replace("\n", "").replace("\r", "");
				fos.write(str.getBytes());
			}
			fos.write(DIVIDER);
		}
	}

	/**
	 * Reads from index 0 up to the limit, which matches the content because readParam leaves the
	 * buffer flipped at position 0.
	 */
	private static String stringFromByteBuffer(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes, 0, buffer.limit());
		try {
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

}
