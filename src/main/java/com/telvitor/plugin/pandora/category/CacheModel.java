/*
 * The three calls the cache store needs from each stored item are an integer id, a string key and
 * a setter for the stored time, as PandoraCatalogCategoryItem provides.
 */
package com.telvitor.plugin.pandora.category;

/**
 * An item kept in the plugin's cache store: it is found there by its key and learns the time it
 * was stored when read back.
 */
public interface CacheModel {

    int getID();

    String getKey();

    void setLastModified(long lastModified);
}
