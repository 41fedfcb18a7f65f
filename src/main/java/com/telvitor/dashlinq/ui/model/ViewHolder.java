/*
 * Binds one list row's views to a media category item: title, description, optional extra-data
 * text, icon, play indicator and an optional caching progress ring. getHolder looks the views up
 * by id, and the constructor applies the normal colors and the type's placeholder. A caller then
 * passes the item to initHolder, which decides whether the progress ring shows. reload writes the
 * RowData text and the active state, while showCover and changeCachingProgress later refresh the
 * icon and the ring. The progress methods read mCategoryItem, which initHolder sets, so initHolder
 * should run before reload for each item.
 */
package com.telvitor.dashlinq.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.CircleProgressBar;
import com.telvitor.dashlinq.utils.Target;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.GlideRequest;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.PluginID;

import java.io.File;

public class ViewHolder {
    public static final String TAG = ViewHolder.class.getSimpleName();

    /**
     * Extra data and the progress bar may be missing from a layout and are null-checked. Title,
     * description, icon and play indicator are used without checks.
     */
    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mExtraData;
    public final ImageView mIcon;
    private final ImageView mPlayIndicator;
    private final CircleProgressBar mProgressBar;

    private Context mContext = null;
    public IMediaDB.CATEGORY_TYPE mType;
    /**
     * True while the row shows as the playing item. changeHolderActive uses it to restore the
     * normal colors only on rows that were active.
     */
    private boolean mIsPlayTrack = false;
    private CategoryItem mCategoryItem = null;

    private int mTitleColor;
    private int mTitleColorActive;
    private int mDescriptionColor;
    private int mDescriptionColorActive;

    /**
     * mType must be assigned before initStyle, because initStyle picks the placeholder from it.
     * The progress ring starts hidden until initHolder shows it.
     */
    public ViewHolder(Context context, TextView title, TextView description, TextView extraData, ImageView icon, ImageView playIndicator, CircleProgressBar progressBar, IMediaDB.CATEGORY_TYPE type) {
        mContext = context;
        mTitle = title;
        mDescription = description;
        mExtraData = extraData;
        mIcon = icon;
        mPlayIndicator = playIndicator;
        mProgressBar = progressBar;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        mType = type;
        initStyle();
    }

    /**
     * Text for one row. The fields default to empty, so an unset field clears the view instead of
     * keeping the previous row's text.
     */
    public static class RowData {
        private CharSequence mTitle = "";
        private CharSequence mDescription = "";
        private CharSequence mExtraData = "";

        public RowData() {
        }

        public RowData(String title, String description, String extraData) {
            mTitle = title;
            mDescription = description;
            mExtraData = extraData;
        }

        public CharSequence getDescription() {
            return mDescription;
        }

        public CharSequence getExtraData() {
            return mExtraData;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        public void setDescription(CharSequence description) {
            mDescription = description;
        }

        public void setExtraData(CharSequence extraData) {
            mExtraData = extraData;
        }

        public void setTitle(CharSequence title) {
            mTitle = title;
        }

        @Override
        public String toString() {
            return "RowData{" +
                    "title=" + mTitle +
                    ", description=" + mDescription +
                    ", extraData=" + mExtraData +
                    '}';
        }
    }

    /**
     * findViewById returns null for ids the layout lacks, which is why extra data and the progress
     * bar are allowed to be null.
     */
    private static ViewHolder createHolder(Context context, View view, IMediaDB.CATEGORY_TYPE type) {
        return new ViewHolder(context,
                (TextView) view.findViewById(R.id.title),
                (TextView) view.findViewById(R.id.descr),
                (TextView) view.findViewById(R.id.extra_data),
                (ImageView) view.findViewById(R.id.icon),
                (ImageView) view.findViewById(R.id.play_indicator),
                (CircleProgressBar) view.findViewById(R.id.custom_progressPlaying),
                type);
    }

    public static ViewHolder getHolder(Context context, View view, IMediaDB.CATEGORY_TYPE type) {
        return createHolder(context, view, type);
    }

