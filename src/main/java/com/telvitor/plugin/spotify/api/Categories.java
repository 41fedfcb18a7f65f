/*
 * Wraps a Pager of Category objects in the field categories.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class Categories {
    public Pager<Category> categories;
}
