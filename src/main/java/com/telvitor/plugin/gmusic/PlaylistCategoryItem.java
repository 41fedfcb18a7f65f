/*
 * Decorates a playlist category item and backs it with an .m3u file. The file lives in a directory
 * taken from the item's URL property, or else from the plugin's media path preference. The wrapped
 * title may take the form "name|alternativeId": getTitle exposes only the name, and the
 * alternative id decides the MUTABLE property. setTitle renames the file on disk before renaming
 * the wrapped item. setTracks stores the track ids in the wrapped item, then rewrites the .m3u
 * file for mutable playlists other than id 0. Most other calls are forwarded unchanged.
 */
package com.telvitor.plugin.gmusic;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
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
import java.util.regex.Pattern;

class PlaylistCategoryItem extends CategoryItem {

    /**
     * The dot is unescaped, so it matches any character, and replaceAll removes every match in the
     * string, not only a trailing one.
     */
    private static final Pattern m3uPattern = Pattern.compile(".m3u");

    private final CategoryItem mPlaylist;

    PlaylistCategoryItem(CategoryItem playlist) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, playlist.getID());
        mPlaylist = playlist;
    }

    private void syncPlaylistFile() throws MediaDBException {
        // Leaf tracks are fetched with real-time priority, and their order sets the order of the
        // written playlist.
        int[] tracks = getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

        Playlist p = new Playlist();
        // The playlist directory. Track paths under it are written as relative entries.
        String parentPath = new File(getURL()).getAbsolutePath();
        for (int trackID : tracks) {
            try {
                TrackCategoryItem track = getTrack(trackID);
                String url = new File(track.getURL(), track.getFileName()).getAbsolutePath();

                // Takes a parent "/music" and a track "/music/rock/a.mp3": cutting the parent
                // gives "/rock/a.mp3", and dropping the separator gives "rock/a.mp3". The trailing
                // separator in the check keeps a sibling such as "/music2/x.mp3" absolute.
                if (url.startsWith(parentPath + File.separator)) {
                    url = url.substring(parentPath.length());
                    if (url.length() > 1 && url.startsWith(File.separator)) {
                        url = url.substring(1, url.length());
                    }
                }

                Media media = new Media();
                media.setSource(new Content(url));
                p.getRootSequence().addComponent(media);
            } catch (Exception e) {
                //ignore media db exception, the track is skipped
                if (!(e instanceof MediaDBException)) {
                    throw sneakyThrow(e);
                }
            }
        }

        File file = getFile();
        // The old file is removed before writing. If that fails, the sync stops and the old file
        // stays untouched.
        if (file.exists() && !file.delete()) {
            throw sneakyThrow(new MediaDBException("not synced with playlist file"));
        }

        p.normalize();

        OutputStream os = null;
        try {
            // The generic playlist is converted through the "m3u" provider. Extended mode is
            // turned on only when the provider returns an M3U.
            SpecificPlaylist playlist = SpecificPlaylistFactory.getInstance().getProvider("m3u").toSpecificPlaylist(p);
            if (playlist instanceof M3U) {
                ((M3U) playlist).setExtended(true);
            }

            os = new FileOutputStream(file);
            playlist.writeTo(os, null);
        } catch (Throwable e) {
            // Every failure during conversion or writing, errors included, is reported as the same
            // MediaDBException. By then the old file is already deleted.
            throw sneakyThrow(new MediaDBException("not synced with playlist file"));
        } finally {
            if (os != null) {
                try {
                    // The stream is flushed and closed even on failure, and errors on close are
                    // ignored.
                    os.flush();
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private String getURL() {
        String url = mPlaylist.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL);

        // Without a stored URL, the plugin's media path preference is used. If the plugin is not
        // initialized, the error is logged and the empty or null value is returned.
        if (TextUtils.isEmpty(url)) {
            try {
                url = Preferences.getMediaPath(Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_INSTANCE_ID));
            } catch (IPlugin.NotInitializedException e) {
                Logger.e(e.getMessage(), e);
            }
        }

        return url;
    }

    String getAlternativeId() {
        // Only the segment after the first "|" counts. "Mix|abc.m3u" gives "abc". "Mix" and "Mix|"
        // both give "", because split drops trailing empty strings.
        String[] boom = mPlaylist.getTitle().split("\\|");

        if (boom.length > 1) {
            String alternativeId = boom[1];
            if (alternativeId.endsWith(".m3u")) {
                alternativeId = m3uPattern.matcher(alternativeId).replaceAll("");
            }
            return alternativeId;
        }
        return "";
    }

    boolean isMutable() {
        File file = getFile();
        // Mutable only when the file exists in the playlist directory and the displayed title ends
        // in .m3u.
        boolean ret = file.exists() && getTitle().endsWith(".m3u");
        if (Logger.DEBUG) {
            Logger.v("Playlist isMutable: " + ret + " @ " + file);
        }
        return ret;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        return mPlaylist.getCategories();
    }

    @Override
    public CategoryItem getCategoryItem(IMediaDB.CATEGORY_TYPE type, int id) throws MediaDBException {
        return mPlaylist.getCategoryItem(type, id);
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getCategoryItems(type, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type) throws UnknownCountException, OutdatedCountException {
        return mPlaylist.getCategoryItemsCount(type);
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        return mPlaylist.getCover();
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        return mPlaylist.getExtendedTitle();
    }

    File getFile() {
        // The file name is the title before any "|", resolved inside getURL's directory.
        return new File(getURL(), getTitle());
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
    public int[] getMoreCategoryItems(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getMoreCategoryItems(priority);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getMoreTracks(priority);
    }

    @Override
    public CategoryItem getParent() throws MediaDBException {
        return mPlaylist.getParent();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY categoryItemProperty) {
        switch (categoryItemProperty) {
            // These two properties are derived here rather than read from the wrapped item.
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                return getAlternativeId();
            case CATEGORY_ITEM_PROPERTY_URL:
                return getURL();
            default:
                return mPlaylist.getProperty(categoryItemProperty);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY categoryItemProperty) {
        if (categoryItemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_MUTABLE) {
            // A playlist without an alternative id reports mutable (1); one with an id reports 0.
            // Every playlist reports offline.
            return TextUtils.isEmpty(getAlternativeId()) ? 1 : 0;
        } else if (categoryItemProperty == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) {
            return 1;
        }
        return mPlaylist.getPropertyLong(categoryItemProperty);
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
        String title = mPlaylist.getTitle();

        // "Mix|abc" gives "Mix". A title of just "|" splits to an empty array, so it comes back
        // unchanged.
        String[] boom = title.split("\\|");

        if (boom.length > 0) {
            title = boom[0];
        }

        return title;
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // Each track is wrapped in a new TrackItem on every call.
        return new TrackItem(mPlaylist.getTrack(id));
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getTracks(retrieveType, priority);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mPlaylist.getType();
    }

    @Override
    public boolean itemEquals(CategoryItem categoryItem) {
        return mPlaylist.itemEquals(categoryItem);
    }

    @Override
    public int[] search(IMediaDB.CATEGORY_ITEM_TYPE item_type, String text, IMediaDB.PROPERTY_COMPARE_OPERATOR operator, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.search(item_type, text, operator, priority);
    }

    @Override
    public void setCover(CoverCategoryItem coverCategoryItem) {
        mPlaylist.setCover(coverCategoryItem);
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY categoryItemProperty, String property) throws MediaDBException {
        return mPlaylist.setProperty(categoryItemProperty, property);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY categoryItemProperty, long property) throws MediaDBException {
        return mPlaylist.setPropertyLong(categoryItemProperty, property);
    }

    @Override
    public void setTitle(String title) throws MediaDBException {
        if (title == null) {
            // A null title is rejected before any file is touched.
            throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID));
        }

        if (!title.endsWith(".m3u")) {
            // As in addItem, the name always gets an .m3u suffix.
            title = title + ".m3u";
        }

        File f = new File(getURL());
        File fromFile = new File(f, getTitle());
        File toFile = new File(f, title);

        // Renaming to the same absolute path does nothing.
        if (fromFile.getAbsoluteFile().equals(toFile.getAbsoluteFile())) {
            return;
        }

        if (toFile.exists()) {
            // An existing target is never overwritten.
            throw sneakyThrow(new MediaDBException("Playlist exist"));
        }

        if (fromFile.exists()) {
            // The file is renamed only if it exists. The wrapped title is updated only after a
            // successful rename, so a failure leaves both unchanged.
            if (!fromFile.renameTo(toFile)) {
                throw sneakyThrow(new MediaDBException("Playlist not rename"));
            }
        }

        mPlaylist.setTitle(title);
    }

    @Override
    public void setTracks(int[] ids) throws MediaDBException {
        mPlaylist.setTracks(ids);

        // Id 0 ("On The Go") and playlists without an existing .m3u file only get the stored track
        // list.
        if (getID() != 0 && isMutable()) {
            String title = getTitle();
            if (!title.endsWith(".m3u")) {
                title = title + ".m3u";
                try {
                    setTitle(title);
                } catch (Exception e) {
                    if (e instanceof MediaDBException && e.getMessage().contains("Playlist exist")) {
                        mPlaylist.setTitle(title);
                    } else {
                        throw sneakyThrow(e);
                    }
                }
            }
            // The file is written after the track ids are stored, so it reflects the wrapped
            // item's new track list.
            syncPlaylistFile();
        }
    }

    @Override
    public String toString() {
        return mPlaylist.toString();
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getCategoryItems(type, sort_type, retrieve_type, searchFilter, priority);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type) throws UnknownCountException, OutdatedCountException {
        return mPlaylist.getCategoryItemsCount(type, retrieve_type);
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getMoreTracks(sort_type, retrieve_type, priority);
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sort_type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        return mPlaylist.getTracks(sort_type, retrieve_type, searchFilter, priority);
    }

    /**
     * Rethrows the given exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // With T inferred as RuntimeException, checked exceptions pass through methods that do not
        // declare them.
        throw (T) throwable;
    }
}
