/*
 * Wraps a playlist CategoryItem and ties it to an .m3u file on disk, passing almost every query
 * straight to the wrapped item. The file sits in the directory given by the wrapped item's URL
 * property, or by the plugin's media path when that property is empty, and is named by the title.
 * setTracks stores the tracks on the wrapped item and then rewrites the file through
 * syncPlaylistFile, while setTitle renames the file before it renames the item. The void overrides
 * cannot declare MediaDBException, so they rethrow it unchecked through sneakyThrow.
 */
package com.telvitor.plugin.local;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.UnknownCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.parser.content.Content;
import com.telvitor.parser.playlist.Media;
import com.telvitor.parser.playlist.Playlist;
import com.telvitor.parser.playlist.SpecificPlaylist;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.m3u.M3U;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.generic.Preferences;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

class PlaylistCategoryItem extends CategoryItem {

    /**
     * Wrapped item that answers every call not overridden here; its URL property and title also
     * locate the .m3u file.
     */
    private final CategoryItem mPlaylist;

    PlaylistCategoryItem(CategoryItem playlist) {
        // The playlist item type and the wrapped ID go to the super constructor, but getID and
        // getItemType are still read from the wrapped item.
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, playlist.getID());
        mPlaylist = playlist;
    }

    /**
     * True only when the file already exists and the title ends in ".m3u". A playlist whose file
     * was never written reports false, so setTracks rejects it unless its ID is 0.
     */
    boolean isMutable() {
        final File file = getFile();
        final boolean mutable = (file.exists() && getTitle().endsWith(".m3u"));
        if (Logger.DEBUG)
            Logger.v("Playlist isMutable: " + mutable + " @ " + file);
        return mutable;
    }

    private void syncPlaylistFile() throws MediaDBException {
        // Collects leaf-level track IDs at real-time priority; these become the file's entries, in
        // this order.
        final int[] tracks = getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF,
                IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

        final Playlist playlist = new Playlist();
        // Absolute path of the playlist directory, used as the prefix that makes track paths
        // relative.
        final String playlistPath = new File(getURL()).getAbsolutePath();
        // Each track has its own try, so a track failing with MediaDBException is dropped from the
        // file while the others are still written.
        for (int id : tracks) try {
            final TrackCategoryItem track = getTrack(id);
            String trackFile = new File(track.getURL(), track.getFileName())
                    .getAbsolutePath();

            // A track is made relative only if its path continues the directory path at a
            // separator boundary. For example, with "/music", "/music/a/b.mp3" becomes "a/b.mp3",
            // but "/musicx/c.mp3" stays absolute because the character after the prefix is not a
            // separator.
            if (trackFile.startsWith(playlistPath) && (playlistPath.endsWith(File.separator)
                    || trackFile.startsWith(File.separator, playlistPath.length()))) {
                // cut the folder path and a leading File.separator
                trackFile = trackFile.substring(playlistPath.length());
                // The length check keeps a single-character remainder as it is, so the entry is
                // never cut to an empty string.
                if (trackFile.length() > 1 && trackFile.startsWith(File.separator))
                    trackFile = trackFile.substring(1, trackFile.length());
            }
            final Media entry = new Media();
            entry.setSource(new Content(trackFile));
            playlist.getRootSequence().addComponent(entry);
        } catch (Exception e) {
            // skip tracks failing with MediaDBException, pass anything else on
            if (!(e instanceof MediaDBException)) throw sneakyThrow(e);
        }

        // The old file is removed before the new one is written. If the delete fails, the method
        // stops with the file untouched. If writing fails later, no file is left, and isMutable
        // then returns false.
        final File file = getFile();
        if (file.exists()) {
            final boolean deleted = file.delete();
            if (!deleted) throw new MediaDBException("not synced with playlist file");
        }
        // Normalizes the in-memory playlist before it is converted to the m3u form.
        playlist.normalize();

        OutputStream playlistOutputStream = null;
        try {
            final SpecificPlaylist specificPlaylist = SpecificPlaylistFactory.getInstance()
                    .getProvider("m3u")
                    .toSpecificPlaylist(playlist);

            // Extended output is switched on only when the provider returns an M3U instance; other
            // SpecificPlaylist types are written as they come.
            if (specificPlaylist instanceof M3U)
                ((M3U) specificPlaylist).setExtended(true);

            playlistOutputStream = new FileOutputStream(file);
            specificPlaylist.writeTo(playlistOutputStream, null);

        } catch (Throwable e) {
            throw new MediaDBException("not synced with playlist file");
        } finally {
            // Flushes and closes only a stream that was actually opened, and ignores close
            // failures so they do not replace an exception already thrown.
            if (playlistOutputStream != null) try {
                playlistOutputStream.flush();
                playlistOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * If getURL returns null, the File(String, String) constructor treats the title alone as the
     * path.
     */
    File getFile() {
        return new File(getURL(), getTitle());
    }

    /**
     * Prefers the wrapped item's URL. When it is null or empty, it falls back to the instance
     * media path. If the plugin is not initialized, the error is logged and the empty value is
     * returned as it is.
     */
    private String getURL() {
        String url = mPlaylist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);
        if (TextUtils.isEmpty(url))
            try {
                url = Preferences.getMediaPath(Plugin.getInstance()
                        .getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID));
            } catch (IPlugin.NotInitializedException e) {
                Logger.e(e.getMessage(), e);
            }
        return url;
    }

    /**
     * From here on, most overrides only forward to mPlaylist; the exceptions are getProperty,
     * getPropertyLong, getTrack, setTitle and setTracks.
     */
    @Override
    public Category[] getCategories() throws MediaDBException {
        return mPlaylist.getCategories();
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE category_type) throws UnknownCountException, OutdatedCountException {
        return mPlaylist.getCategoryItemsCount(category_type);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category_type,
                                  IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getCategoryItems(category_type, operation_priority);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE category_type,
                                  IMediaDB.CATEGORY_SORT_TYPE category_sort_type,
                                  IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type,
                                  IMediaDB.SearchFilter filter,
                                  IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getCategoryItems(category_type, category_sort_type, retrieve_type, filter, operation_priority);
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        return mPlaylist.getCategoryItem(type, id);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE category_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type) throws UnknownCountException, OutdatedCountException {
        return mPlaylist.getCategoryItemsCount(category_type, retrieve_type);
    }

    @Override
    public int getID() {
        return mPlaylist.getID();
    }

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return mPlaylist.getItemType();
    }

    @Override
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getMoreCategoryItems(operation_priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getMoreTracks(operation_priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type,
                               IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type,
                               IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getMoreTracks(sort_type, retrieve_type, operation_priority);
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mPlaylist.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        switch (category_item_property) {
            // The URL is overridden so that callers see the same media-path fallback that getFile
            // uses.
            case CATEGORY_ITEM_PROPERTY_URL:
                return getURL();
            default:
                return mPlaylist.getProperty(category_item_property);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        // Mutability is reported as 1 or 0 from the file check, and offline is always 1; every
        // other property is forwarded.
        if (category_item_property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) {
            return isMutable() ? 1 : 0;
        } else if (category_item_property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) {
            return 1;
        }
        return mPlaylist.getPropertyLong(category_item_property);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        return mPlaylist.getSupportedCapabilities();
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        return mPlaylist.getSupportedProperties();
    }

    @Override
    public String getTitle() {
        return mPlaylist.getTitle();
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mPlaylist.getCover();
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        mPlaylist.setCover(cover);
    }

    @Override
    public TrackCategoryItem getTrack(int count) throws MediaDBException {
        // Each track is wrapped in TrackItem, so syncPlaylistFile also reads track URLs and file
        // names through that wrapper.
        return new TrackItem(mPlaylist.getTrack(count));
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type,
                           IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type,
                           IMediaDB.SearchFilter filter,
                           IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getTracks(sort_type, retrieve_type, filter, operation_priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mPlaylist.getType();
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        return mPlaylist.itemEquals(item);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE category_retrieve_type, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.getTracks(category_retrieve_type, operation_priority);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE category_item_type, String value, IMediaDB.PROPERTY_COMPARE_OPERATOR compare_operator, IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        return mPlaylist.search(category_item_type, value, compare_operator, operation_priority);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, String value) throws MediaDBException {
        return mPlaylist.setProperty(category_item_property, value);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, long value) throws MediaDBException {
        return mPlaylist.setPropertyLong(category_item_property, value);
    }

    @Override
    public void setTitle(String title) {
        try {
            if (title == null) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID);
            }

            // The extension is forced, for example "Rock" becomes "Rock.m3u", so the stored title
            // always matches the file name that isMutable checks.
            if (!title.endsWith(".m3u")) title += ".m3u";

            final File dir = new File(getURL());
            final File src = new File(dir, getTitle());
            final File dst = new File(dir, title);

            // skip equal paths
            if (src.getAbsoluteFile().equals(dst.getAbsoluteFile())) return;

            // Refuses to overwrite another playlist file. setTracks matches on this exact message
            // text.
            if (dst.exists()) throw new MediaDBException("Playlist exist");

            // Renames only when the source file exists; without a file, only the stored title
            // changes.
            if (src.exists() && !src.renameTo(dst)) {
                throw new MediaDBException("Playlist not rename");
            }

            mPlaylist.setTitle(title);

        } catch (MediaDBException e) {
            // setTitle's override declares no checked exception, so the MediaDBException leaves
            // unchecked.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mPlaylist.getExtendedTitle();
    }

    @Override
    public void setTracks(int[] tracks) {
        try {
            // ID 0 skips the mutability guard, so such an item can take tracks without a file on
            // disk; it is also never synced.
            if (getID() != 0 && !isMutable())
                throw new MediaDBException("Playlist not mutable");

            mPlaylist.setTracks(tracks);

            // Writes the file only for an item with a nonzero ID whose file exists and whose title
            // ends in ".m3u".
            if (getID() != 0 && isMutable()) {
                String title = getTitle();
                if (!title.endsWith(".m3u")) {
                    final String original = title + ".m3u";
                    try {
                        setTitle(original);
                    } catch (Exception e) {
                        // When the ".m3u" name is already taken by another file, only the wrapped
                        // title is changed, and no file is renamed.
                        if (e instanceof MediaDBException && e.getMessage().contains("Playlist exist"))
                            mPlaylist.setTitle(original);
                        else throw sneakyThrow(e);
                    }
                }
                // Rewrites the whole file from the tracks just stored on the wrapped item, so the
                // file and the database hold the same list.
                syncPlaylistFile();
            }
        } catch (MediaDBException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return mPlaylist.toString();
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception passes
        // without being declared. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)"; the method never returns normally.
        throw (T) thrown;
    }
}
