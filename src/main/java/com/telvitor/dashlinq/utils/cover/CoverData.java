/*
 * Pairs an optional URL of an online cover with an optional local cover item; local results carry
 * a null URL.
 */
package com.telvitor.dashlinq.utils.cover;

import com.telvitor.db.CoverCategoryItem;

public class CoverData {
    private CoverCategoryItem mCover;
    private String mUrl;

    public CoverData(String link, CoverCategoryItem cover) {
        mUrl = link;
        mCover = cover;
    }

    public CoverCategoryItem getCover() {
        return mCover;
    }

    public String getUrl() {
        return mUrl;
    }


}
