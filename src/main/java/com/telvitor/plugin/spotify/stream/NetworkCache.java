/*
 * Streams a track while MediaCacheManager downloads it, reporting progress and errors to the
 * stream listener and telling the player when to buffer. open resets state, registers a progress
 * listener filtered by the resolved track id in url, and opens the file at once when the manager
 * is connected. Otherwise it may request a connection or open a temp-cached copy, then schedule
 * loginRetry, which polls for a connection with growing delays and opens the file once connected.
 * The first read that returns data records size and bitrate on the track and sets the buffer limit
 * that isBuffering uses. close removes the listener, pending retries and the retry count.
 */
package com.telvitor.plugin.spotify.stream;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.plugin.spotify.category.BrowserTrack;
import com.telvitor.plugin.spotify.category.User;
import com.telvitor.plugin.spotify.category.UserManager;
import com.telvitor.plugin.spotify.playback.FileReader;
import com.telvitor.plugin.spotify.playback.MediaCacheManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.utils.Logger;

import java.util.Locale;

class NetworkCache implements IStreamCache {
  private final static String logTag = NetworkCache.class.getSimpleName();
  private TrackCategoryItem track;
  private boolean fileOpened = false;
  private IStreamCacheListener listener;
  private FileReader reader;
  /**
   * Last buffering decision; isBuffering leaves it unchanged while available bytes sit between
   * 4096 and bufferLimit.
   */
  private boolean buffering = false;
  private String url;
  /**
   * Set after the first read that returns data, so size and bitrate are written once per open.
   */
  private boolean sizeSet;
  /**
   * Available byte count above which buffering ends: 16000 on open, replaced after the first read
   * that returns data.
   */
  private long bufferLimit;
  /**
   * Posts loginRetry on the main thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private int loginAttempts = 0;
  /**
   * Last percentage passed to onCaching, used to drop repeated values.
   */
  private long lastProgress = 0;

  private MediaCacheManager.ProgressListener progressListener = new MediaCacheManager.ProgressListener() {

    @Override
    public void onDownloadStarted(String trackID) {
    }

    @Override
    public void onProgress(String trackID, int bytes) {
      // Events for any other track are ignored; the match against url is case-insensitive.
      if (!trackID.equalsIgnoreCase(url))
        return;

      if (listener != null) {
        // Percent of the expected size: 500000 bytes of an expected 2000000 gives 25.
        float percent =  bytes / (float) reader.timeToBytes(track.getDuration()) * 100;
        int progress = (int) percent;
        // Truncation to an integer makes many events share one value; only a change is forwarded.
        if (lastProgress != progress) {
          Logger.d(logTag, "Progress: " + progress);
          lastProgress = progress;

          listener.onCaching(progress);
        }
      }
    }

    @Override
    public void onError(String trackId, int errorCode) {
      if (!trackId.equalsIgnoreCase(url))
        return;

      SpotifyLogger.debug(logTag, "ProgressListener.onError()");

      // Error 1013 is never reported, error 1015 only when the plugin reports being online
      if (listener != null && errorCode != MediaCacheManager.Error.CANCELLED && (errorCode != MediaCacheManager.Error.NETWORK || isInternetOnline())) {
        String msg;
        int stringErrorCode = MediaCacheManager.Error.getResourceId(errorCode);
        // -1 means there is no string resource for this code, so the message shows only the raw
        // code.
        if (stringErrorCode == -1) {
          msg = App.get().getString(R.string.spotify_error_cant_play_track_unknown_error_code, errorCode);
        } else {
          msg = App.get().getString(R.string.spotify_error_cant_play_track, errorCode, App.get().getString(stringErrorCode));
        }

        listener.onError(null, msg);
      }
    }

    @Override
    public void onDownloadFinished(String trackId, int errorCode, boolean partial) {
      if (!trackId.equalsIgnoreCase(url))
        return;

      SpotifyLogger.debug(logTag, "ProgressListener.onFinish()");

      if (listener != null) {
        // Completion is reported whatever errorCode or partial say.
        listener.onCaching(100);
        listener.onCachingFinished();
      }
    }
  };

  private boolean isFileOpened() {
    return fileOpened;
  }

