/*
 * Result of a catalog request: the catalog itself, a checksum and a list of sources, each null if
 * never set.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class MusicCatalogResult {

    List<Source> sources;
    String checksum;
    Catalog catalog;

    public Catalog getCatalog() {
        return catalog;
    }

    public String getChecksum() {
        return checksum;
    }

    public List<Source> getSources() {
        return sources;
    }
}
