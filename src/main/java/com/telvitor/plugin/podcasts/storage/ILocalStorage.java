/*
 * Contract for the plugin's local podcast store. Adding a podcast or episode returns an int id,
 * and lookups go by id, feed or episode URL, or guid. Further calls delete entries, report or list
 * cached episodes, enable or disable an item, and list track and episode ids.
 */
package com.telvitor.plugin.podcasts.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;

public interface ILocalStorage {
    int addPodcast(String feed, String title, String cover_url, long crDate, String description) throws MediaDBException;

    /**
     * Size is an int here, while episode items keep it as a long.
     */
    int addEpisode(String guid, String title, String description, String url, int size,
                   int memoryMode, int status, long duration,
                   IMediaStream.StreamMimeType mimeType, String tags) throws MediaDBException;

    int[] getPodcastIds();

    CategoryItem getPodcast(int id);

    CategoryItem getPodcast(String guid, String title) throws MediaDBException;

    int[] getPodcastIdsByUrl(String feed);

    int[] getEpisodeIdsByUrl(String url);

    TrackCategoryItem getEpisode(int id);

    TrackCategoryItem getEpisode(String url, String guid) throws MediaDBException;

    void deletePodcast(int id) throws MediaDBException;

    void deleteEpisode(int id) throws MediaDBException;

    boolean isEpisodeCached(int podId);

    int[] getCachedIds();

    void setItemEnabled(int id, boolean enable);

    int[] getTrackIds();

    int[] getEpisodeIds();
}
