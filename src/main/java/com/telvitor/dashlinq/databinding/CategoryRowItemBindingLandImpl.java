/*
 * Binds one category row: each setter stores a value (row item, highlight text, caching progress,
 * enabled, active item, icon size or playing state), sets its bit in a shared dirty mask and
 * requests a rebind. executeBindings later takes and clears that mask under the object's lock and
 * pushes only the affected values into the nine mapped views. Visibilities, colors, ellipsizing
 * and transition names are derived from the item's type and properties. Extra high bits set during
 * a pass record which side of a condition was taken, so later steps compute only what that side
 * needs.
 */
package com.telvitor.dashlinq.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class CategoryRowItemBindingLandImpl extends CategoryRowItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Bits 0x1 to 0x40 mark changes to item, illuminated text, caching progress, enabled, active
     * item, icon size and playing state, in that order. Bit 0x80 marks a full invalidation, and
     * every outer update mask tested in executeBindings includes it. Starting at -1 makes
     * hasPendingBindings report true until the constructor's invalidateAll narrows the mask to
     * 0x80.
     */
    private long mDirtyFlags = -1L;

    public CategoryRowItemBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private CategoryRowItemBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are tracked, which is why
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0, (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (de.hdodenhof.circleimageview.CircleImageView) bindings[2]
                , (com.telvitor.dashlinq.ui.customElements.CircleProgressBar) bindings[1]
                , (com.telvitor.customElements.FontTextView) bindings[4]
                , (com.telvitor.customElements.FontTextView) bindings[7]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.ImageView) bindings[8]
                , (com.telvitor.customElements.FontTextView) bindings[6]
                , (com.telvitor.customElements.FontTextView) bindings[3]
        );
        // Each view's tag is cleared once mapBindings has located the views, and the root is then
        // tagged with this binding.
        this.background.setTag(null);
        this.cover.setTag(null);
        this.customProgressPlaying.setTag(null);
        this.description.setTag(null);
        this.duration.setTag(null);
        this.extendedDescription.setTag(null);
        this.playingView.setTag(null);
        this.position.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // The first full bind is scheduled here so the row is filled even before any setter runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning instead of OR-ing replaces earlier bits, and 0x80 alone is enough because
            // each outer mask in executeBindings contains it.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the 0x80 full-invalidate bit, counts as pending;
            // executeBindings resets the mask to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // An unknown id returns false so the caller can tell the variable does not belong to this
        // layout. For ids 1, 11, 16 and 18 a null value is unboxed to a primitive and throws
        // NullPointerException; the item, text and size variables accept null.
        if (2 == variableId) {
            setItem((com.telvitor.dashlinq.ui.browse.model.IUICategoryItem) variable);
        } else if (13 == variableId) {
            setIlluminatedText((java.lang.String) variable);
        } else if (1 == variableId) {
            setCachingProgress((java.lang.Integer) variable);
        } else if (11 == variableId) {
            setEnabled((java.lang.Boolean) variable);
        } else if (16 == variableId) {
            setActiveItem((java.lang.Boolean) variable);
        } else if (17 == variableId) {
            setIconSize((com.telvitor.utils.Size) variable);
        } else if (18 == variableId) {
            setIsDisplayPlaying((boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Item) {
        // The field is written before the bit is set, so a pass that sees the bit also sees the
        // new value. Bit 0x1 drives transition names, type-based visibilities, texts, the cover
        // image and the duration/position rule.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setIlluminatedText(@Nullable java.lang.String IlluminatedText) {
        // Bit 0x2 re-applies the four highlighted texts but does not reload the cover or recompute
        // visibilities.
        this.mIlluminatedText = IlluminatedText;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    public void setCachingProgress(int CachingProgress) {
        // Bit 0x4 only feeds the progress ring, which a value of 0 or below hides.
        this.mCachingProgress = CachingProgress;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setEnabled(boolean Enabled) {
        // Bit 0x8 recolors description, duration, position and title and toggles the background's
        // enabled state.
        this.mEnabled = Enabled;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public void setActiveItem(boolean ActiveItem) {
        // Bit 0x10 only changes the title color, and only while enabled, since a disabled title
        // ignores the active color.
        this.mActiveItem = ActiveItem;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    public void setIconSize(@Nullable com.telvitor.utils.Size IconSize) {
        // Bit 0x20 only triggers a reload of the cover image.
        this.mIconSize = IconSize;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public void setIsDisplayPlaying(boolean IsDisplayPlaying) {
        // Bit 0x40 affects the playing icon, its animation and the duration/position visibility.
        this.mIsDisplayPlaying = IsDisplayPlaying;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable fields are registered, so no field change can
        // request a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copying and clearing under the lock keeps bits set by a setter during this pass for the
        // next pass instead of losing them.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are read once into locals so the pass works from one snapshot. A skipped block
        // leaves its local at the default, which is never pushed because each result is applied
        // only under the mask that computed it.
        com.telvitor.dashlinq.ui.browse.model.IUICategoryItem item = mItem;
        java.lang.String illuminatedText = mIlluminatedText;
        int cachingProgress = mCachingProgress;
        boolean enabled = mEnabled;
        boolean activeItem = mActiveItem;
        java.lang.String titleTransitionName = null;
        java.lang.String descriptionTransitionName = null;
        int descriptionTextVisibility = 0;
        java.lang.String coverTransitionName = null;
        android.text.TextUtils.TruncateAt descriptionTextEllipsize = null;
        boolean isTracks = false;
        com.telvitor.utils.Size iconSize = mIconSize;
        java.lang.String descriptionText = null;
        int titleColor = 0;
        int activeTitleColor = 0;
        boolean isDisplayPlaying_playingViewVisibility = mIsDisplayPlaying;
        java.lang.String durationText = null;
        int progressVisibility = 0;
        int descriptionColor = 0;
        int durationColor = 0;
        int positionColor = 0;
        java.lang.String titleText = null;
        int playingViewVisibility = 0;
        int extendedDescriptionVisibility = 0;
        int durationPositionVisibility = 0;
        boolean isArtists = false;
        boolean isNotTracks = false;
        java.lang.String positionText = null;
        com.telvitor.db.IMediaDB.CATEGORY_TYPE itemType = null;

        // The outer mask also admits illuminated text and icon size changes, but only an item
        // change or full invalidation (0x81) reads anything here.
        if ((dirtyFlags & 0xa3L) != 0) {


            if ((dirtyFlags & 0x81L) != 0) {

                // With a null item, the transition names and itemType stay null, so both type
                // tests below are false and the description ellipsizes at the end.
                if (item != null) {
                    // read the transition names and item.type
                    titleTransitionName = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
                    descriptionTransitionName = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                    coverTransitionName = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER);
                    itemType = item.getType();
                }
                isTracks = (itemType) == (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
                // Folder rows truncate the description at its start so the end of the text stays
                // visible; every other type, including a null item, truncates at the end.
                boolean isFolders = (itemType) == (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                if ((dirtyFlags & 0x81L) != 0) {
                    if (isTracks) {
                        // Bit 0x200 records a tracks row and 0x100 any other type. 0x100 later
                        // triggers the artists test, which a tracks row skips because it already
                        // shows the extended description.
                        dirtyFlags |= 0x200L;
                    } else {
                        dirtyFlags |= 0x100L;
                    }
                }
                if ((dirtyFlags & 0x81L) != 0) {
                    if (isFolders) {
                        dirtyFlags |= 0x2000L;
                    } else {
                        dirtyFlags |= 0x1000L;
                    }
                }


                // read isFolders ? TruncateAt.START : TruncateAt.END
                descriptionTextEllipsize = isFolders ? android.text.TextUtils.TruncateAt.START : android.text.TextUtils.TruncateAt.END;
            }
        }
        if ((dirtyFlags & 0x83L) != 0) {

            if ((dirtyFlags & 0x83L) != 0) {
                // Texts are read on item changes and also on highlight changes (0x2), because the
                // highlight helper needs the full strings again; a null item leaves all four null.
                if (item != null) {
                    // read item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION)
                    descriptionText = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                    // read item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION)
                    durationText = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION);
                    // read item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE)
                    titleText = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                    // read item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_POSITION)
                    positionText = item.getProperty(com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_POSITION);
                }
            }
            // Description visibility depends only on the item, so it is recomputed under 0x81 and
            // not on a highlight-only change; a null description property hides the view.
            if ((dirtyFlags & 0x81L) != 0) {
                boolean hasDescription = descriptionText != null;
                if ((dirtyFlags & 0x81L) != 0) {
                    if (hasDescription) {
                        dirtyFlags |= 0x800L;
                    } else {
                        dirtyFlags |= 0x400L;
                    }
                }
                // read (descriptionText != null) ? View.VISIBLE : View.GONE
                descriptionTextVisibility = ((hasDescription) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // The ring shows only for strictly positive progress. For example, 35 makes it visible
        // with progress 35, while 0 or a negative value hides it, though setProgress still
        // receives the raw value.
        if ((dirtyFlags & 0x84L) != 0) {

            // read cachingProgress > 0
            boolean hasCachingProgress = (cachingProgress > 0);
            if ((dirtyFlags & 0x84L) != 0) {
                if (hasCachingProgress) {
                    dirtyFlags |= 0x8000000L;
                } else {
                    dirtyFlags |= 0x4000000L;
                }
            }
            // read (cachingProgress > 0) ? View.VISIBLE : View.GONE
            progressVisibility = ((hasCachingProgress) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x98L) != 0) {

            if ((dirtyFlags & 0x88L) != 0) {
                if (enabled) {
                    dirtyFlags |= 0x80000L;
                    dirtyFlags |= 0x20000000L;
                    dirtyFlags |= 0x80000000L;
                } else {
                    dirtyFlags |= 0x40000L;
                    dirtyFlags |= 0x10000000L;
                    dirtyFlags |= 0x40000000L;
                }
            }
            // Bit 0x200000 is set only when enabled, on either an enabled or an active-item
            // change, so the active title color below is resolved only when the title will use it.
            if ((dirtyFlags & 0x98L) != 0) {
                if (enabled) {
                    dirtyFlags |= 0x200000L;
                } else {
                    dirtyFlags |= 0x100000L;
                }
            }
            // Position, description and duration share one rule: the description text color when
            // enabled and the disabled color otherwise; active state does not affect them.
            if ((dirtyFlags & 0x88L) != 0) {
                // read enabled ? getColorFromResource(position, R.color.itemDescriptionTextColor) : getColorFromResource(position, R.color.textDisabled)
                positionColor = (enabled) ? (getColorFromResource(position, com.telvitor.dashlinq.R.color.itemDescriptionTextColor)) : (getColorFromResource(position, com.telvitor.dashlinq.R.color.textDisabled));
                // read enabled ? getColorFromResource(description, R.color.itemDescriptionTextColor) : getColorFromResource(description, R.color.textDisabled)
                descriptionColor = (enabled) ? (getColorFromResource(description, com.telvitor.dashlinq.R.color.itemDescriptionTextColor)) : (getColorFromResource(description, com.telvitor.dashlinq.R.color.textDisabled));
                // read enabled ? getColorFromResource(duration, R.color.itemDescriptionTextColor) : getColorFromResource(duration, R.color.textDisabled)
                durationColor = (enabled) ? (getColorFromResource(duration, com.telvitor.dashlinq.R.color.itemDescriptionTextColor)) : (getColorFromResource(duration, com.telvitor.dashlinq.R.color.textDisabled));
            }
        }
        // The playing flag and the item (0xc1) feed the duration/position rule, while the playing
        // icon itself depends only on the flag (0xc0).
        if ((dirtyFlags & 0xc1L) != 0) {

            if ((dirtyFlags & 0xc0L) != 0) {
                if (isDisplayPlaying_playingViewVisibility) {
                    dirtyFlags |= 0x800000L;
                } else {
                    dirtyFlags |= 0x400000L;
                }
            }
            // Bit 0x100000000 marks a row that is not playing, the only case in which the tracks
            // test below is needed.
            if ((dirtyFlags & 0xc1L) != 0) {
                if (isDisplayPlaying_playingViewVisibility) {
                    dirtyFlags |= 0x200000000L;
                } else {
                    dirtyFlags |= 0x100000000L;
                }
            }
            if ((dirtyFlags & 0xc0L) != 0) {
                // read isDisplayPlaying ? View.VISIBLE : View.GONE
                playingViewVisibility = ((isDisplayPlaying_playingViewVisibility) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // itemType is read again because a playing-state change alone skips the earlier item block
        // and leaves itemType null; the guard covers a missing item.
        if ((dirtyFlags & 0x100000100L) != 0) {
            // read (item != null) ? (item.getType()) : (null)
            itemType = ((item != null) ? (item.getType()) : (null));

            // Reached only for non-tracks rows, where an artists row still shows the extended
            // description.
            if ((dirtyFlags & 0x100L) != 0) {

                    // read (itemType) == (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS)
                    isArtists = (itemType) == (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
            }
            // A null item or null type counts as not tracks, which hides duration and position.
            if ((dirtyFlags & 0x100000000L) != 0) {

                    // read (itemType) != (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS)
                    isNotTracks = (itemType) != (com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
            }
        }
        // An active row's title gets the active text color and an inactive row's title gets plain
        // white.
        if ((dirtyFlags & 0x200000L) != 0) {


            if ((dirtyFlags & 0x200000L) != 0) {
                if (activeItem) {
                    dirtyFlags |= 0x8000L;
                } else {
                    dirtyFlags |= 0x4000L;
                }
            }
            // read activeItem ? getColorFromResource(title, R.color.itemActiveTextColor) : getColorFromResource(title, android.R.color.white)
            activeTitleColor = (activeItem) ? (getColorFromResource(title, com.telvitor.dashlinq.R.color.itemActiveTextColor)) : (getColorFromResource(title, android.R.color.white));
        }
        // The extended description shows for tracks and artists rows and is gone otherwise. For
        // example, a folders row gives isTracks false and, with bit 0x100 set, isArtists false, so
        // GONE.
        if ((dirtyFlags & 0x81L) != 0) {
            // read isTracks ? true : isArtists
            boolean showExtendedDescription = ((isTracks) ? (true) : (isArtists));

            if ((dirtyFlags & 0x81L) != 0) {
                if (showExtendedDescription) {
                    dirtyFlags |= 0x20000L;
                } else {
                    dirtyFlags |= 0x10000L;
                }
            }
            // read (isTracks ? true : isArtists) ? View.VISIBLE : View.GONE
            extendedDescriptionVisibility = ((showExtendedDescription) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // A disabled title takes the disabled color regardless of active state; an enabled title
        // takes activeTitleColor from above.
        if ((dirtyFlags & 0x98L) != 0) {
            // read enabled ? activeTitleColor : getColorFromResource(title, R.color.textDisabled)
            titleColor = (enabled) ? (activeTitleColor) : (getColorFromResource(title, com.telvitor.dashlinq.R.color.textDisabled));
        }
        // Duration and position are visible only for a tracks row that is not playing. A playing
        // tracks row hides them, and so does any non-tracks row, playing or not.
        if ((dirtyFlags & 0xc1L) != 0) {

            // read isDisplayPlaying ? true : isNotTracks
            boolean hideDurationAndPosition = ((isDisplayPlaying_playingViewVisibility) ? (true) : (isNotTracks));

            if ((dirtyFlags & 0xc1L) != 0) {
                if (hideDurationAndPosition) {
                    dirtyFlags |= 0x2000000L;
                } else {
                    dirtyFlags |= 0x1000000L;
                }
            }
            // read (isDisplayPlaying ? true : isNotTracks) ? View.GONE : View.VISIBLE
            durationPositionVisibility = ((hideDurationAndPosition) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x88L) != 0) {
            this.background.setEnabled(enabled);
            this.description.setTextColor(descriptionColor);
            this.duration.setTextColor(durationColor);
            this.position.setTextColor(positionColor);
        }
        if ((dirtyFlags & 0x81L) != 0) {

            // setTransitionName exists only from API 21, so older devices get no transition names;
            // a null item sets them to null.
            if (getBuildSdkInt() >= 21) {
                // api target 21
                this.cover.setTransitionName(coverTransitionName);
                this.description.setTransitionName(descriptionTransitionName);
                this.title.setTransitionName(titleTransitionName);
            }
            this.description.setEllipsize(descriptionTextEllipsize);
            this.description.setVisibility(descriptionTextVisibility);
            this.extendedDescription.setVisibility(extendedDescriptionVisibility);
        }
        if ((dirtyFlags & 0xa1L) != 0) {

            // The cover reloads when the item or icon size changes, not on highlight or state
            // changes; both are passed as they are, including null.
            com.telvitor.dashlinq.utils.DataBindingAdapters.loadImage(this.cover, item, iconSize);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            this.customProgressPlaying.setVisibility(progressVisibility);
            this.customProgressPlaying.setProgress(cachingProgress);
        }
        if ((dirtyFlags & 0x83L) != 0) {

            // Each text is passed with the current highlight string and the illuminated color
            // resolved against its own view.
            com.telvitor.dashlinq.utils.FontTextViewHelper.setIlluminatedText(this.description, descriptionText, illuminatedText, getColorFromResource(this.description, com.telvitor.dashlinq.R.color.category_item_illuminated_text_color));
            com.telvitor.dashlinq.utils.FontTextViewHelper.setIlluminatedText(this.duration, durationText, illuminatedText, getColorFromResource(this.duration, com.telvitor.dashlinq.R.color.category_item_illuminated_text_color));
            com.telvitor.dashlinq.utils.FontTextViewHelper.setIlluminatedText(this.position, positionText, illuminatedText, getColorFromResource(this.position, com.telvitor.dashlinq.R.color.category_item_illuminated_text_color));
            com.telvitor.dashlinq.utils.FontTextViewHelper.setIlluminatedText(this.title, titleText, illuminatedText, getColorFromResource(this.title, com.telvitor.dashlinq.R.color.category_item_illuminated_text_color));
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            // Duration and position always share one visibility.
            this.duration.setVisibility(durationPositionVisibility);
            this.position.setVisibility(durationPositionVisibility);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            this.playingView.setVisibility(playingViewVisibility);

            // The animation helper receives the raw playing flag together with the visibility
            // change.
            com.telvitor.dashlinq.utils.DataBindingAdapters.updateImagePlayAnimation(this.playingView, isDisplayPlaying_playingViewVisibility);
        }
        if ((dirtyFlags & 0x98L) != 0) {

            // The title color is applied on enabled or active-item changes, or on a full
            // invalidation.
            this.title.setTextColor(titleColor);
        }
    }
}
