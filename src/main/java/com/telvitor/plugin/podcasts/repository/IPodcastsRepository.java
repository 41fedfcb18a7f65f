/*
 * Declares podcast-level operations: update and subscription control, episode lookup and search by
 * podcast id with an IMediaDB.OPERATION_PRIORITY, podcast lookup by id or search string, and cache
 * clearing, several of them reporting their outcome as a boolean.
 */
package com.telvitor.plugin.podcasts.repository;

import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public interface IPodcastsRepository {
    long getLastUpdate(int id);

    void updateAll();

    void setAutoUpdate(boolean flag);

    boolean updateEpisodeInfo(int id, int duration, String ext);

    boolean setSubscribed(int id, boolean flag);

    int[] getEpisodeIds(int id, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException;

    int[] searchEpisodes(int id, String query, IMediaDB.OPERATION_PRIORITY priority, boolean firstFlag, boolean secondFlag);

    int[] getPodcastIds(String searchString);

    void clearCache();

    boolean hasPodcast(int id);

    boolean hasPodcast(String searchString);

    boolean isPodcastOffline(int id);

    void setActive(boolean flag);
}
