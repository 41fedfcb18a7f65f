/*
 * Catalog response holding the catalog tree, its checksum and a flat list of sources.
 */
package com.telvitor.plugin.pandora.network;

import java.util.List;

class MusicCatalogResult {

    Catalog catalog;
    String checksum;
    List<Source> sources;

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
