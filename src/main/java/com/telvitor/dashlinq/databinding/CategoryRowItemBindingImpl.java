/*
 * Binds a category row's cover, caching progress circle, title, description, extended description,
 * duration and position views to an IUICategoryItem and a few display flags. Each setter stores
 * its value, ORs a dirty bit into mDirtyFlags under the object's lock and requests a rebind.
 * executeBindings later takes and clears those bits and updates only the views whose inputs
 * changed. The item's type decides whether the extended description shows and which end of the
 * description is ellipsized. enabled and activeItem choose the text colours, and illuminatedText
 * is passed along with every text field to FontTextViewHelper.
 */
package com.telvitor.dashlinq.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.customElements.CircleProgressBar;
import com.telvitor.dashlinq.utils.DataBindingAdapters;
import com.telvitor.dashlinq.utils.FontTextViewHelper;
import com.telvitor.db.IMediaDB;
import com.telvitor.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

public class CategoryRowItemBindingImpl extends CategoryRowItemBinding  {

    /**
     * Both tables stay null because the row includes no other layouts and marks no extra views by
     * id, so mapBindings fills its array of eight only from the tagged views in the layout.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public CategoryRowItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns an Object array of eight entries, and the private constructor casts
        // each index to its view type, so the indices must match the layout's view tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private CategoryRowItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 tells the superclass that no observable fields are watched, which is why
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (ConstraintLayout) bindings[0]
            , (CircleImageView) bindings[2]
            , (CircleProgressBar) bindings[1]
            , (FontTextView) bindings[4]
            , (FontTextView) bindings[7]
            , (LinearLayout) bindings[5]
            , null
            , (FontTextView) bindings[6]
            , (FontTextView) bindings[3]
            );
        // Clears the tags that were used to locate each view during mapBindings; setRootTag then
        // marks the root with this binding.
        this.background.setTag(null);
        this.cover.setTag(null);
        this.customProgressPlaying.setTag(null);
        this.description.setTag(null);
        this.duration.setTag(null);
        this.extendedDescription.setTag(null);
        this.position.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Makes the first pass set every dependent view; without it nothing would be bound until a
        // setter ran.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // 0x80 is part of every mask tested in executeBindings, so a full invalidation recomputes
        // all views.
        synchronized(this) {
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set, including one set by a setter after the last pass, counts as
            // pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches on the same ids the setters pass to notifyPropertyChanged, and an unknown id
        // changes nothing and returns false. A value of the wrong type throws ClassCastException,
        // and null for an Integer or Boolean variable throws NullPointerException when it is
        // unboxed for the int or boolean setter.
        boolean variableSet = true;
        if (2 == variableId) {
            setItem((IUICategoryItem) variable);
        }
        else if (13 == variableId) {
            setIlluminatedText((java.lang.String) variable);
        }
        else if (1 == variableId) {
            setCachingProgress((java.lang.Integer) variable);
        }
        else if (11 == variableId) {
            setEnabled((java.lang.Boolean) variable);
        }
        else if (16 == variableId) {
            setActiveItem((java.lang.Boolean) variable);
        }
        else if (17 == variableId) {
            setIconSize((Size) variable);
        }
        else if (18 == variableId) {
            setIsDisplayPlaying((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable IUICategoryItem Item) {
        this.mItem = Item;
        // The bit is set under the same lock that executeBindings uses to take and clear the
        // flags, so a change made while a pass runs is kept for the next one.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers, then schedules executeBindings instead of touching views here.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setIlluminatedText(@Nullable java.lang.String IlluminatedText) {
        this.mIlluminatedText = IlluminatedText;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    @Override
    public void setCachingProgress(int CachingProgress) {
        // There is no bit for a null progress, and any value up to 0 hides the progress circle in
        // executeBindings.
        this.mCachingProgress = CachingProgress;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setEnabled(boolean Enabled) {
        this.mEnabled = Enabled;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setActiveItem(boolean ActiveItem) {
        this.mActiveItem = ActiveItem;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    @Override
    public void setIconSize(@Nullable Size IconSize) {
        this.mIconSize = IconSize;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    @Override
    public void setIsDisplayPlaying(boolean IsDisplayPlaying) {
        // Only stores the value; unlike the other setters it sets no dirty bit, sends no
        // notification, requests no rebind, and executeBindings never reads it.
        this.mIsDisplayPlaying = IsDisplayPlaying;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so setters that run after this point set fresh bits
        // for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IUICategoryItem item = mItem;
        java.lang.String illuminatedText = mIlluminatedText;
        int cachingProgress = mCachingProgress;
        boolean enabled = mEnabled;
        boolean activeItem = mActiveItem;
        Size iconSize = mIconSize;
        // These defaults are used only when their block below doesn't run, and each view update is
        // guarded by the same mask as the block that computes its value, so the defaults never
        // reach a view.
        java.lang.String itemTitleTransitionName = null;
        java.lang.String itemDescriptionTransitionName = null;
        java.lang.String itemCoverTransitionName = null;
        java.lang.String itemDescription = null;
        java.lang.String itemDuration = null;
        java.lang.String itemTitle = null;
        java.lang.String itemPosition = null;
        TextUtils.TruncateAt descriptionEllipsize = null;
        int extendedDescriptionVisibility = 0;
        int descriptionVisibility = 0;
        int customProgressPlayingVisibility = 0;
        int descriptionTextColor = 0;
        int durationTextColor = 0;
        int positionTextColor = 0;
        int titleTextColor = 0;

        // 0xa3 covers item, illuminatedText, iconSize and a full rebind; the inner checks narrow
        // it to what each value needs.
        if ((dirtyFlags & 0xa3L) != 0) {
            if ((dirtyFlags & 0x81L) != 0) {
                // A null item leaves itemType null, so both comparisons below are false: the
                // extended description becomes GONE and the description is ellipsized at the END.
                IMediaDB.CATEGORY_TYPE itemType = null;
                if (item != null) {
                    // read item.titleTransitionName
                    itemTitleTransitionName = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_TITLE);
                    // read item.descriptionTransitionName
                    itemDescriptionTransitionName = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_DESCRIPTION);
                    // read item.coverTransitionName
                    itemCoverTransitionName = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TRANSITION_NAME_COVER);
                    // read item.type
                    itemType = item.getType();
                }
                // read item.type == CategoryType.Tracks
                boolean itemTypeCategoryTypeTracks = (itemType) == (IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
                // read item.type == CategoryType.Folders
                boolean itemTypeCategoryTypeFolders = (itemType) == (IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
                // These branch bits go only into the local copy; of all the bits set in this
                // method, only 0x80000 is read back later.
                if(itemTypeCategoryTypeTracks) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
                if(itemTypeCategoryTypeFolders) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
                // read item.type == CategoryType.Tracks ? View.VISIBLE : View.GONE
                extendedDescriptionVisibility = ((itemTypeCategoryTypeTracks) ? (View.VISIBLE) : (View.GONE));
                // folders are ellipsized at the start, everything else at the end
                descriptionEllipsize = ((itemTypeCategoryTypeFolders) ? (TextUtils.TruncateAt.START) : (TextUtils.TruncateAt.END));
            }
            // illuminatedText is part of this mask because highlighting is applied to these
            // strings, so they are reread whenever it changes; with a null item they stay null.
            if ((dirtyFlags & 0x83L) != 0) {
                if (item != null) {
                    // read item.description
                    itemDescription = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION);
                    // read item.duration
                    itemDuration = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION);
                    // read item.title
                    itemTitle = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE);
                    // read item.position
                    itemPosition = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_POSITION);
                }
                // Visibility depends only on the item, so a change to illuminatedText alone skips
                // this.
                if ((dirtyFlags & 0x81L) != 0) {
                    // read item.description != null
                    boolean itemDescriptionNotNull = (itemDescription) != (null);
                    if(itemDescriptionNotNull) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                    // Example: an item with a description shows it, while the same item with a
                    // null description hides the view with GONE.
                    descriptionVisibility = ((itemDescriptionNotNull) ? (View.VISIBLE) : (View.GONE));
                }
            }
        }
        // Example: a progress of 35 shows the circle and sets it to 35, while 0 or a negative
        // value hides it with GONE, though setProgress still receives the value below.
        if ((dirtyFlags & 0x84L) != 0) {
            // read cachingProgress > 0
            boolean cachingProgressInt0 = (cachingProgress) > (0);
            if(cachingProgressInt0) {
                    dirtyFlags |= 0x200000L;
            }
            else {
                    dirtyFlags |= 0x100000L;
            }
            customProgressPlayingVisibility = ((cachingProgressInt0) ? (View.VISIBLE) : (View.GONE));
        }
        // enabled and activeItem both feed the title colour, while enabled alone feeds the
        // background and the other three text colours.
        if ((dirtyFlags & 0x98L) != 0) {
            if((dirtyFlags & 0x88L) != 0) {
                if(enabled) {
                        dirtyFlags |= 0x20000L;
                        dirtyFlags |= 0x800000L;
                        dirtyFlags |= 0x2000000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x400000L;
                        dirtyFlags |= 0x1000000L;
                }
            }
            // Always true here because the mask equals the outer one; when enabled it sets
            // 0x80000, which lets the activeItem colour be computed below.
            if((dirtyFlags & 0x98L) != 0) {
                if(enabled) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
            if((dirtyFlags & 0x88L) != 0) {
                // read enabled ? @color/itemDescriptionTextColor : @color/textDisabled
                positionTextColor = ((enabled) ? (getColorFromResource(position, R.color.itemDescriptionTextColor)) : (getColorFromResource(position, R.color.textDisabled)));
                // read enabled ? @color/itemDescriptionTextColor : @color/textDisabled
                descriptionTextColor = ((enabled) ? (getColorFromResource(description, R.color.itemDescriptionTextColor)) : (getColorFromResource(description, R.color.textDisabled)));
                // read enabled ? @color/itemDescriptionTextColor : @color/textDisabled
                durationTextColor = ((enabled) ? (getColorFromResource(duration, R.color.itemDescriptionTextColor)) : (getColorFromResource(duration, R.color.textDisabled)));
            }
        }
        // Reached only when enabled, since 0x80000 is set only in that case. Example: an enabled,
        // active row gets itemActiveTextColor, and an enabled, inactive row gets white.
        if ((dirtyFlags & 0x80000L) != 0) {
            if(activeItem) {
                    dirtyFlags |= 0x8000L;
            }
            else {
                    dirtyFlags |= 0x4000L;
            }
            // read activeItem ? @color/itemActiveTextColor : @android:color/white
            titleTextColor = ((activeItem) ? (getColorFromResource(title, R.color.itemActiveTextColor)) : (getColorFromResource(title, android.R.color.white)));
        }
        // When disabled, titleTextColor is still its 0 default here and is replaced by
        // textDisabled, so activeItem has no effect on a disabled row. Example: setEnabled(false)
        // with activeItem true sets 0x40000, skips the block above, and the title ends up in
        // textDisabled.
        if ((dirtyFlags & 0x98L) != 0) {
            // read enabled ? (activeItem color) : @color/textDisabled
            titleTextColor = ((enabled) ? (titleTextColor) : (getColorFromResource(title, R.color.textDisabled)));
        }
        if ((dirtyFlags & 0x88L) != 0) {

                // The background's enabled state follows enabled, along with the disabled colours
                // for description, duration and position.
                this.background.setEnabled(enabled);
                this.description.setTextColor(descriptionTextColor);
                this.duration.setTextColor(durationTextColor);
                this.position.setTextColor(positionTextColor);
        }
        if ((dirtyFlags & 0x81L) != 0) {

        // setTransitionName exists only from API 21, so older builds skip the shared-element names
        // but still get ellipsize and visibility.
        if (getBuildSdkInt() >= 21) {
                this.cover.setTransitionName(itemCoverTransitionName);
                this.description.setTransitionName(itemDescriptionTransitionName);
                this.title.setTransitionName(itemTitleTransitionName);
        }
                this.description.setEllipsize(descriptionEllipsize);
                this.description.setVisibility(descriptionVisibility);
                this.extendedDescription.setVisibility(extendedDescriptionVisibility);
        }
        // The image reloads when the item or the requested size changes, and loadImage receives a
        // null item or size as it is.
        if ((dirtyFlags & 0xa1L) != 0) {

                DataBindingAdapters.loadImage(this.cover, item, iconSize);
        }
        if ((dirtyFlags & 0x84L) != 0) {

                this.customProgressPlaying.setVisibility(customProgressPlayingVisibility);
                this.customProgressPlaying.setProgress(cachingProgress);
        }
        // Each text view gets its item string together with illuminatedText and a highlight colour
        // from category_item_illuminated_text_color, resolved against that view.
        if ((dirtyFlags & 0x83L) != 0) {

                FontTextViewHelper.setIlluminatedText(this.description, itemDescription, illuminatedText, getColorFromResource(description, R.color.category_item_illuminated_text_color));
                FontTextViewHelper.setIlluminatedText(this.duration, itemDuration, illuminatedText, getColorFromResource(duration, R.color.category_item_illuminated_text_color));
                FontTextViewHelper.setIlluminatedText(this.position, itemPosition, illuminatedText, getColorFromResource(position, R.color.category_item_illuminated_text_color));
                FontTextViewHelper.setIlluminatedText(this.title, itemTitle, illuminatedText, getColorFromResource(title, R.color.category_item_illuminated_text_color));
        }
        // Applied whenever enabled or activeItem changes; a change to illuminatedText alone leaves
        // the title colour as it was.
        if ((dirtyFlags & 0x98L) != 0) {

                this.title.setTextColor(titleTextColor);
        }
    }
    // dirty flags: 0x1 item, 0x2 illuminatedText, 0x4 cachingProgress, 0x8 enabled,
    // 0x10 activeItem, 0x20 iconSize, 0x80 rebind everything
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
