/*
 * Contract for a cover-art provider: search takes track, artist, album and maxCount and returns
 * candidate covers or throws IOException, and cancel asks a running search to stop.
 */
package com.telvitor.dashlinq.utils.cover.search;

import com.telvitor.dashlinq.utils.cover.CoverData;

import java.io.IOException;
import java.util.List;

public interface CoverSearch {

    void cancel();

    List<CoverData> search(String track, String artist, String album, int maxCount) throws IOException;

}
