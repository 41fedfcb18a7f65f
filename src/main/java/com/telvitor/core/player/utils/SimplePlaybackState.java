/*
 * Captures a snapshot of player state from a MediaState (track ID, playback position, track index,
 * and the category item's type and ID) together with a random-order stack and bit set that callers
 * attach afterwards through the setters. Any value the state does not supply keeps its default: -1
 * for the IDs, zero for position and index, the unknown category type, and an empty stack and bit
 * set.
 */
package com.telvitor.core.player.utils;

import com.telvitor.media.IMediaControl;
import com.telvitor.db.IMediaDB;

import java.util.BitSet;
import java.util.Stack;

/**
 * Класс описывает "простое состояние плэера". Используется для сохранения состояния плеера в настройках
 */
public class SimplePlaybackState {

    /**
     * -1 means the given state had no track, or no state was given at all.
     */
    private int trackID = -1;
    private long position = 0;
    private int trackIndex = 0;
    private IMediaDB.CATEGORY_TYPE categoryType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
    private int categoryItemID = -1;
    /**
     * The getters return these objects themselves rather than copies, so changes made through a
     * returned reference alter this snapshot too.
     */
    private Stack<Integer> randomStack = new Stack<>();
    private BitSet randomBitSet = new BitSet();

    /**
     * A null mediaState leaves every field at its default; a null track or category item leaves
     * only the matching fields unset.
     */
    public SimplePlaybackState(IMediaControl.MediaState mediaState) {
        if (mediaState != null) {
            position = mediaState.mTrackPlaybackPosition;
            trackIndex = mediaState.mTrackIndex;
            if (mediaState.mTrack != null)
                trackID = mediaState.mTrack.getID();
            if (mediaState.mCategoryItem != null) {
                categoryType = mediaState.mCategoryItem.getType();
                categoryItemID = mediaState.mCategoryItem.getID();
            }
        }
    }

    public int getCategoryItemID() {
        return categoryItemID;
    }

    public IMediaDB.CATEGORY_TYPE getCategoryType() {
        return categoryType;
    }

    public long getPosition() {
        return position;
    }

    public BitSet getRandomBitSet() {
        return randomBitSet;
    }

    public Stack<Integer> getRandomStack() {
        return randomStack;
    }

    public int getTrackID() {
        return trackID;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setRandomBitSet(BitSet randomBitSet) {
        this.randomBitSet = randomBitSet;
    }

    public void setRandomStack(Stack<Integer> randomStack) {
        this.randomStack = randomStack;
    }
}
