/*
 * Category type for albums in the media database. Subclasses supply the album's artist, and
 * toString gives, for example, "album #5 @ Title".
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public abstract class Album extends CategoryItem {

  public Album(int id) {
    super(id);
  }

  public abstract Artist getArtist() throws MediaDBException;

  @Override
  public IMediaDB.CATEGORY_TYPE getType() {
    return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
  }

  @Override
  public String toString() {
    return "album #" + getID() + " @ " + getTitle();
  }

}
