/*
 * Abstract common parent of both genre item kinds; it passes the numeric id to CategoryItem.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.CategoryItem;

abstract class BaseGenre extends CategoryItem {

    BaseGenre(int id) {
        super(id);
    }
}
