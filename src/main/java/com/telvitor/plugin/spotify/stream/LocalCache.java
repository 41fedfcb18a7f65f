/*
 * Serves a track that is already downloaded, reading it through a FileReader obtained from
 * MediaCacheManager. open closes any earlier reader, opens the file, marks the cache opened and at
 * once tells the listener it is opened and fully cached, since nothing is left to download. Reads,
 * seeks, available and size all return early while the opened flag is false, which close clears. A
 * STOP event rewinds through seek(0, 0).
 */
package com.telvitor.plugin.spotify.stream;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.playback.FileReader;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;

class LocalCache implements IStreamCache {
    private final static String logTag = LocalCache.class.getSimpleName();
    private TrackCategoryItem track;
    private IStreamCacheListener listener;
    private FileReader reader;
    /**
     * Gate for every read-side method; set only at the end of open and cleared by close.
     */
    private boolean opened = false;

    private boolean isOpened() {
        return opened;
  }

  private void openFile() {
    // Browser tracks are opened without copying into the cache; every other track passes
    // copyToCache true.
    boolean copyToCache = !SpotifyBrowser.isBrowserTrack(track.getID());

    SpotifyLogger.debug(logTag, "openFile(): " + track.getURL() + ". Copy to cache: " + copyToCache);

    FileReader file = MediaCacheManager.getInstance().openFile(track.getURL(), copyToCache, 0);
    // The expected byte count comes from the track duration and is stored as the track's size
    // property; with no reader it is 0.
    long size = file != null ? file.timeToBytes(track.getDuration()) : 0;

    reader = file;
    try {
      track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, size);
    } catch (MediaDBException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int available() {
    if (!isOpened())
      return 0;
    if (reader != null)
      return (int) reader.getRemaining();
    return 0;
  }

  @Override
  public void close() {
    SpotifyLogger.debug(logTag, "close();");

    // close keeps the reader reference after closing it, so the cleared flag is what stops later
    // reads and seeks from using it.
    opened = false;

    FileReader file = reader;
    if (file != null) {
      file.closeFile();
    }
  }

  @Override
  public int getStateFlags() {
    return 0;
  }

  @Override
  public TrackCategoryItem getTrack() {
    return track;
  }

  @Override
  public boolean isNetwork() {
    return false;
  }

  @Override
  public long length() {
    return size();
  }

  @Override
  public void onEvent(PLAYBACK_STATE state) {
    switch (state) {
      case STOP:
        SpotifyLogger.debug(logTag, "onStop() = seek(0,0);");
        seek(0, 0);
        break;
      default:
    }
  }

  @Override
  public void open(TrackCategoryItem track, IStreamCacheListener listener) {
    close();

    this.track = track;
    this.listener = listener;

    SpotifyLogger.debug(LocalCache.class.getSimpleName(), "open(): " + MediaCacheManager.resolveTrackId(this.track.getURL()));

    openFile();
    opened = true;

    // Opened, 100% and finished are reported back to back during open itself.
    this.listener.onOpened(track);
    int progress = 100;
    this.listener.onCaching(progress);
    this.listener.onCachingFinished();
  }

  @Override
  public int read(byte[] buffer, int[] param, int offset, int length) {
    if (!isOpened())
      return 0;
    int size = 0;
    FileReader file = reader;
    if (file != null)
      size = file.read(buffer, offset, length);
    // No reader or a read of zero bytes both come back as -1 rather than 0.
    if (size == 0)
      return -1;
    return size;
  }

  @Override
  public void seek(long position, long orientation) {
    if (!isOpened())
      return;
    FileReader file = reader;
    // Repositioning closes the old reader and reopens the file, then seeks the new reader using
    // the second argument.
    if (file != null)
      file.closeFile();
    openFile();
    if (reader != null)
      reader.seek(orientation);
  }


  @Override
  public long size() {
    if (!isOpened())
      return 0;
      // Reads the size from the track, which openFile has just updated.
      return track.getSize();
  }
}
