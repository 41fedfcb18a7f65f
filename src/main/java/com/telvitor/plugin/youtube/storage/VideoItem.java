/*
 * Holds one remote video's metadata in memory and exposes it through the media library's property
 * interface. Getters map property types onto fields and fall back to BaseVideoItem for the rest;
 * setters update the matching fields, and duration or size changes are also written through the
 * local repository with saveTrackItem. The cover comes from the stored URL when present, and the
 * extended title combines channel, view count and publish date.
 */
package com.telvitor.plugin.youtube.storage;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.youtube.utils.PluginUtils;

class VideoItem extends BaseVideoItem {

    private String mVideoId = "";
    private String mChannel = "";
    private String mPlaylist = "";
    private String mCoverUrl;
    private long mSize;
    private long mDuration;
    private String mPublished;
    private String mViews;
    private String mMimeType;


    /**
     * mSize and mMimeType are not set here; they start at 0 and null and are filled later through
     * the setters.
     */
    VideoItem(int id, String videoId,
              String title, String publishedAt, String viewsCount,
              String artist, String album, long duration, String coverUrl) {

        super(id);

        mVideoId = videoId;
        this.title = title;
        mPublished = publishedAt;
        mViews = viewsCount;
        mChannel = artist;
        mPlaylist = album;
        mDuration = duration;
        mCoverUrl = coverUrl;
    }

    @Keep
    public VideoItem(int id, VideoItem item) {
        super(id);
        mVideoId = item.mVideoId;
        title = item.title;
        mPublished = item.mPublished;
        mViews = item.mViews;
        mChannel = item.mChannel;
        mPlaylist = item.mPlaylist;
        mDuration = item.mDuration;
        mSize = item.mSize;
        mCoverUrl = item.mCoverUrl;
        mMimeType = item.mMimeType;
    }

    @Override
    public String[] getExtendedTitle() {
        String artist = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST);
        // The formatted video_description is used only when both the view count and the publish
        // date are non-empty; otherwise the title shows just the artist.
        artist = !TextUtils.isEmpty(mViews) && !TextUtils.isEmpty(mPublished)
                ? App.get().getString(R.string.video_description, artist, mViews, mPublished)
                : artist;
        return new String[]
                {
                        artist
                };
    }

    @Override
    public CoverCategoryItem getCover() throws MediaDBException {
        // A null or empty URL falls back to the superclass cover.
        if (!TextUtils.isEmpty(mCoverUrl))
            return YoutubeCover.create(mCoverUrl);
        return super.getCover();
    }

    @Override
    public IMediaStream.StreamMimeType getMimeType() {
        return MediaStream.getMimeTypeByString(mMimeType);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        switch (category_item_property) {
            // Alternative id and URL both answer with the video id, which is what LocalStorage
            // compares when matching videos.
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
            case CATEGORY_ITEM_PROPERTY_URL:
                return mVideoId;
            case CATEGORY_ITEM_PROPERTY_FULL_PATH:
                return getFilePath();
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                return mPlaylist;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mChannel;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                return mMimeType;
            case CATEGORY_ITEM_PROPERTY_EXTENSION:
                // Extension comes from mime type, then decoder type; "" is returned if either
                // lookup gives null.
                IMediaStream.StreamMimeType type = getMimeType();
                if (null == type)
                    return "";
                String decType = MediaStream.getDecoderType(type);
                if (null == decType)
                    return "";
                return decType;
            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                return mCoverUrl;
            default:
                return super.getProperty(category_item_property);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property) {
        switch (category_item_property) {
            case CATEGORY_ITEM_PROPERTY_DURATION:
                return mDuration;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                return mSize;
            default:
                return super.getPropertyLong(category_item_property);
        }
    }

    @Override
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY category_item_property, String value) throws MediaDBException {
        switch (category_item_property) {
            // Only these four properties are stored locally, and this is returned so calls can be
            // chained; all others go to the superclass.
            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                mCoverUrl = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ALBUM:
                mPlaylist = value;
                break;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                mChannel = value;
                break;
            case CATEGORY_ITEM_PROPERTY_MIME_TYPE:
                mMimeType = value;
                break;

            default:
                return super.setProperty(category_item_property, value);
        }
        return this;
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY itemProperty, long value) throws MediaDBException {

        switch (itemProperty) {

            case CATEGORY_ITEM_PROPERTY_DURATION:
                mDuration = value;
                // Duration and size changes are saved to the local repository immediately, with
                // the flag false.
                PluginUtils.getLocalRepository().saveTrackItem(this, false);
                break;
            case CATEGORY_ITEM_PROPERTY_SIZE:
                mSize = value;
                PluginUtils.getLocalRepository().saveTrackItem(this, false);
                break;
            // Last-modified and last-listened values are accepted and dropped: neither stored nor
            // passed on, and 0 is returned.
            case CATEGORY_ITEM_PROPERTY_LAST_MODIFIED:
            case CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED:
                break;
            default:
                return super.setPropertyLong(itemProperty, value);
        }

        return 0;
    }
}
