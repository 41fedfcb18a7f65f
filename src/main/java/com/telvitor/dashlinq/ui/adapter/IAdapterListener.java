/*
 * Callbacks an adapter uses to report media database errors by category and loading-more events.
 */
package com.telvitor.dashlinq.ui.adapter;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public interface IAdapterListener {
    void onError(MediaDBException e, IMediaDB.CATEGORY_TYPE categoryType);

    void onLoadingMore();

}
