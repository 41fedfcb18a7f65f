/*
 * A result of a search, holding the ids of matching items and the category type they belong to.
 * Both are set through setItems and setType. The title is derived from the type, and the result
 * has no tracks of its own.
 */
package com.telvitor.db.models;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public abstract class SearchResult extends CategoryItem {

  protected IMediaDB.CATEGORY_TYPE mType;
  protected int[] items;

  public SearchResult(int iID) {
    super(iID);
  }

  public CategoryItem getCategoryItem(int iIndex) throws MediaDBException {
    // Items are looked up under this result's own type, so setType must have been called first.
    return super.getCategoryItem(iIndex, getType());
  }

  public int[] getCategoryItems() throws MediaDBException {
    // Returns the stored array itself, or null before setItems.
    return items;
  }

  @Override
  public String getTitle() {
    String title;

    // getType() must not be null here: a switch on a null enum throws NullPointerException.
    switch (getType()) {
      case CATEGORY_TYPE_SONGS:
        title = "Tracks";
        break;
      case CATEGORY_TYPE_ALBUMS:
        title = "Albums";
        break;
      case CATEGORY_TYPE_ARTISTS:
        title = "Artists";
        break;
      case CATEGORY_TYPE_PLAYLISTS:
        title = "Playlists";
        break;
      case CATEGORY_TYPE_NOW_PLAYING:
        title = "Now playing";
        break;
      case CATEGORY_TYPE_STATIONS:
        title = "Stations";
        break;
      // Types not listed above, such as folders or genres, are titled "Unknown".
      default:
        title = "Unknown";
        break;
    }

    return title;
  }

  @Override
  public Track getTrack(int iIndex) throws MediaDBException {
    // The items are categories rather than tracks, so there is no track at any index.
    return null;
  }

  @Override
  public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE mSort, IMediaDB.CATEGORY_RETRIEVE_TYPE mRetrieve) throws MediaDBException {
    return new int[0];
  }

  @Override
  public IMediaDB.CATEGORY_TYPE getType() {
    return mType;
  }

  @Override
  public String toString() {
    return null;
  }

  public void setItems(int[] items) {
    this.items = items;
  }

  public void setType(IMediaDB.CATEGORY_TYPE type) {
    mType = type;
  }

}
