/*
 * Category type for artists. Artists have no cover: getCover always throws a NOT_SUPPORTED
 * MediaDBException, so callers must catch it.
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public abstract class Artist extends CategoryItem {

  public Artist(int id) {
    super(id);
  }

  @Override
  public Cover getCover() throws MediaDBException {
    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
  }

  @Override
  public IMediaDB.CATEGORY_TYPE getType() {
    return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
  }

  @Override
  public String toString() {
    return "artist #" + getID() + " @ " + getTitle();
  }

}
