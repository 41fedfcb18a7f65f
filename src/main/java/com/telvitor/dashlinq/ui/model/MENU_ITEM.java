/*
 * Defines the context menu entries. Each entry holds an icon drawable, a title string and an
 * action string resource, with 0 where the entry has no action string. The enum travels in a
 * Parcel as its ordinal followed by those three ints. Reading it back finds the constant by its
 * ordinal and writes the three ints into that constant.
 */
package com.telvitor.dashlinq.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvitor.dashlinq.R;

public enum MENU_ITEM implements Parcelable {
    PLAY(R.drawable.cm_play_selector, R.string.play_selection,0),
    ADD_TO_PLAYLIST(R.drawable.cm_add_to_playlist_selector, R.string.add_to_playlist,0),
    PLAY_FROM_LAST_POSITION(R.drawable.cm_play_from_last_selector, R.string.play_from_save_position_playlist,0),

    RENAME(R.drawable.cm_rename_selector, R.string.rename_playlist, 0),
    DELETE(R.drawable.cm_delete_button_selector, R.string.delete_playlist, R.string.delete_playlist_action),
    SAVE(R.drawable.cm_add_to_playlist_selector, R.string.save, R.string.save_action),
    REMOVE(R.drawable.cm_delete_button_selector, R.string.remove, R.string.remove_action),
    UPDATE_COVER_ART(R.drawable.cm_update_cover_selector, R.string.update_cover_art,0),

    ADD_TO_FAVORITES(R.drawable.cm_add_to_favorites_selector, R.string.add_to_favorites, 0),
    DELETE_FROM_FAVORITES(R.drawable.cm_delete_from_favorites_selector, R.string.delete_from_favorites, 0),

    FOLLOW(R.drawable.cm_add_to_playlist_selector, R.string.follow, 0),
    UNFOLLOW(R.drawable.cm_delete_button_selector, R.string.unfollow, R.string.unfollow_action),

    DOWNLOAD_PLAYLIST(R.drawable.cm_download_button_selector, R.string.download_playlist, 0),
    CLEAN_PLAYLIST(R.drawable.cm_clean_button_selector, R.string.clean_playlist, 0);

    /**
     * These fields are not final, and a constant is a single shared instance. The setters and
     * createFromParcel therefore change that constant for every user in the process.
     */
    private int mIcon;
    private int mTitle;
    private int mAction;

    MENU_ITEM(int icon, int title, int action) {
        mIcon = icon;
        mTitle = title;
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public void setTitle(int title) {
        mTitle = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel: ordinal, then icon, then title, then
        // action.
        dest.writeInt(ordinal());
        dest.writeInt(getIcon());
        dest.writeInt(getTitle());
        dest.writeInt(getAction());
    }

    public static final Creator<MENU_ITEM> CREATOR = new Creator<MENU_ITEM>() {
        public MENU_ITEM createFromParcel(Parcel source) {
            // The ordinal indexes values(), so the constants must keep the same order on both
            // sides of the parcel. An out-of-range ordinal throws.
            MENU_ITEM item = MENU_ITEM.values()[source.readInt()];
            item.setIcon(source.readInt());
            item.setTitle(source.readInt());
            item.setAction(source.readInt());
            return item;
        }

        public MENU_ITEM[] newArray(int size) {
            return new MENU_ITEM[size];
        }
    };
}
