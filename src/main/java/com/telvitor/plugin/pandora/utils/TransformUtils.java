/*
 * Converts media database rows into the plugin's playlist and track items, using string keys whose
 * fields are joined with the "<:>" delimiter. Station keys carry a station id, a token and the
 * current account's user id, while track keys carry a token and a type and are stored as a track's
 * file name. The parse helpers reverse those joins and return null on a malformed key. The two
 * conversion methods turn that null into a MediaDBException before reading covers, like flags and
 * other properties from the row.
 */
package com.telvitor.plugin.pandora.utils;

import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.category.PandoraCover;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.utils.StringUtils;

import lombok.SneakyThrows;

public class TransformUtils {

    public static String buildStationKey(final String stationId, final String stationToken,
                                         final AccountsStorage storage) {
        // The user id is appended so that parseStationMeta can reject keys written while a
        // different account was current; e.g. id "s1", token "t" and user "u7" give "s1<:>t<:>u7".
        return StringUtils.join("<:>", stationId, stationToken, storage.getCurrentUserId());
    }

    private static StationMeta parseStationMeta(final String key, final AccountsStorage storage) {
        final String[] parts = StringUtils.split("<:>", key);
        StationMeta result = null;
        // Returns null both for a wrong part count and for a key whose third part differs from the
        // current user id.
        if (parts.length == 3 && TextUtils.equals(parts[2], storage.getCurrentUserId()))
            result = new StationMeta(parts[0], parts[1]);
        return result;
    }

    public static String buildTrackKey(final String token, final String type) {
        return StringUtils.join("<:>", token, type);
    }

    public static TrackMeta parseTrackMeta(final String key) {
        final String[] parts = StringUtils.split("<:>", key);
        TrackMeta result = null;
        // Returns null for any key that does not split into exactly two parts; the first part is
        // the token and the second the type.
        if (parts.length == 2)
            result = new TrackMeta(parts[0], parts[1]);
        return result;
    }

    /**
     * Lombok's SneakyThrows lets the checked MediaDBException thrown below escape without a throws
     * clause.
     */
    @SneakyThrows
    public static PandoraPlaylistItem toPlaylistItem(final CategoryItem item) {
        PandoraPlaylistItem playlistItem;
        final String key = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
        // A station key is read from the row's META property, not from its file name as for
        // tracks.
        final StationMeta meta = parseStationMeta(key, PluginUtils.getPandoraPlugin().getAccountsStorage());
        if (meta == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_FOUND);
        }
        final String id = meta.first;
        final String token = meta.second;
        PandoraCover cover = null;
        try {
            // A failing cover lookup is swallowed so the item is still built with a null cover; a
            // cover of another class would still fail the cast.
            cover = (PandoraCover) item.getCover();
        } catch (MediaDBException ignored) {
        }
        playlistItem = new PandoraPlaylistItem(item, id, cover, token);
        return playlistItem;
    }

    @SneakyThrows
    public static PandoraTrackItem toTrackItem(final TrackCategoryItem item) {
        PandoraTrackItem trackItem;
        final String key = item.getFileName();
        final TransformUtils.TrackMeta meta = TransformUtils.parseTrackMeta(key);
        if (meta == null) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        }
        final String token = meta.first;
        final String type = meta.second;
        final PandoraCover cover;
        // Unlike toPlaylistItem, the cover is rebuilt from the cover row's full path property
        // instead of being cast.
        final CategoryItem cover1 = item.getCover();
        if (cover1 != null) {
            cover = PandoraCover.create(cover1.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH));
        } else {
            cover = null;
        }
        final boolean isCurrLiked = item.isFavorite();
        // The LIKED and OFFLINE properties count as set only when they equal exactly 1; any other
        // stored value reads as false.
        final boolean isNextLiked = item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED) == 1;
        // The raw key is passed along with the token and type parsed from it.
        trackItem = PandoraTrackItem.create(item.getID(), "", item.getTitle(), token, type, key, cover,
                isCurrLiked, isNextLiked);
        final boolean isCurrOffline = item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
        trackItem.setOffline(isCurrOffline);
        trackItem.setAlbum(item.getAlbumName());
        trackItem.setArtist(item.getArtistName());
        trackItem.setDuration(item.getDuration());
        trackItem.setSize(item.getSize());
        trackItem.setLastTimeListened(item.getLastTimeListened());
        return trackItem;
    }

    public static class TrackMeta {
        final String first;
        final String second;

        private TrackMeta(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }

    private static final class StationMeta {
        private final String first;
        private final String second;

        private StationMeta(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }
}
