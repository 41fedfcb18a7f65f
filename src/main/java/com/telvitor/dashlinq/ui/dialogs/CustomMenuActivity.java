/*
 * Shows a grid context menu for one category item as a dialog activity and hands the chosen action
 * back as an activity result. onCreate reads the item, its optional parent, the category type and
 * the jump-only flag from intent extras. refreshTheme binds the views and asks the stream service
 * which actions apply, closing the activity if there are none. refreshDataIntoView fills the
 * header with the item title and either a cover or a type icon. Tapping a grid cell puts the
 * matching MENU_ITEM under CONTEXT_MENU_RESPONSE with RESULT_OK and finishes.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.cover.CoverHelper;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.cover.GlideRequest;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Logger;

import java.util.List;

public class CustomMenuActivity extends BaseDialogActivity {

    /**
     * Intent extra keys. Callers pass the item, parent, type and flag under these, and read the
     * picked action from CONTEXT_MENU_RESPONSE.
     */
    public final static String CATEGORY_ITEM = "catItem";
    public final static String PARENT_CATEGORY_ITEM = "parentCatItem";
    public final static String FRAGMENT_TYPE = "fragment_type";
    public final static String IS_JUMP_ONLY_FOLDER = "is_jump_only_folder";
    public final static String CATEGORY_ITEM_POSITION = "catItemPosition";
    public final static String CONTEXT_MENU_RESPONSE = "context_menu_response";
    public final static int CONTEXT_MENU_REQUEST = 4351;
    private CategoryItem mCategoryItem = null;
    private CategoryItem mParentCategoryItem = null;
    private TextView mTextViewTitle = null;
    private ImageView mImageView = null;
    private ImageView mIconView = null;
    /**
     * Category type of the launching list, passed to the service so it can choose the menu
     * actions.
     */
    private IMediaDB.CATEGORY_TYPE mType;
    boolean mIsJumpOnlyFolder = false;

    @Override
    public int getContentView() {
        return R.layout.custom_menu_activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The type and item are cast from serializable extras. The parent is read only when
        // present and otherwise stays null, and the service call receives it either way.
        mType = (IMediaDB.CATEGORY_TYPE) intent.getSerializableExtra(FRAGMENT_TYPE);
        mIsJumpOnlyFolder = intent.getBooleanExtra(IS_JUMP_ONLY_FOLDER, false);
        mCategoryItem = (CategoryItem) intent.getSerializableExtra(CATEGORY_ITEM);
        if (intent.hasExtra(PARENT_CATEGORY_ITEM)) {
            mParentCategoryItem = (CategoryItem) intent.getSerializableExtra(PARENT_CATEGORY_ITEM);
        }
        if (Logger.DEBUG)
            Logger.i("mCategoryItem= " + mCategoryItem.toString());
    }

    @Override
    public void refreshDataIntoView() {
        // Uses mTextViewTitle, mIconView and mImageView, which are assigned only in refreshTheme,
        // so refreshTheme must have run first.
        mTextViewTitle.setText(mCategoryItem.getTitle());
        IMediaDB.CATEGORY_TYPE type = mCategoryItem.getType();
        // Only albums, songs and tracks try a cover image. Every other type goes straight to the
        // static type icon.
        if (type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS
            || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
            || type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            mIconView.setVisibility(View.VISIBLE);
            final GlideRequest glideRequest = CoverHelper.loadCover(GlideApp.with(this), mCategoryItem);
            // A null request from CoverHelper falls back to the static icon, and so does a failed
            // load in the listener below.
            if (glideRequest != null) {
                glideRequest
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                setDefaultMenuIcon();
                                // Returning false lets Glide still pass the failure on to the
                                // target as usual, after the default icon has been shown.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide place the loaded drawable into
                                // mIconView itself.
                                return false;
                            }
                        })
                        .into(mIconView);
            } else {
                setDefaultMenuIcon();
            }
        } else {
            setDefaultMenuIcon();
        }
    }

    /**
     * Shows the type icon in mImageView and hides mIconView with INVISIBLE, so the cover slot
     * keeps its layout space.
     */
    private void setDefaultMenuIcon() {
        int icon = getIconMenuDrawableIDByCategoryItem(mCategoryItem);
        mIconView.setVisibility(View.INVISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageResource(icon);
    }

    private static int getIconMenuDrawableIDByCategoryItem(CategoryItem item) {
        // Songs, and any type without its own case such as tracks, use the songs icon. Remote
        // albums share the album icon.
        int id = R.drawable.songs_playlist_now_act;
        switch (item.getType()) {
            case CATEGORY_TYPE_ARTISTS:
                id = R.drawable.artist_playlist_now_act;
                break;
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_REMOTE_ALBUMS:
                id = R.drawable.album_playlist_now_act;
                break;
            case CATEGORY_TYPE_SONGS:
                break;
            case CATEGORY_TYPE_PLAYLISTS:
                id = R.drawable.playlist_playlist_now_act;
                break;
            case CATEGORY_TYPE_FOLDERS:
                id = R.drawable.folder_playlist_now_act;
                break;
            default:
                break;
        }
        return id;
    }

    @Override
    public void refreshTheme() {
        mTextViewTitle = (TextView) findViewById(R.id.title);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mIconView = (ImageView) findViewById(R.id.icon);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        List<MENU_ITEM> menuItems = null;
        try {
            // A service exception is only printed. menuItems stays null, so the activity finishes
            // below, just as it does for an empty list.
            menuItems = StreamServiceConnection.getService().getItemsForType(mType, mCategoryItem, mParentCategoryItem, mIsJumpOnlyFolder);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
        if (menuItems != null && menuItems.size() > 0) {
            // Cells are inflated from custom_menu_item, which must contain root_layout, icon and
            // title views for the holder and the touch listeners.
            GridViewAdapter adapter = new GridViewAdapter(this, R.layout.custom_menu_item, menuItems);
            gridView.setAdapter(adapter);
        } else {
            // With no actions to offer, the menu closes at once without calling setResult, so the
            // caller gets the default canceled result.
            finish();
        }
    }

    /**
     * Grid adapter over the menu actions. Each cell shows the action's icon and localized title
     * and returns that action when tapped.
     */
    private final class GridViewAdapter extends ArrayAdapter<MENU_ITEM> {

        private LayoutInflater mInflater = null;
        private int mRowViewResourceId = 0;
        private Context mContext;

        private GridViewAdapter(@NonNull Context context, int resource, List<MENU_ITEM> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRowViewResourceId = resource;
            mContext = context;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            HolderItem hi = null;
            View rowView = convertView;
            // View-holder reuse: a new cell is inflated once with its child views cached in the
            // tag, and a recycled cell takes the holder back from the tag.
            if (rowView == null) {
                rowView = mInflater.inflate(mRowViewResourceId, parent, false);
                RelativeLayout rootView = (RelativeLayout) rowView.findViewById(R.id.root_layout);
                ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
                TextView title = (TextView) rowView.findViewById(R.id.title);
                hi = new HolderItem(rootView, icon, title);
                rowView.setTag(hi);
            } else {
                hi = (HolderItem) rowView.getTag();
            }
            final MENU_ITEM itemData = getItem(position);
            if (itemData != null) {
                hi.mIcon.setImageResource(itemData.getIcon());
            } else {
                hi.mIcon.setImageDrawable(null);
            }
            hi.mTitle.setText(getTitleByItem(itemData));
            // The listeners are set again on every bind, so a recycled cell reports its current
            // action rather than the one it showed before.
            setTouchListener(hi, itemData);
            return rowView;
        }

        private String getTitleByItem(MENU_ITEM item) {
            int textID = 0;
            // Each of the 19 MENU_ITEM constants has its own case. The empty default title is
            // reached only by a constant added without one.
            switch (item) {
                case PLAY:
                    textID = R.string.play_selection;
                    break;
                case ADD_TO_PLAYLIST:
                    textID = R.string.add_to_playlist;
                    break;
                case PLAY_FROM_BEGINNING:
                    textID = R.string.play_from_begin_playlist;
                    break;
                case PLAY_FROM_LAST_POSITION:
                    textID = R.string.play_from_save_position_playlist;
                    break;
                case RENAME:
                    textID = R.string.rename_playlist;
                    break;
                case DELETE:
                    textID = R.string.delete_playlist;
                    break;
                case SAVE:
                    textID = R.string.save;
                    break;
                case REMOVE:
                    textID = R.string.remove;
                    break;
                case JUMP_TO_ALBUM:
                    textID = R.string.jump_to_album;
                    break;
                case JUMP_TO_ARTIST:
                    textID = R.string.jump_to_artist;
                    break;
                case JUMP_TO_FOLDER:
                	textID = R.string.jump_to_folder;
                	break;
                case UPDATE_COVER_ART:
                    textID = R.string.update_cover_art;
                    break;
                case DOWNLOAD_REMOTE_TRACK:
                    textID = R.string.download_remote_song;
                    break;
                case UNPIN_LOCAL_TRACK:
                    textID = R.string.delete_cache;
                    break;
                case SAVE_AS_PLAYLIST:
                    textID = R.string.save_as_playlist;
                    break;
                case ADD_TO_FAVORITES:
                    textID = R.string.add_to_favorites;
                    break;
                case DELETE_FROM_FAVORITES:
                    textID = R.string.delete_from_favorites;
                    break;
                case FOLLOW:
                    textID = R.string.follow;
                    break;
                case UNFOLLOW:
                    textID = R.string.unfollow;
                    break;
                default:
                    return "";
            }
            return mContext.getString(textID);
        }

        /**
         * The enum constant goes in as a serializable extra, so the caller reads it back with
         * getSerializableExtra.
         */
        private void returnResult(MENU_ITEM itemResul) {
            Intent intent = new Intent();
            intent.putExtra(CONTEXT_MENU_RESPONSE, itemResul);
            setResult(RESULT_OK, intent);
            finish();
        }

        private void setTouchListener(final HolderItem holder, final MENU_ITEM itemData) {
            holder.mRootView.setOnTouchListener(new View.OnTouchListener() {
                // Text colors are saved on ACTION_DOWN and restored on ACTION_UP. They are kept
                // per listener, so each cell restores its own colors.
                private ColorStateList mOldColors = null;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (holder.mIcon != null && holder.mTitle != null) {
                        // Press feedback: the icon is marked selected and the title turns holo
                        // light blue until the finger lifts.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.mIcon.setSelected(true);
                            mOldColors = holder.mTitle.getTextColors();
                            holder.mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.holo_blue_light));
                        } else if (MotionEvent.ACTION_UP == event.getAction()) {
                            holder.mIcon.setSelected(false);
                            if (mOldColors != null) {
                                holder.mTitle.setTextColor(mOldColors);
                            }
                            // The click fires only from here, on ACTION_UP. Because onTouch
                            // returns true for every event, the view never turns the touch into a
                            // click on its own, and performClick runs the click listener set
                            // below.
                            v.performClick();
                        }
                    }
                    return true;
                }
            });
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the action before returning it. String.valueOf prints null if the item
                    // is missing.
                    Logger.d(TAG, "[click item] [send result] = " + String.valueOf(itemData));
                    returnResult(itemData);
                }
            });
        }

        /**
         * Caches the three child views of a cell so getView does not need to look them up again
         * when the cell is reused.
         */
        private final class HolderItem {
            private RelativeLayout mRootView;
            private ImageView mIcon;
            private TextView mTitle;

            private HolderItem(RelativeLayout rootView, ImageView icon, TextView title) {
                mRootView = rootView;
                mIcon = icon;
                mTitle = title;
            }
        }
    }

    /**
     * Menu actions the service can offer. Each carries the drawable shown in its grid cell, and
     * some share one: SAVE, SAVE_AS_PLAYLIST and FOLLOW all use the add-to-playlist selector.
     */
    public enum MENU_ITEM {
        PLAY(R.drawable.cm_play_selector),
        ADD_TO_PLAYLIST(R.drawable.cm_add_to_playlist_selector),
        PLAY_FROM_BEGINNING(R.drawable.cm_play_from_begin_selector),
        PLAY_FROM_LAST_POSITION(R.drawable.cm_play_from_last_selector),
        RENAME(R.drawable.cm_rename_selector),
        DELETE(R.drawable.cm_delete_button_selector),
        SAVE(R.drawable.cm_add_to_playlist_selector),
        REMOVE(R.drawable.cm_delete_button_selector),
        JUMP_TO_ALBUM(R.drawable.cm_jump_to_album_selector),
        JUMP_TO_ARTIST(R.drawable.cm_jump_to_artist_selector),
        JUMP_TO_FOLDER(R.drawable.cm_jump_to_folder_selector),
        UPDATE_COVER_ART(R.drawable.cm_update_cover_selector),
        DOWNLOAD_REMOTE_TRACK(R.drawable.ic_logo_icon_white),
        UNPIN_LOCAL_TRACK(R.drawable.cm_unpin_selector),
        ADD_TO_FAVORITES(R.drawable.cm_add_to_favorites_selector),
        DELETE_FROM_FAVORITES(R.drawable.cm_delete_from_favorites_selector),
        SAVE_AS_PLAYLIST(R.drawable.cm_add_to_playlist_selector),
        FOLLOW(R.drawable.cm_add_to_playlist_selector),
        UNFOLLOW(R.drawable.cm_delete_button_selector);

        private int mIcon = 0;

        MENU_ITEM(int icon) {
            mIcon = icon;
        }

        public int getIcon() {
            return mIcon;
        }
    }
}
