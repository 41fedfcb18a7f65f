/*
 * Adds nothing to PandoraAlbumsItem, so an artist wraps its media DB item and lists its saved
 * songs in the same way.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.db.CategoryItem;

/**
 * An artist of Your Music: like an album, the media DB's item with its saved songs only.
 */
public class PandoraArtistsItem extends PandoraAlbumsItem {

    public PandoraArtistsItem(CategoryItem item) {
        super(item);
    }
}
