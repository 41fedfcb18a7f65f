/*
 * Holds a keyed, in-memory id list for one category type, with a last-modified timestamp; the id
 * is always -1. setItems and getCategoryItems clone the array, so the caller and this object never
 * share it. A request for any other type throws NOT_SUPPORTED through @SneakyThrows.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

import lombok.SneakyThrows;

public class SimpleCategoryItem extends CategoryItem implements CacheModel {

	/**
	 * Starts empty, so listing before setItems returns an empty array.
	 */
	private int[] mItems = new int[0];

	private IMediaDB.CATEGORY_TYPE mCategoryType;

	private String mKey;

	private long mLastModified;

	public SimpleCategoryItem(String key, IMediaDB.CATEGORY_TYPE type) {
		super(-1);
		mCategoryType = type;
		mKey = key;
	}

	public long getLastModified() {
		return mLastModified;
	}

	@Override
	@SneakyThrows
	public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category_type, IMediaDB.CATEGORY_SORT_TYPE category_sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.SearchFilter search_filter, IMediaDB.OPERATION_PRIORITY operation_priority) {
		if (category_type != mCategoryType)
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

		return mItems.clone();
	}

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public IMediaDB.CATEGORY_TYPE getType() {
		return mCategoryType;
	}

	public void setItems(int[] items) {
		// A null array throws NullPointerException when it is cloned.
		mItems = items.clone();
	}

	@Override
	public void setLastModified(long timestamp) {
		mLastModified = timestamp;
	}
}