  private boolean isBuffering() {
    // No reader yet, or a reader still pending, always counts as buffering.
    if (reader == null)
      return buffering = true;

    if (reader.isPending()) {
      return buffering = true;
    }

    if (reader.isDownloaded()) {
      // the whole file is available, no buffering needed
      buffering = false;

    } else {
      // With bufferLimit 16000, buffering starts below 4096 available bytes and ends only above
      // 16000; at 8000 the previous decision stands.
      if (available() < 4096) {
        // not enough data (4K) to start playback
        return buffering = true;
      }

      if (available() > bufferLimit) {
        // available data has exceeded the buffer limit
        return buffering = false;
      }
    }

    return buffering;
  }

  private static boolean isInternetOnline() {
    try {
      return Plugin.getInstance().isInternetOnline();
    } catch (IPlugin.NotInitializedException e) {
      return false;
    }
  }

  private void reportCachingProgress() {
    FileReader file = reader;
    if (file != null) {
      int percentComplete = -1;
      if (file.isDownloaded()) {
        percentComplete = 100;
        SpotifyLogger.debug(logTag, "File is downloaded");
      } else if (file.isDownloadedPartially()) {
        // Here the percentage is remaining bytes over expected bytes, e.g. 300000 of 1200000 gives
        // 25; a result of 0 is not reported.
        float percent = (float) file.getRemaining() / file.timeToBytes(track.getDuration()) * 100;
        percentComplete = (int) percent;
        SpotifyLogger.debug(logTag, "Partially downloaded file: " + percentComplete);
      }

      IStreamCacheListener cacheListener = listener;
      if (cacheListener != null && percentComplete > 0)
        cacheListener.onCaching(percentComplete);
    }
  }

  @Override
  public int available() {
    FileReader file = reader;
    if (!isFileOpened()) {
      return 0;
    }

    if (file != null) {
      return (int) file.getRemaining();
    } else {
      return 0;
    }
  }

  @Override
  public void close() {
    SpotifyLogger.debug(logTag, "close(): " + url);
    fileOpened = false;
    FileReader file = reader;
    if (file != null) {
      file.closeFile();
    }
    // Resetting the count and clearing handler callbacks cancels any pending loginRetry, so it
    // cannot open a file for a closed or replaced track.
    loginAttempts = 0;
    handler.removeCallbacksAndMessages(null);
    MediaCacheManager.getInstance().removeProgressListener(progressListener);

  }

  @Override
  public int getStateFlags() {
    int flags = 0;
    if (isBuffering()) {
      // Value 2 marks buffering and 0x10 marks a fully downloaded file.
      flags |= 2;
    }
    if (reader != null && reader.isDownloaded())
      flags |= 0x10;

    return flags;
  }

  @Override
  public TrackCategoryItem getTrack() {
    return track;
  }

  @Override
  public boolean isNetwork() {
    return true;
  }

  @Override
  public long length() {
    FileReader file = reader;
    if (file != null && file.isDownloaded())
      return file.getDataSize();

    // -1 means the total length is unknown until the download completes.
    return -1;
  }

