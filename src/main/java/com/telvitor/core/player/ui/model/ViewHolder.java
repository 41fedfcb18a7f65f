/*
 * Binds one list row's views to a category item: createHolder finds the title, description,
 * extra-data, icon, play-indicator and progress views by id, and the holder recolors them for the
 * normal or active state. refreshRow and reload write RowData text, shortened to the parent's
 * width, while showCover first shows a placeholder and then loads a cached cover with Picasso or
 * queues a CoverTask. For track rows under the Plugin.GMUSIC plugin, the holder registers with
 * EventBusManager and moves its circular progress bar from progress events until the file exists
 * or progress reaches 100. initCachingProgressView reads the item stored by initHolder, so
 * initHolder must run first.
 */
package com.telvitor.core.player.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.ui.widget.CircleProgressBar;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.core.player.utils.cache.CoverManager;
import com.telvitor.core.player.utils.cache.CoverTask;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.Plugin;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ViewHolder implements IUpdate {

    public static final String TAG = ViewHolder.class.getSimpleName();
    /**
     * True while the play indicator is shown; changeHolderActive resets colors on deactivation
     * only when this is set.
     */
    public boolean isPlayTrack = false;
    public final RelativeLayout background;
    public final TextView title;
    public final TextView description;
    public final TextView extraData;
    public final ImageView icon;
    public final ImageView play_indicator;
    public final CircleProgressBar mProgressBar;
    public IMediaDB.CATEGORY_TYPE type;
    private Context mContext;
    /**
     * Track id whose progress events this row shows; stays -1 until initCachingProgressView sees a
     * track item.
     */
    private int itemTrackID = -1;
    private int mTitleColor;
    private int mTitleColorActive;
    private int mDescriptionColor;
    private int mDescriptionColorActive;
    /**
     * Mirrors registration with EventBusManager, so register and unregister are each called only
     * when the state actually changes.
     */
    private boolean isRegister = false;
    private CategoryItem mCategoryItem = null;

    /**
     * Runs initStyle at once, so context must be non-null and type must be non-null, because the
     * switch in setDefaultHolderIcon throws on a null enum.
     */
    public ViewHolder(Context context, RelativeLayout background, TextView title, TextView description,
                      TextView extraData, ImageView icon, ImageView play_indicator,
                      CircleProgressBar mProgressBar, IMediaDB.CATEGORY_TYPE type) {
        mContext = context;
        this.background = background;
        this.title = title;
        this.description = description;
        this.extraData = extraData;
        this.icon = icon;
        this.play_indicator = play_indicator;
        this.mProgressBar = mProgressBar;
        this.type = type;
        initStyle();
    }

    /**
     * A layout lacking one of these ids yields null for that view; extraData is null-checked at
     * every use and mProgressBar before any registration.
     */
    private static ViewHolder createHolder(Context context, View v, IMediaDB.CATEGORY_TYPE type) {
        return new ViewHolder(context,
                (RelativeLayout) v.findViewById(R.id.background),
                (TextView) v.findViewById(R.id.title),
                (TextView) v.findViewById(R.id.descr),
                (TextView) v.findViewById(R.id.extra_data),
                (ImageView) v.findViewById(R.id.icon),
                (ImageView) v.findViewById(R.id.play_indicator),
                (CircleProgressBar) v.findViewById(R.id.custom_progressPlaying),
                type);
    }

    /**
     * Builds a new holder on every call; nothing here stores it on the view, so reuse is up to the
     * caller.
     */
    public static ViewHolder getHolder(Context context, View view, IMediaDB.CATEGORY_TYPE type) {
        return createHolder(context, view, type);
    }

    /**
     * Treats the track URL as the parent directory and checks whether the file name exists inside
     * it.
     */
    private boolean isExistsFileByTrack(Track track) {
        return new File(track.getURL(), track.getFileName()).exists();
    }

    private void setDefaultStyleText() {
        title.setTextColor(mTitleColor);
        description.setTextColor(mDescriptionColor);
        if (extraData != null)
            extraData.setTextColor(mDescriptionColor);
    }


    /**
     * Active shows the play indicator and switches both texts to the selected colors; inactive
     * undoes that only when the indicator is currently shown, otherwise nothing is touched.
     */
    public void changeHolderActive(boolean isActiv) {
        if (isActiv) {
            setActivityItem(true);
            title.setTextColor(mTitleColorActive);
            description.setTextColor(mDescriptionColorActive);
        } else if (isPlayTrack) {
            setActivityItem(false);
            title.setTextColor(mTitleColor);
            description.setTextColor(mDescriptionColor);
        }
    }

    public CategoryItem getHolderCategoryItem() {
        return mCategoryItem;
    }

    /**
     * Maps a category to a drawable id, picking the active variant when asked; stations use one
     * drawable for both states and unlisted types fall back to the song icons.
     */
    public int getPlaceholder(IMediaDB.CATEGORY_TYPE category_type, boolean active) {
        int placeholderId;
        switch (category_type) {
            case CATEGORY_TYPE_YOUR_MUSIC:
                placeholderId = (active ? R.drawable.folder_placeholder_activ : R.drawable.folder_placeholder);
                break;
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_GENRES_AND_MOODS:
                placeholderId = (active ? R.drawable.folder_placeholder_activ : R.drawable.folder_placeholder);
                break;
            case CATEGORY_TYPE_TRACK:
            case CATEGORY_TYPE_SONGS:
                placeholderId = (active ? R.drawable.song_icon_green : R.drawable.song_icon_gray);
                break;
            case CATEGORY_TYPE_CHARTS:
            case CATEGORY_TYPE_PLAYLISTS:
                placeholderId = (active ? R.drawable.playlist_icon_green : R.drawable.playlist_icon_gray);
                break;
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
            case CATEGORY_TYPE_NEW_RELEASES:
                placeholderId = (active ? R.drawable.albums_placeholder_activ : R.drawable.albums_placeholder);
                break;
            case CATEGORY_TYPE_ARTISTS:
                placeholderId = (active ? R.drawable.artists_placeholder_activ : R.drawable.artists_placeholder);
                break;
            case CATEGORY_TYPE_STATIONS:
                placeholderId = (active ? R.drawable.radio_default_normal : R.drawable.radio_default_normal);
                break;
            default:
                placeholderId = (active ? R.drawable.song_icon_green : R.drawable.song_icon_gray);
                break;
        }
        return placeholderId;
    }

    // Cuts the text to the width of the view's parent and appends an ellipsis
    public CharSequence getSubStringByView(TextView view, CharSequence text) {
        // Only String text is shortened; other CharSequence types, and any text while the parent's
        // width is still 0 before layout, pass unchanged. breakText returns how many characters
        // fit: with 20 characters and 12 fitting, the result is the first 10 plus " ...", and with
        // 2 or fewer fitting no characters are dropped before the suffix. The cast throws if the
        // parent is not a LinearLayout.
        LinearLayout parent = (LinearLayout) view.getParent();
        int viewWidth = parent.getWidth();
        if (viewWidth > 0) {
            TextPaint paint = view.getPaint();
            if (text instanceof String) {
                int l;
                if ((l = paint.breakText((String) text, true, viewWidth, null)) < ((String) text).length()) {
                    text = ((String) text).substring(0, ((l > 2) ? l - 2 : l)) + " ...";
                }
            }
        }
        return text;
    }

    public void initCachingProgressView() {
        // Needs mCategoryItem set, which only initHolder does; rows without a progress bar or with
        // a non-track item are left unchanged.
        if (mProgressBar != null && mCategoryItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
            Track track = (Track) mCategoryItem;
            // A file already on disk counts as fully cached, so the bar shows 100 and listening
            // stops; otherwise the bar starts at 0 and the holder listens for progress.
            if (isExistsFileByTrack(track)) {
                mProgressBar.setProgress(100);
                if (isRegister) {
                    EventBusManager.unregisterEventListener(this);
                    isRegister = false;
                }
            } else {
                mProgressBar.setProgress(0);
                if (!isRegister) {
                    EventBusManager.registerEventListener(this);
                    isRegister = true;
                }
            }
            // Recorded so onEventMainThread can match events to this row; a reused holder then
            // follows its new track.
            itemTrackID = track.getID();
        }
    }

    public void initHolder(IMediaDB.CATEGORY_TYPE type, CategoryItem cItem) {
        this.type = type;
        this.mCategoryItem = cItem;
        // Caching progress is set up only for track items while the player's plugin id equals
        // Plugin.GMUSIC; other items just replace the stored type and item.
        if (cItem != null && cItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACK) {
            if (App.getPlayerManager().getPluginId() == Plugin.GMUSIC)
                initCachingProgressView();
        }
    }

    /**
     * Re-reads the four colors from resources, then resets the text colors, shows the inactive
     * placeholder for the current type and hides the play indicator.
     */
    public void initStyle() {
        mTitleColor = mContext.getResources().getColor(R.color.list_item_title_normal);
        mTitleColorActive = mContext.getResources().getColor(R.color.list_item_title_selected);
        mDescriptionColor = mContext.getResources().getColor(R.color.list_item_subtitle_normal);
        mDescriptionColorActive = mContext.getResources().getColor(R.color.list_item_subtitle_selected);
        setDefaultStyleText();
        setDefaultHolderIcon(false);
        play_indicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the bar only for events that carry this row's track id; an event id of -1 never moves
     * it. Progress uses the same 0 to 100 scale that initCachingProgressView sets.
     */
    public void onEventMainThread(EventBusManager.ProgressEvent event) {
        final int trackID = event.getTrackID();
        final int progressCaching = event.getProgressCaching();
        if (event.getTrackID() != -1) {
            if (itemTrackID == trackID) {
                mProgressBar.setProgress(progressCaching);
            }
        }
        // An event for this row's track that reaches 100 unregisters this holder.
        if (progressCaching == 100 && itemTrackID == trackID) {
            if (isRegister) {
                EventBusManager.unregisterEventListener(this);
                isRegister = false;
            }
        }
    }

    @Override
    public void onUpdate(CoverTask coverTask) {
        // Hands the task to CoverManager together with a fixed state code.
        CoverManager.getInstance().handleState(coverTask, 65281);
    }

    public void refreshRow(final RowData rowData) {
        if (extraData != null)
            extraData.setText(rowData.extraData);
        // Empty or null text is set without shortening; other text is cut to the parent's width,
        // so it is only shortened once layout has given that parent a width.
        CharSequence sTitle = TextUtils.isEmpty(rowData.title) ? rowData.title : getSubStringByView(title, rowData.title);
        title.setText(sTitle);
        CharSequence sDescription = TextUtils.isEmpty(rowData.description) ? rowData.description : getSubStringByView(description, rowData.description);
        description.setText(sDescription);
    }

    /**
     * Text is written first and the active state applied last, so the colors match the state
     * passed in.
     */
    public void reload(RowData rowData, boolean active) {
        refreshRow(rowData);
        changeHolderActive(active);
    }

    public void setActiveView(boolean activeView) {
        changeHolderActive(activeView);
    }

    /**
     * Toggles only the flag and the indicator; text colors are left to changeHolderActive.
     */
    public void setActivityItem(boolean playTrack) {
        isPlayTrack = playTrack;
        play_indicator.setVisibility(playTrack ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Icon and extra-data visibility both follow the holder's own type; extra data is shown only
     * for track and song rows, and unlisted types keep their current visibility.
     */
    public void setDefaultHolderIcon(boolean active) {
        int placeholderId = getPlaceholder(type, active);
        icon.setImageResource(placeholderId);
        switch (type) {
            case CATEGORY_TYPE_YOUR_MUSIC:
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_STATIONS:
                setVisibleExtraData(View.GONE);
                break;
            case CATEGORY_TYPE_TRACK:
            case CATEGORY_TYPE_SONGS:
                setVisibleExtraData(View.VISIBLE);
                break;
            case CATEGORY_TYPE_ALBUMS:
                setVisibleExtraData(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The icon comes from iconType, but extra-data visibility still follows the holder's type;
     * compared with the one-argument form, this one also hides remote albums and leaves playlists
     * and artists unchanged.
     */
    public void setDefaultHolderIcon(boolean active, IMediaDB.CATEGORY_TYPE iconType) {
        int placeholderId = getPlaceholder(iconType, active);
        icon.setImageResource(placeholderId);
        switch (type) {
            case CATEGORY_TYPE_YOUR_MUSIC:
            case CATEGORY_TYPE_FOLDERS:
            case CATEGORY_TYPE_STATIONS:
                setVisibleExtraData(View.GONE);
                break;
            case CATEGORY_TYPE_TRACK:
            case CATEGORY_TYPE_SONGS:
                setVisibleExtraData(View.VISIBLE);
                break;
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                setVisibleExtraData(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Calls setVisibility only when the value differs, and does nothing for rows that have no
     * extra-data view.
     */
    public void setVisibleExtraData(int visibility) {
        if (extraData != null)
            if (extraData.getVisibility() != visibility)
                extraData.setVisibility(visibility);
    }

    public void showCover(CategoryItem cItem, boolean active) {
        IMediaDB.CATEGORY_TYPE type = cItem.getType();
        // The placeholder goes in first, so the icon shows this item's placeholder rather than an
        // earlier image while loading or when no cover can be read.
        setDefaultHolderIcon(active, type);

        // Stop here if the item's cover can't be read
        try {
            cItem.getCover();
        } catch (MediaDBException mdbe) {
            return;
        }

        final File pathCover = BuildCache.getCoverFile(cItem);
        // A cached cover on disk has its modification time set to now, then Picasso loads it as
        // RGB_565, which has no alpha and uses two bytes per pixel, tagged with the context so its
        // requests can be paused or cancelled together.
        if (pathCover != null && pathCover.exists()) {
            pathCover.setLastModified(System.currentTimeMillis());
            Picasso.with(mContext)
                    .load(pathCover)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(getPlaceholder(cItem.getType(), false))
                    .tag(mContext)
                    .into(icon);
        } else {
            // With no cached file, a CoverTask built with this holder is queued through BuildCache
            // and the placeholder stays in the meantime.
            BuildCache.addTaskShowCover(new CoverTask(mContext, cItem, this, this));
        }
    }

    /**
     * Text for one row; each field starts as an empty string, while the three-argument constructor
     * stores its arguments as given, null included.
     */
    public static class RowData {
        private CharSequence title = "";
        private CharSequence description = "";
        private CharSequence extraData = "";

        public RowData() {

        }

        public RowData(String s1, String s2, String s3) {
            title = s1;
            description = s2;
            extraData = s3;
        }

        public CharSequence getDescription() {
            return description;
        }

        public CharSequence getExtraData() {
            return extraData;
        }

        public CharSequence getTitle() {
            return title;
        }

        public void setDescription(CharSequence description) {
            this.description = description;
        }

        public void setExtraData(CharSequence extraData) {
            this.extraData = extraData;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }
    }
}
