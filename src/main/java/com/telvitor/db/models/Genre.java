/*
 * Category type for genres; toString gives, for example, "genre #3 @ Title".
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

public abstract class Genre extends CategoryItem {

  public Genre(int id) {
    super(id);
  }

  @Override
  public IMediaDB.CATEGORY_TYPE getType() {
    return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES;
  }

  @Override
  public String toString() {
    return "genre #" + getID() + " @ " + getTitle();
  }

}
