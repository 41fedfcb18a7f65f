/*
 * A download request that bundles a track id, a target directory and three flags, all fixed at
 * construction and exposed through getters. Equality and hashing use the track id alone. Two items
 * with the same id but different directories or flags therefore count as equal, and a HashSet
 * keeps only the first one added.
 */
package com.telvitor.plugin.spotify.playback;

import java.io.File;

/**
 * Элемент загрузки
 */
class DownloadItem {
  private String  trackId;
  private File    directory;
  private boolean track;
  private boolean play;
  private boolean copy;

  /**
   * trackId must not be null, because equals and hashCode call methods on it.
   */
  DownloadItem(String trackId, File directory, boolean track, boolean play, boolean copy) {
    this.trackId = trackId;
    this.directory = directory;
    this.track = track;
    this.play = play;
    this.copy = copy;
  }

  public File getDirectory() {
    return directory;
  }

  public String getTrackId() {
    return trackId;
  }

  public boolean isPlay() {
    return play;
  }

  public boolean isTrack() {
    return track;
  }

  public boolean isCopy() {
    return copy;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DownloadItem)) {
      return false;
    }

    DownloadItem that = (DownloadItem) o;

    // Directory and flags are ignored here, so an item asking to play matches one asking only to
    // copy if both have the same id.
    return getTrackId().equals(that.getTrackId());

  }

  @Override
  public int hashCode() {
    // This is based on the same single field as equals, which keeps equal items in the same hash
    // bucket.
    return getTrackId().hashCode();
  }

  @Override
  public String toString() {
    return "DownloadItem{" +
        "mTrackId='" + trackId + '\'' +
        ", mDirectory=" + directory +
        ", mTrack=" + track +
        ", mPlay=" + play +
        ", mCopy=" + copy +
        '}';
  }
}
