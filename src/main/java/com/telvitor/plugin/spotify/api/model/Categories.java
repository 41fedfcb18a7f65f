/*
 * Wraps a Pager of Category items in the categories field.
 */
package com.telvitor.plugin.spotify.api.model;

class Categories {
    public Pager<Category> categories;
}
