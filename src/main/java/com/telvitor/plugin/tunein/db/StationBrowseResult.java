/*
 * Plain mutable holder for track ids, folder ids and a path string.
 */
package com.telvitor.plugin.tunein.db;

class StationBrowseResult {

    int[] trackIds;
    String morePath;
    int[] folderIds;

}
