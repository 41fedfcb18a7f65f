/*
 * Plain holder for a browse page's more-path and its track and folder ids; @Keep stops code
 * shrinking from removing or renaming it.
 */
package com.telvitor.plugin.tunein.category;

import androidx.annotation.Keep;

@Keep
class StationBrowseResult {

    String morePath;
    int[] trackIds;
    int[] folderIds;
}
