package com.telvitor.plugin.tunein.stream;

import android.os.AsyncTask;

import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Disk-backed stream buffer, split into cache files of no more than 10MB each.
 */
final class FileBuffer {
	/**
	 * Reusable log tag for this class.
	 */
	private static final String TAG = FileBuffer.class.getSimpleName();
	/**
	 * The maximum size of a single cache file.
	 */
	private static final int MAX_CACHE_FILE_SIZE = 1024 * 1024 * 10; // 10MB
	/**
	 * Directory holding the cache files.
	 */
	private final File cacheDir;
	/**
	 * The stream id. It is part of the cache file names and distinguishes the caches of different streams.
	 */
	private final int streamId;
	/**
	 * The index to use for the next created cache file.
	 */
	private int fileSequence = 0;
	/**
	 * List of all cache files.
	 */
	private List<File> cacheFiles = new ArrayList<File>(0);
	/**
	 * Current file size of the last cache file.
	 */
	private int currentFileSize = 0;
	/**
	 * The total size of all cache files.
	 */
	private long bufferedBytes = 0;
	/**
	 * Offset of the valid data in the first cache file. It grows as the beginning of the buffer is trimmed.
	 */
	private long firstFileOffset = 0;
	/**
	 * The maximum size of all cache files.
	 */
	private long maxSize = 0;
	/**
	 * Half value of the {@code maxSize} property.
	 */
	private long halfSize = 0;
	/**
	 * Write stream.
	 */
	private FileOutputStream outputStream;
	/**
	 * Read stream.
	 */
	private InputStream readStream;
	/**
	 * The current player's file index.
	 */
	private int currentIndex = 0;
	/**
	 * Cache file total length.
	 */
	private long totalLength = 0;
	/**
	 * Current read offset. Player is able to open multiple cache files when reading,
	 * but when seeking player needs to know the absolute position.
	 */
	private long readOffset = 0;
	/**
	 * The property which holds the number of bytes trimmed from the beginning of this cache.
	 */
	private long trimmedTotal = 0;
	/**
	 * The last notified trim value.
	 */
	private long lastReportedTrim = 0;
	/**
	 * The recorded (bytes) since this cache was "opened".
	 */
	private long bytesWritten = 0;
	/**
	 * The played (bytes) since this cache was "opened".
	 */
	private long bytesRead = 0;

	/**
	 * Order matters: maxSize is set first, and the reader is opened last, once at least one cache
	 * file exists. Reading starts at the beginning of the first cache file, matching read offset 0.
	 */
	FileBuffer(File cacheDir, int streamId, long maxSize) throws IOException {
		this.cacheDir = cacheDir;
		this.streamId = streamId;
		this.setMaxSize(maxSize);

		// Runs in the background. It only deletes files that do not match this stream's cache
		// names, so it cannot remove the files loadExistingFiles picks up.
		new CleanupCacheTask()
				.execute(new CleanupCacheTask.Args(streamId, cacheDir));

		loadExistingFiles();

		if (cacheFiles.isEmpty()) {
			addNewCacheFile();
		} else {
			// The sizes of reused files count toward both totals, so writeChunk's limits take data
			// left from an earlier session into account.
			for (int i = 0; i < cacheFiles.size(); i++) {
				this.totalLength += cacheFiles.get(i).length();
				this.bufferedBytes += cacheFiles.get(i).length();
			}

			prepareWriter(cacheFiles.get(cacheFiles.size() - 1));
		}

		openCacheFile(0);
	}

	/**
	 * Names follow "cache_<streamId>_<seq>", for example stream 7 and sequence 3 give "cache_7_3".
	 * The three "_"-separated parts are what loadExistingFiles and the cleanup task match on.
	 * fileSequence only advances after the file is really created. An existing file with the same
	 * name causes an IOException.
	 */
	private File createCacheFile() throws IOException {
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			throw new IOException("Unable to create directory: " + cacheDir.toString());
		}