    /**
     * Turning active on shows the indicator and the selected colors. Turning it off only acts when
     * the row was active, so a row that never became active keeps its current colors.
     */
    private void changeHolderActive(boolean active) {
        if (active) {
            setActivityItem(true);
            mTitle.setTextColor(mTitleColorActive);
            mDescription.setTextColor(mDescriptionColorActive);
        } else if (mIsPlayTrack) {
            setActivityItem(false);
            mTitle.setTextColor(mTitleColor);
            mDescription.setTextColor(mDescriptionColor);
        }
    }

    /**
     * For example, ARTISTS with active true gives artists_placeholder_activ. STATIONS gives the
     * same radio image either way, and unlisted types fall back to the song icons.
     */
    public static int getPlaceholder(IMediaDB.CATEGORY_TYPE type, boolean active) {
        switch (type) {
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_YOUR_MUSIC:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                return active ? R.drawable.folder_placeholder_activ : R.drawable.folder_placeholder;
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_TRACKS:
                return active ? R.drawable.song_icon_green : R.drawable.song_icon_gray;
            case CATEGORY_TYPE_ARTISTS:
                return active ? R.drawable.artists_placeholder_activ : R.drawable.artists_placeholder;
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_NEW_RELEASES:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                return active ? R.drawable.albums_placeholder_activ : R.drawable.albums_placeholder;
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_CHARTS:
                return active ? R.drawable.playlist_icon_green : R.drawable.playlist_icon_gray;
            case CATEGORY_TYPE_STATIONS:
                return R.drawable.radio_default_normal;
            default:
                return active ? R.drawable.song_icon_green : R.drawable.song_icon_gray;
        }
    }

    /**
     * Offline items, whose offline property is 1, show their stored cache progress. Other tracks
     * show 100 if their file exists on disk and 0 if it does not. Any other item leaves the ring
     * unchanged.
     */
    private void initCachingProgressView() {
        if (mProgressBar == null || mCategoryItem == null) {
            return;
        }
        if (mCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1) {
            mProgressBar.setProgress(mCategoryItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS));
        } else  if (mCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            // The cast assumes that every item of type TRACKS is a TrackCategoryItem.
            if (isExistsFileByTrack((TrackCategoryItem) mCategoryItem)) {
                mProgressBar.setProgress(100);

            } else {
                mProgressBar.setProgress(0);
            }
        }
    }

