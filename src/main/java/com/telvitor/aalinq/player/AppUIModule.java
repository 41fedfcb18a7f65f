/*
 * Tells shared player code which concrete activity classes to open for the base fragment,
 * category, storage chooser, information, launcher and main screens. It also picks a menu icon
 * drawable from a category item's type and forwards the current-tab check to MainActivity's static
 * method. The class keeps no state, so each method returns the same answer for the same input.
 */
package com.telvitor.aalinq.player;

import com.telvitor.aalinq.player.ui.activity.BaseFragmentActivity;
import com.telvitor.aalinq.player.ui.activity.CategoryActivity;
import com.telvitor.aalinq.player.ui.activity.MainActivity;
import com.telvitor.core.player.Interface.IAppUIModule;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.ChooseStorageActivity;
import com.telvitor.dashlinq.ui.InformationActivity;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;

public class AppUIModule implements IAppUIModule {
    @Override
    public Class getBaseFragmentActivityClass() {
        return BaseFragmentActivity.class;
    }

    @Override
    public Class getCategoryActivityClass() {
        return CategoryActivity.class;
    }

    @Override
    public Class getChooserStorageActivityClass() {
        return ChooseStorageActivity.class;
    }

    @Override
    public int getIconMenuDrawableIDByCategoryItem(CategoryItem item) {
        // The songs icon is the fallback for any type not listed below. For example, a playlist
        // item gets the playlist icon, while an item of an unlisted type keeps the songs icon.
        // Remote albums and local albums share one icon.
        int iconDrawable = R.drawable.songs_playlist_now_act;
        switch (item.getType()) {
            case CATEGORY_TYPE_REMOTE_ALBUMS:
            case CATEGORY_TYPE_ALBUMS:
                iconDrawable = R.drawable.album_playlist_now_act;
                break;
            case CATEGORY_TYPE_ARTISTS:
                iconDrawable = R.drawable.artist_playlist_now_act;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
                iconDrawable = R.drawable.playlist_playlist_now_act;
                break;
            case CATEGORY_TYPE_FOLDERS:
                iconDrawable = R.drawable.folder_playlist_now_act;
                break;
        }
        return iconDrawable;
    }

    @Override
    public Class getInformationActivityClass() {
        return InformationActivity.class;
    }

    @Override
    public Class getLauncherActivityClass() {
        return Launcher.class;
    }

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * Answered by MainActivity's static state, not by this module.
     */
    @Override
    public boolean isCurrentTab(Category category) {
        return MainActivity.isCurrentTab(category);
    }
}
