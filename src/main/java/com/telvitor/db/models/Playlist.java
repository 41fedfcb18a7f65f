/*
 * Category type for playlists. Subclasses supply the URL, renaming, replacing the track id list
 * and finding a track's index. Covers are not supported. toString shows the number of leaf tracks.
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Logger;

public abstract class Playlist extends CategoryItem {

  public Playlist(int id) {
    super(id);
  }

  public abstract String getURL();

  public abstract void setTitle(String sTitle) throws MediaDBException;

  public abstract void setTracks(int iTracks[]) throws MediaDBException;

  public abstract int getTrackIndexByTrackID(int iID) throws MediaDBException;

  @Override
  public Cover getCover() throws MediaDBException {
    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
  }

  @Override
  public IMediaDB.CATEGORY_TYPE getType() {
    return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
  }

  @Override
  public String toString() {
    // Counts the unsorted leaf tracks; when loading fails, the error is logged and 0 is shown.
    // Example: "playlist #3(12) Road".
    int ll = 0;
    try {
      ll = getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF).length;
    } catch (MediaDBException e) {
      Logger.e(Playlist.class.getSimpleName(), e.getMessage(), e);
    }
    return "playlist #" + getID() + "(" + ll + ") " + getTitle();
  }

}