    /**
     * Needs mContext and mType to be set already. It applies the normal colors, the unselected
     * placeholder and a hidden play indicator.
     */
    private void initStyle () {
        mTitleColor = ContextCompat.getColor(mContext, R.color.list_item_title_normal);
        mTitleColorActive = ContextCompat.getColor(mContext, R.color.list_item_title_selected);
        mDescriptionColor = ContextCompat.getColor(mContext, R.color.list_item_subtitle_normal);
        mDescriptionColorActive = ContextCompat.getColor(mContext, R.color.list_item_subtitle_selected);
        setDefaultStyleText();
        setDefaultHolderIcon(false);
        mPlayIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Only songs and tracks show extra data. The view is touched only when its visibility would
     * actually change.
     */
    private void initVisibleExtraData(IMediaDB.CATEGORY_TYPE type) {
        int visibility = View.GONE;
        switch (type) {
            default:
                visibility = View.GONE;
                break;
            case CATEGORY_TYPE_SONGS:
            case CATEGORY_TYPE_TRACKS:
                visibility = View.VISIBLE;
                break;
        }
        if (mExtraData != null && mExtraData.getVisibility() != visibility) {
            mExtraData.setVisibility(visibility);
        }
    }

    private static boolean isExistsFileByTrack(TrackCategoryItem track) {
        // Uses getURL() as the parent directory and getFileName() as the child path.
        return (new File(track.getURL(), track.getFileName()).exists());
    }

    /**
     * Extra data visibility here follows the text, shown only when it is non-empty, and overrides
     * the type-based choice made by initVisibleExtraData.
     */
    private void refreshRow(RowData rowData) {
        if (mProgressBar != null) {
            initCachingProgressView();
        }
        if (mExtraData != null) {
            mExtraData.setVisibility( (TextUtils.isEmpty(rowData.mExtraData)) ? View.GONE : View.VISIBLE);
            mExtraData.setText(rowData.mExtraData);
        }
        mTitle.setText(rowData.mTitle);
        mDescription.setText(rowData.mDescription);
    }

    /**
     * Writes the row text and progress, then applies or clears the active state.
     */
    public void reload(ViewHolder.RowData rowData, boolean isActiveItem) {
        refreshRow(rowData);
        changeHolderActive(isActiveItem);
    }

    private void setActivityItem(boolean isPlayTrack) {
        mIsPlayTrack = isPlayTrack;
        mPlayIndicator.setVisibility(isPlayTrack ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clears mIcon through CoverHelper, then shows the placeholder for the holder's own type.
     */
    private void setDefaultHolderIcon(boolean isSelected) {
        CoverHelper.clearView(mContext, mIcon);
        mIcon.setImageResource(getPlaceholder(mType, isSelected));
        initVisibleExtraData(mType);
    }

    /**
     * The placeholder comes from the given type, but extra data visibility still follows mType.
     */
    public void setDefaultHolderIcon(boolean isSelected, IMediaDB.CATEGORY_TYPE type) {
        CoverHelper.clearView(mContext, mIcon);
        mIcon.setImageResource(getPlaceholder(type, isSelected));
        initVisibleExtraData(mType);
    }

    /**
     * Shows the item's placeholder, then its cover once it is loaded.
     */
    public void showCover(CategoryItem item, boolean active) {
        // When loadCover returns null, the placeholder set here stays. Otherwise Glide shows the
        // same placeholder until the cover is ready.
        setDefaultHolderIcon(active, item.getType());
        final GlideRequest request = CoverHelper.loadCover(GlideApp.with(mContext), item);
        if (request != null) {
            request.placeholder(getPlaceholder(item.getType(), active)).into(mIcon);
        }
    }

    private void setDefaultStyleText() {
        mTitle.setTextColor(mTitleColor);
        mDescription.setTextColor(mDescriptionColor);
        if (mExtraData != null) {
            mExtraData.setTextColor(mDescriptionColor);
        }
    }

    public CategoryItem getHolderCategoryItem() {
        return mCategoryItem;
    }

    /**
     * A load is outdated when the icon's tag is not a CategoryItem with the same type and ID as
     * the loaded item, which means the row now shows another item.
     */
    private Target mTarget = new Target() {

        @Override
        public boolean isOutdatedTask(CategoryItem holder) {
            Object iconHolder = mIcon.getTag();
            if (iconHolder instanceof CategoryItem) {
                CategoryItem viewHolder = (CategoryItem) iconHolder;
                if (viewHolder.getType() == holder.getType() && viewHolder.getID() == holder.getID()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onBitmapLoaded(CategoryItem holder, Bitmap bitmap) {
            super.onBitmapLoaded(holder, bitmap);
            // Skips bitmaps that are outdated or already recycled, since a recycled bitmap cannot
            // be drawn.
            if (!isOutdatedTask(holder) && !bitmap.isRecycled()) {
                mIcon.setImageBitmap(bitmap);
            }
        }

        @Override
        public int customHashCode() {
            return 285212677;
        }
    };

    /**
     * Shows the ring for offline items and, when the current plugin is GMUSIC, for every track,
     * then fills it from the item. A null item only updates mType and mCategoryItem.
     */
    public void initHolder(IMediaDB.CATEGORY_TYPE type, CategoryItem item) {
        mType = type;
        mCategoryItem = item;
        boolean isGMusic = StreamServiceConnection.get().getPlugin() == PluginID.GMUSIC;
        boolean isOfflineItem = item != null && item.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) == 1;
        if (item != null && (isOfflineItem || item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS && isGMusic)) {
            if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            initCachingProgressView();
        }
    }

    /**
     * Applies only while the ring is visible, only for the same item as judged by itemEquals, and
     * only for values from 0 to 100. For example, 150 or -1 is ignored and the ring keeps its
     * value.
     */
    public void changeCachingProgress(CategoryItem categoryItem, int percent) {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            if (mCategoryItem != null && categoryItem != null && categoryItem.itemEquals(mCategoryItem)) {
                if (percent >= 0 && percent <= 100) {
                    mProgressBar.setProgress(percent);
                }
            }
        }
    }
}
