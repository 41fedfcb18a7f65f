/*
 * Immutable pair of a file count and a total directory size, both set once in the constructor.
 */
package com.telvitor.utils;

public final class DirectoryInfo {

	private final long mCountFile;
	private final long mSizeDirectory;

	public DirectoryInfo(long countFile, long sizeDirectory) {
		mCountFile = countFile;
		mSizeDirectory = sizeDirectory;
	}

	public long getCountFile() {
		return mCountFile;
	}

	public long getSizeDirectory() {
		return mSizeDirectory;
	}
}