		File newFile = new File(
				cacheDir,
				String.format(
						Locale.US,
						"cache%s%d%s%d",
						"_",
						streamId,
						"_",
						fileSequence
				)
		);
		TuneinLogger.debug(TAG, "Create new cache file: " + newFile.getAbsolutePath());
		if (!newFile.createNewFile()) {
			throw new IOException("Unable to create file: " + newFile.toString());
		}
		fileSequence++;
		return newFile;
	}

	/**
	 * Returns false when the reader is already on the last file, so the caller reports end of
	 * data.
	 */
	private boolean advanceToNextFile() throws FileNotFoundException {
		synchronized (this) {
			if ((currentIndex + 1) < cacheFiles.size()) {
				openCacheFile(currentIndex + 1);
				return true;
			}
		}
		return false;
	}

	private synchronized void addNewCacheFile() throws IOException {
		File newFile = createCacheFile();
		cacheFiles.add(newFile);
		prepareWriter(newFile);
	}

	/**
	 * Keeps only files named "cache_<streamId>_<n>". The TreeMap orders them by number, so
	 * "cache_7_10" comes after "cache_7_9". fileSequence continues after the highest number found,
	 * so new files never collide with old ones.
	 */
	private void loadExistingFiles() {
		if (!cacheDir.exists()) {
			return;
		}

		int lastSeq = 0;
		Map<Integer, File> filesMap = new TreeMap<Integer, File>();
		File[] existingFiles = cacheDir.listFiles();
		if (existingFiles != null) {
			TuneinLogger.debug(TAG, "Files in cache directory: " + existingFiles.length);
			for (File existingFile : existingFiles) {
				String[] fileNameParts = existingFile.getName().split("_");
				if (fileNameParts.length == 3 && fileNameParts[1].equalsIgnoreCase(Integer.toString(streamId))) {
					int seq = Integer.parseInt(fileNameParts[2]);
					lastSeq = Math.max(lastSeq, seq);
					filesMap.put(seq, existingFile);
					TuneinLogger.debug(TAG, "Old cache file found: " + existingFile.getName());
				}
			}
		}

		if (filesMap.isEmpty()) {
			return;
		}

		fileSequence = lastSeq + 1;
		for (Map.Entry<Integer, File> entry : filesMap.entrySet()) {
			cacheFiles.add(entry.getValue());
		}
	}

	/**
	 * Copies the cache files to recordFile in order. The first file starts at firstFileOffset, so
	 * trimmed bytes are not copied.
	 */
	void appendCacheFilesTo(File recordFile) throws IOException {
		FileChannel outChan = null, inChan = null;
		for (int i = 0; i < cacheFiles.size(); i++) {
			File file = cacheFiles.get(i);
			try {
				outChan = new FileOutputStream(recordFile, true).getChannel();
				inChan = new FileInputStream(file).getChannel();
				if (i == 0) {
					inChan.position(firstFileOffset);
				}
				outChan.transferFrom(inChan, 0, inChan.size());
			} finally {
				if (inChan != null) {
					inChan.close();
				}
			}
		}
		if (outChan != null) {
			outChan.close();
		}
	}

	/**
	 * halfSize is the write-ahead limit used by writeChunk. For example, a maxSize of 100MB gives
	 * a halfSize of 50MB.
	 */
	@SuppressWarnings("WeakerAccess")
	synchronized void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
		this.halfSize = this.maxSize / 2;
	}

	List<File> getCacheFiles() {
		return Collections.unmodifiableList(this.cacheFiles);
	}

	long getMaxSize() {
		return this.maxSize;
	}

	public long getReadOffset() {
		return readOffset;
	}

	@SuppressWarnings("WeakerAccess")
	public long getTotalLength() {
		return totalLength;
	}

	/**
	 * Returns the bytes trimmed since the previous call and then resets the counter, so each trim
	 * is reported once. The result is never negative.
	 */
	long takeTrimmedDelta() {
		long delta = trimmedTotal - lastReportedTrim;
		if (delta < 0) {
			delta = 0;
		}
		lastReportedTrim = trimmedTotal;
		return delta;
	}

	public long getAvailableBytes() {
		return totalLength - readOffset;
	}

	/**
	 * Opens in append mode so existing data is kept. currentFileSize starts at the file's length
	 * so the 10MB rollover check counts bytes already on disk.
	 */
	private synchronized void prepareWriter(File newFile) throws FileNotFoundException {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TuneinLogger.debug(TAG, "Prepare cache file: " + newFile.getName() + ". Size = " + newFile.length());
		outputStream = new FileOutputStream(newFile, true);
		currentFileSize = (int) newFile.length();
	}

	/**
	 * Files become "cache_<title>_<i>", where i is the list index rather than the sequence number.
	 * A failed rename leaves that entry unchanged. The new names no longer match this stream id in
	 * loadExistingFiles.
	 */
	void renameCacheFiles(String trackTitle) {
		try {
			for (int i = 0; i < cacheFiles.size(); i++) {
				File newFile = new File(
						cacheFiles.get(i).getParentFile(),
						String.format(
								Locale.US,
								"cache%s%s%s%d",
								"_",
								trackTitle,
								"_",
								i
						)
				);
				TuneinLogger.debug(TAG, "Rename " + cacheFiles.get(i).getPath() + " to " + newFile.getPath());
				if (cacheFiles.get(i).renameTo(newFile)) {
					cacheFiles.set(i, newFile);
				}
			}
		} catch (Exception e) {
			TuneinLogger.debug(TAG, e.getMessage());
		}
	}

	public synchronized void close() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		outputStream = null;

		if (readStream != null) {
			try {
				readStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		readStream = null;
	}

	/**
	 * Closes the previous reader. The new one starts at byte 0 of the chosen file.
	 */
	private synchronized void openCacheFile(int index) throws FileNotFoundException {
		if (readStream != null) {
			try {
				readStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		TuneinLogger.debug(TAG, "Current cache file: " + cacheFiles.get(index));
		readStream = new BufferedInputStream(new FileInputStream(cacheFiles.get(index)));
		currentIndex = index;
	}

	/**
	 * At the end of one file, the read moves to the next file and retries once. It returns -1 only
	 * when there is no next file. notifyAll wakes threads waiting on this buffer's monitor after
	 * the read position moves.
	 */
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesCount = readStream.read(buffer, offset, length);
		if (bytesCount != -1) {
			readOffset += bytesCount;
			bytesRead += bytesCount;
		} else if (advanceToNextFile()) {
			bytesCount = readStream.read(buffer, offset, length);
			if (bytesCount != -1) {
				readOffset += bytesCount;
				bytesRead += bytesCount;
			}
		} else {
			return -1;
		}
		notifyAll();
		return bytesCount;
	}

	/**
	 * The position is clamped to [0, totalLength]. It is relative to the start of valid data, so
	 * firstFileOffset is added before walking the files. Example with 10MB files, firstFileOffset
	 * = 2MB and seek = 9MB: offset is 11MB, file 0 is passed, and reading resumes 1MB into file 1.
	 */
	public synchronized void seek(long seek) throws IOException {
		if (seek > totalLength) {
			seek = totalLength;
		}

		if (seek < 0) {
			seek = 0;
		}

		readOffset = seek;

		long offset = seek + firstFileOffset;
		int newIndex = 0;
		for (int i = 0; i < cacheFiles.size(); i++) {
			long fileSize = cacheFiles.get(i).length();
			if (offset < fileSize || i == cacheFiles.size() - 1) {
				newIndex = i;
				break;
			}
			offset -= fileSize;
		}
		TuneinLogger.debug(TAG, "seek: offset=" + (seek + firstFileOffset) + ", fileIndex=" + newIndex + ", fileOffset=" + offset + ", position=" + readOffset);

		openCacheFile(newIndex);
		readStream.skip(offset);
	}

	/**
	 * Accepts a chunk only while the write end stays below readOffset + halfSize. A false result
	 * means the writer is too far ahead and must retry after the reader advances. A new file is
	 * started when the chunk would push the current one past 10MB.
	 */
	public synchronized boolean writeChunk(byte streamBuffer[], int length) throws IOException {
		if ((totalLength + length) < (readOffset + halfSize)) {
			boolean addNewFile = false;
			if (currentFileSize + length > MAX_CACHE_FILE_SIZE) {
				addNewFile = true;
			}

			if (addNewFile) {
				addNewCacheFile();
			}

			outputStream.write(streamBuffer, 0, length);
			currentFileSize += length;
			bytesWritten += length;
			totalLength += length;
			if (totalLength >= maxSize) {
				totalLength = maxSize;
			}
			bufferedBytes += length;
			// Keeps exactly maxSize valid bytes, because firstFileOffset becomes bufferedBytes -
			// maxSize. Example with maxSize = 30MB: reaching 31MB trims 1MB. A further 0.5MB write
			// trims another 0.5MB. readOffset drops by the same amount so it stays relative to the
			// valid data.
			long trimDelta = bufferedBytes - maxSize;
			if (trimDelta >= 0) {
				trimDelta = trimDelta - firstFileOffset;
				trimmedTotal += trimDelta;
				readOffset -= trimDelta;
				firstFileOffset += trimDelta;
			}

			// Once the trim passes a whole file, that file is deleted. The deleted file's length is
			// taken off both counters. currentIndex is decremented because the list shifted left.
			if (firstFileOffset >= MAX_CACHE_FILE_SIZE) {
				TuneinLogger.debug(TAG, "Deleting excess file...");
				long firstFileLength = cacheFiles.get(0).length();
				cacheFiles.get(0).delete();
				cacheFiles.remove(0);
				firstFileOffset -= firstFileLength;
				bufferedBytes -= firstFileLength;
				--currentIndex;
			}

			return true;
		}

		return false;
	}

	/**
	 * Deletes every file in the cache folder except this stream's cache files and its meta and
	 * breaks files. A failure on one file is logged and the loop continues.
	 */
	private static final class CleanupCacheTask extends AsyncTask<CleanupCacheTask.Args, Void, Void> {
		@Override
		protected Void doInBackground(Args... params) {
			if (params != null && params.length > 0) {
				try {
					Args args = params[0];
					int streamId = args.getId();
					if (args.getFile() != null && args.getFile().exists()) {
						File[] filesList = args.getFile().listFiles();
						TuneinLogger.debug(TAG, "Clean up cache: " + filesList.length);

						for (File file : filesList) {
							try {
								String[] fileNameParts = file.getName().split("_");
								// Meta and breaks names such as "7_meta.dat" split into only two
								// parts. Without this check they would be deleted.
								if (file.getName().equals(Metadata.getMetaFileName(streamId))
										|| file.getName().equals(StreamBreak.getBreakFileName(streamId))) {
									TuneinLogger.debug(TAG, "Meta or breaks file found, continue: " + file.getName());
									continue;
								}

								if ((fileNameParts.length != 3) || !fileNameParts[1].equalsIgnoreCase(Integer.toString(streamId))) {
									TuneinLogger.debug(TAG, "Remove cache file: " + file.getName());
									file.delete();
								}
							} catch (Exception e) {
								TuneinLogger.debug(TAG, "Can't remove cache file: " + file.getName());
							}
						}
					}


				} catch (Exception ignored) { }
			}

			return null;
		}

		/**
		 * Passes the stream id and cache folder to the background task.
		 */
		static final class Args {
			private File file;
			private int id;

			private Args(int id, File file) {
				this.id = id;
				this.file = file;
			}

			private File getFile() {
				return file;
			}

			private int getId() {
				return id;
			}
		}
	}
}
