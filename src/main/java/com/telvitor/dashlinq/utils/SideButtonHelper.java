/*
 * Decides which action each of the two player side buttons shows and performs for a media item,
 * maps actions to drawable icons, tells whether an action is currently active, stores the user's
 * choice and forwards clicks to the stream service. getButton reads the stored choice from the
 * global plugin preferences, keeps it only if getSupportedButton lists it for the item, and
 * otherwise falls back to the fixed per-side default from getSideUIButton. The icon and selection
 * lookups resolve the button through getButton, so they follow the same fallback. setButton writes
 * the int that getButton later reads, under the key held by each SIDE_BUTTON constant.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.os.Bundle;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPath;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SideButtonHelper {

    /**
     * Bundle keys under which sendClickEvent packs the clicked button, item and path for the
     * service's click handler.
     */
    public static final String EXTRA_ONCLICK_ITEM_TYPE = "EXTRA_ONCLICK_ITEM_TYPE";
    public static final String EXTRA_ONCLICK_CATEGORY_ITEM = "EXTRA_ONCLICK_CATEGORY_ITEM";
    public static final String EXTRA_ONCLICK_MEDIA_PATH = "EXTRA_ONCLICK_MEDIA_PATH";

    /**
     * Never returns null for a valid side. For example, if the stored value equals RANDOM and the
     * item is a track, RANDOM is returned; if the item is null, the supported list is empty and
     * the left side yields REPLAY.
     */
    public static IStreamService.UI_BUTTON getButton(CategoryItem item, SIDE_BUTTON sideButton) {
        int value;
        try {
            PluginPreferences raw_params = StreamServiceConnection.getService().getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            // -1 marks "no stored choice"; it is also used when the preferences object is null or
            // the service is not initialized.
            value = raw_params != null ? raw_params.getInt(sideButton.getValue(), -1) : -1;
        } catch (IStreamService.NotInitializedException e) {
            Logger.e(e.getMessage());
            value = -1;
        }

        // A stored choice is used only if the item still supports it
        if (value != -1) {
            for (IStreamService.UI_BUTTON btn : getSupportedButton(item)) {
                if (btn.getValue() == value)
                    return btn;
            }
        }

        // REPLAY and REWIND are never in the supported list, so a stored REPLAY or REWIND is never
        // matched above and the side's own default applies instead.
        return getSideUIButton(sideButton);
    }

    /**
     * Every SIDE_BUTTON constant needs a case here, because any other value ends in the
     * RuntimeException.
     */
    public static IStreamService.UI_BUTTON getSideUIButton(SIDE_BUTTON sideButton) {
        switch (sideButton) {
            case SIDE_BUTTON_LEFT:
                return IStreamService.UI_BUTTON.UI_BUTTON_REPLAY;
            case SIDE_BUTTON_RIGHT:
                return IStreamService.UI_BUTTON.UI_BUTTON_REWIND;
            default:
                throw new RuntimeException("side button not supported");
        }
    }

    /**
     * Only track categories get buttons; a null item or any other category type gives an empty
     * list, which makes getButton fall back to the side default.
     */
    public static List<IStreamService.UI_BUTTON> getSupportedButton(CategoryItem item) {
        List<IStreamService.UI_BUTTON> mSupportedButtons = new ArrayList<>();

        if (item == null)
            return mSupportedButtons;

        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            List<IStreamService.UI_BUTTON> mSupportedAdditionalButtons = getSupportedAdditionalButtons(item);
            mSupportedButtons.addAll(mSupportedAdditionalButtons);
        }
        return mSupportedButtons;
    }

    /**
     * For tracks, RANDOM and REPEAT always come first, then one button per matching property in
     * the order getSupportedProperties returns them. A MediaDBException keeps the two buttons
     * already added and is only logged.
     */
    public static List<IStreamService.UI_BUTTON> getSupportedAdditionalButtons(CategoryItem item) {
        List<IStreamService.UI_BUTTON> mSupportedButtons = new ArrayList<>();

        if (item == null)
            return mSupportedButtons;

        if (item.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_RANDOM);
            mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_REPEAT);
            try {
                List<IMediaDB.CATEGORY_ITEM_PROPERTY> mSupportedItemProperties = item.getSupportedProperties();
                for (IMediaDB.CATEGORY_ITEM_PROPERTY property : mSupportedItemProperties) {
                    if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) {
                        mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE);
                    } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) {
                        mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_RECORD);
                    } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED) {
                        mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_LIKE);
                    } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED) {
                        mSupportedButtons.add(IStreamService.UI_BUTTON.UI_BUTTON_DISLIKE);
                    }
                }
            } catch (MediaDBException e) {
                Logger.i(e.getMessage());
            }
        }
        return mSupportedButtons;
    }

    /**
     * Enum constants without a case fall through to the shuffle icon below; a null button throws
     * NullPointerException at the switch.
     */
    public static int getIcon(IStreamService.UI_BUTTON button) {
        switch (button) {
            case UI_BUTTON_RANDOM:
                return R.drawable.ic_shuffle_white_24dp;
            case UI_BUTTON_REPEAT:
                return R.drawable.ic_loop_white_24dp;
            case UI_BUTTON_FAVORITE:
                return R.drawable.ic_star_border_white_24dp;
            case UI_BUTTON_RECORD:
                return R.drawable.ic_voicemail_white_24dp;
            case UI_BUTTON_LIKE:
                return R.drawable.ic_thumb_up_white_24dp;
            case UI_BUTTON_DISLIKE:
                return R.drawable.ic_thumb_down_white_24dp;
            case UI_BUTTON_REPLAY:
                return R.drawable.ic_rewind_backwards_30;
            case UI_BUTTON_REWIND:
                return R.drawable.ic_rewind_forward_30;
        }
        return R.drawable.ic_shuffle_white_24dp;
    }

    /**
     * Resolves the button with the same stored-choice-or-default rule as getButton, then maps it
     * to its icon.
     */
    public static int getButtonIcon(CategoryItem tack, SIDE_BUTTON sideButton) {
        return getButtonIcon(getButton(tack, sideButton));
    }

    public static int getButtonIcon(IStreamService.UI_BUTTON button) {
        return SideButtonHelper.getIcon(button);
    }

    /**
     * A null state passes a null track, so getButton returns the side default.
     */
    public static boolean isSelectedButton(SIDE_BUTTON sideButton, IMediaControl.MediaState state) {
        CategoryItem track = state != null ? state.mTrack : null;
        IStreamService.UI_BUTTON button = getButton(track, sideButton);
        return isSelectedButton(state, button);
    }

    /**
     * Property buttons are active when the track's property value is nonzero. They are false when
     * state or its track is null. REPLAY, REWIND and any button without a case are always false.
     * Repeat and random are decided by MediaUtils, which may receive a null state.
     */
    public static boolean isSelectedButton(IMediaControl.MediaState state, IStreamService.UI_BUTTON button) {
        boolean isActive = false;
        switch (button) {
            case UI_BUTTON_REPEAT:
                isActive = MediaUtils.isRepeat(state);
                break;
            case UI_BUTTON_RANDOM:
                isActive = MediaUtils.isRandom(state);
                break;
            case UI_BUTTON_FAVORITE:
                if (state != null && state.mTrack != null) {
                    long isFavor = state.mTrack.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
                    isActive = isFavor != 0;
                }
                break;
            case UI_BUTTON_RECORD:
                if (state != null && state.mTrack != null) {
                    long record = state.mTrack.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD);
                    isActive = record != 0;
                }
                break;
            case UI_BUTTON_LIKE:
                if (state != null && state.mTrack != null) {
                    long likes = state.mTrack.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LIKED);
                    isActive = likes != 0;
                }
                break;
            case UI_BUTTON_DISLIKE:
                if (state != null && state.mTrack != null) {
                    long disliked = state.mTrack.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DISLIKED);
                    isActive = disliked != 0;
                }
                break;
        }
        return isActive;
    }

    /**
     * Nothing is caught here, so a failure declared as StreamServiceException reaches the caller,
     * unlike in getButton and setButton.
     */
    public static void sendClickEvent(Context ctx, CategoryItem categoryItem, MediaPath mediaPath, IStreamService.UI_BUTTON button) throws IStreamService.StreamServiceException {
        // Each value is stored with putSerializable, so the button, item and path must all be
        // Serializable when the bundle is written out.
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_ONCLICK_ITEM_TYPE, button);
        extras.putSerializable(EXTRA_ONCLICK_CATEGORY_ITEM, categoryItem);
        extras.putSerializable(EXTRA_ONCLICK_MEDIA_PATH, mediaPath);
        StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_ONCLICK_ITEM, ctx, extras);
    }

    /**
     * Stores the button's int under the side's key, which is the value getButton compares against.
     * If the service is not initialized or the preferences are null, nothing is stored and the old
     * choice stays.
     */
    public static void setButton(SIDE_BUTTON side_button, IStreamService.UI_BUTTON button) {
        try {
            PluginPreferences raw_params = StreamServiceConnection.getService().getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
            if (raw_params != null) {
                // The stored choice is not checked against any item here; getButton checks it on
                // every read instead.
                raw_params.applyInt(side_button.getValue(), button.getValue());
            }
        } catch (IStreamService.NotInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer.MIN_VALUE marks "no matching side"; only a null or an unhandled side returns the
     * empty string.
     */
    public static String getTagByButton(Context ctx, SIDE_BUTTON sideButton, boolean enabled) {
        int resId = Integer.MIN_VALUE;
        if (sideButton == SIDE_BUTTON.SIDE_BUTTON_LEFT)
            resId = enabled ? R.string.tag_side_button_left_on : R.string.tag_side_button_left_off;
        else if (sideButton == SIDE_BUTTON.SIDE_BUTTON_RIGHT)
            resId = enabled ? R.string.tag_side_button_right_on : R.string.tag_side_button_right_off;

        return resId != Integer.MIN_VALUE ? ctx.getString(resId) : "";
    }

    /**
     * Each constant carries the preferences key under which its chosen button's int is saved and
     * read.
     */
    public enum SIDE_BUTTON {
        SIDE_BUTTON_LEFT("side_left_button"),
        SIDE_BUTTON_RIGHT("side_right_button");

        private String mValue;

        SIDE_BUTTON(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
