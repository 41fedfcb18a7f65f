/*
 * Declares the YouTube-facing repository operations: refreshing, switching items offline, choosing
 * stream quality, and resolving stream, video, category and audio URLs. It also covers loading
 * category items and tracks at a given operation priority, toggling activity, caching and
 * offline-only modes, saving a track's status with a time and URI, and searching categories. The
 * audio URL result is delivered through a callback rather than returned. A category search yields
 * pairs of a category type and an id array.
 */
package com.telvitor.plugin.youtube.repository;

import androidx.core.util.Pair;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.youtube.api.YoutubeNetworkService;
import com.telvitor.plugin.youtube.utils.Quality;

import java.io.IOException;
import java.util.List;

public interface IYoutubeRepository {

    // Refresh
    void refresh();

    // Offline
    boolean setItemOffline(final int id, final boolean offline);


    void setQuality(Quality id);
    String resolveStreamUrl(String url) throws IOException;
    long getItemTimestamp(int id);
    int[] getCategoryTracks(int categoryId, String path, String details) throws MediaDBException;
    int[] loadCategoryItems(int categoryId, String path, String details, final IMediaDB.OPERATION_PRIORITY priority, boolean meta, boolean tracks);
    void setActive(boolean active);

    void deleteCache();

    void setOfflineOnly(boolean enable);

    boolean isUrlCached(String id);

    String getVideoUrl(final String id);

    String getCategoryUrl(final String id);

    void setCachingEnabled(boolean enabled);

    void resolveAudioUrl(TrackCategoryItem item, YoutubeNetworkService.ResolveAudioCallback callback);

    void releaseResources();

    boolean saveStatus(int trackId, int time, String uri);

    List<Pair<IMediaDB.CATEGORY_TYPE, int[]>> searchCategories(String name);
}