  @Override
  public void onEvent(PLAYBACK_STATE state) {
    switch (state) {
      case PLAY:
        try {
          // Only while disconnected: a current user with no native token is told to log in; a
          // missing manager or user ends quietly.
          if (!MediaCacheManager.getInstance().isConnected()) {
            UserManager userManager = Plugin.getInstance().getUserManager();
            if (userManager == null) {
              return;
            }
            User user = userManager.getCurrentUser();
            if (user == null) {
              return;
            }
            if (TextUtils.isEmpty(user.getNativeToken()) && listener != null) {
              listener.onError(null, "Not logged in. Tap on plugin icon to log in.");
            }
        }
        break;
      } catch (Exception e) {
        e.printStackTrace();

        if (listener != null)
          listener.onError(null, "Can't play");
        break;
      }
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
    // url holds the resolved track id that progress callbacks are matched against.
    url = MediaCacheManager.resolveTrackId(this.track.getURL());

    SpotifyLogger.debug(logTag, "open(): " + url);

    buffering = false;
    bufferLimit = 16000L;
    lastProgress = 0;
    sizeSet = false;

    if (listener != null) {
      listener.onOpened(track);
      // The listener starts at 0% before any progress arrives.
      listener.onCaching(0);
    }
    // Listen to notifications about the download progress
    MediaCacheManager.getInstance().addProgressListener(progressListener);

    // if still connected
    if (MediaCacheManager.getInstance().isConnected()) {
      openFile();
    } else {
      SpotifyLogger.debug(logTag, "No connection, run a delayed runnable");

      try {
        if (Plugin.getInstance().isInternetOnline()) {
          UserManager userManager = Plugin.getInstance().getUserManager();
          if (userManager != null) {
            User user = userManager.getCurrentUser();
            if (user != null && !TextUtils.isEmpty(user.getNativeToken())) {
              // Asks for a connection with the current user's token; loginRetry opens the file
              // once isConnected becomes true.
              MediaCacheManager.getInstance().requestConnect(user.getID(), user.getNativeToken(), false);
            }
          }
        } else {
          // Offline, playback continues only from a temp-cached copy; otherwise a NETWORK error is
          // reported and no retry is scheduled.
          if (url == null || !MediaCacheManager.getInstance().isTmpCached(url)) {
            // No internet connection available
            if (listener != null) {
              listener.onError(ERROR_TYPE.NETWORK, App.get().getString(R.string.no_network_connection_available));
            }
            return;
          }
          openFile();
        }
      } catch (IPlugin.NotInitializedException e) {
        e.printStackTrace();
      }

      // loginAttempts is 0 after close, so the first retry runs without delay.
      int delay = 500 * loginAttempts;
      handler.postDelayed(loginRetry, delay);
    }
  }

  @Override
  public int read(byte[] buffer, int[] param, int offset, int length) {
    if (!isFileOpened()) {
      return 0;
    }
    int size = 0;
    FileReader file = reader;
    if (file != null) {
      size = file.read(buffer, offset, length);
      // The first read with data fixes the track's size and bitrate and recomputes bufferLimit
      // from the reader.
      if (!sizeSet && size > 0) {
        try {
          long mSize = reader.timeToBytes(track.getDuration());
          long bitRate = reader.getBitrate();

          SpotifyLogger.debug(logTag, "Set size and bitrate: " + mSize + " " + bitRate);

          // Track size
          track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_SIZE, mSize);

          // Bitrate
          track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_BIT_RATE, bitRate);

          // Update track info
          if (SpotifyBrowser.isBrowserTrack(track.getID()))
            SpotifyBrowser.getInstance().saveTrack((BrowserTrack) track);

          // The new limit is the reader's byte rate for the track duration times 15000.
          bufferLimit = reader.getByteRate(track.getDuration()) * 15000L;
        } catch (MediaDBException e) {
          e.printStackTrace();
        }
        // Set even when writing a property failed, so the update is not attempted on every later
        // read.
        sizeSet = true;
      }
    }
    return size;
  }

  @Override
  public void seek(long position, long orientation) {
    FileReader file = reader;
    if (!isFileOpened() || file == null) {
      return;
    }
    // The reader is positioned with the second argument.
    file.seek(orientation);
  }

  @Override
  public long size() {
    FileReader file = reader;
    if (!isFileOpened() || file == null)
      return 0;

    // The expected size is derived from duration, so it is known before the download completes.
    return file.timeToBytes(track.getDuration());
  }

  private void openFile() {
    boolean copyToCache = !SpotifyBrowser.isBrowserTrack(track.getID());

    SpotifyLogger.debug(logTag, "openFile(): " + url + ". Copy to cache: " + copyToCache);

    // The track's bitrate goes to the manager; browser tracks are not copied to the cache.
    reader = MediaCacheManager.getInstance().openFile(track.getURL(), copyToCache, track.getBitRate());
    fileOpened = true;

    // Reports a starting percentage when part or all of the track is already present.
    reportCachingProgress();
  }

  private Runnable loginRetry = new Runnable() {
    public void run() {

      if (MediaCacheManager.getInstance().isConnected()) {
        SpotifyLogger.debug(logTag, "Connected in runnable");
        // A file that open has already opened is not opened again.
        if (!isFileOpened() || reader == null)
          openFile();
      } else {
        // Delays grow 500, 1000, ... 25000 ms; after the 50th retry, about 637 seconds in all,
        // polling stops with no error reported.
        if (loginAttempts == 50) {
          SpotifyLogger.debug(logTag, "Log in failed - attempts limit reached");
          loginAttempts = 0;
        } else {
          ++loginAttempts;
          int delay = 500 * loginAttempts;
          SpotifyLogger.debug(logTag, String.format(Locale.ENGLISH, "Will retry to log in in %d ms...", delay));
          handler.postDelayed(this, delay);
        }
      }
    }
  };
}
