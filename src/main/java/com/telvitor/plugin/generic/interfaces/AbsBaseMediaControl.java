package com.telvitor.plugin.generic.interfaces;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.SimplePlaybackState;
import com.telvitor.utils.Logger;

import java.util.BitSet;
import java.util.Stack;

/**
 * Базовый класс, реализующий методы интерфейса @{@link IMediaControl}, также занимается воспроизведением в случайном порядке,
 * повтор, и работы с SharedPreferences для сохранения состояния рандомизации
 */

abstract class AbsBaseMediaControl implements IMediaControl {

    /**
     * Flag bit 8 marks random order and bit 0x10 marks repeat, as read by isRandomList and
     * isRepeatList.
     */
    final int maxInt = Integer.MAX_VALUE;
    final int RANDOM_INDEX = -100;
    private Stack<Integer> mRandomStack = new Stack<>();
    int mPlaybackFlags = 0;
    PluginPreferences mPluginPref;
    private BitSet mRandomBitSet = new BitSet();
    IMediaControl.MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
    int[] mCurrentTracks;
    int mCurrentTrackIndex;

    protected abstract void reportChange(@NonNull IMediaControl.MEDIA_CONTROL_ORIGIN origin, @NonNull IMediaControl.MEDIA_STATE_CHANGED_EVENT eventType);

    /**
     * Проверка на проиграность трэка
     *
     * @param indexTrack - индекс трэка
     */
    private boolean isTrackUsed(int indexTrack) {
        return mRandomBitSet.get(indexTrack);
    }

    /**
     * Функция, которая сохраняет текущее состояние {@code mPlaybackFlags} плеера в SharedPreferences
     */
    private void savePlaybackFlagsIntoSharedPref() {
        if (mPluginPref != null)
            mPluginPref.putInt("last_playback_flags_key", mPlaybackFlags);
    }

    /**
     * Изменение состояния трека на проигранный
     *
     * @param indexTrack - индекс трэка
     * @param used       - проигран ли
     */
    private void setTrackUsed(@IntRange(from = 0, to = Integer.MAX_VALUE) int indexTrack, boolean used) {
        // Negative indexes are logged and ignored, so -1 (no track) never reaches the history or
        // the bit set.
        if (indexTrack >= 0) {
            // Caps the history: once it holds more than 200 entries the oldest one at the bottom
            // is dropped before pushing, so it never exceeds 201.
            if (mRandomStack.size() > 200)
                mRandomStack.remove(0);
            mRandomStack.push(indexTrack);

            mRandomBitSet.set(indexTrack, used);
            if (Logger.DEBUG)
                Logger.v("MediaControl", "RandomBitSet= " + mRandomBitSet.toString() + " RandomStack= " + mRandomStack.toString());
        } else Logger.e("setTrackUsed, indexTrack < 0: " + indexTrack);
    }

    /**
     * Получить индекс следующего трека для проигрывания
     *
     * @return индекс трека
     */
    int getNextTrackIndex() {
        // A result of -1 means there is no next track to play.
        int index = -1;
        if (mCurrentTracks != null && mCurrentTracks.length != 0) {
            if (mPlaybackFlags == 0 && mCurrentTrackIndex == -1) {
                if (mPrevControlNavigationEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK)
                    if ((mCurrentTrackIndex + 2) < mCurrentTracks.length)
                        index = mCurrentTrackIndex + 2;
            } else if (mPlaybackFlags == 0 && mCurrentTracks.length > 0 && mCurrentTrackIndex == mCurrentTracks.length - 1) {
                index = -1;
            } else {
                if (this.isRandomList()) {
                    index = randomIndexTrack(mCurrentTracks);
                    // With repeat on and every track already played, the history is cleared and
                    // saved, then a fresh pick is made.
                    if (isRepeatList()) {
                        if (index == -1) {
                            mRandomStack.clear();
                            mRandomBitSet.clear();
                            saveMediaState();
                            index = randomIndexTrack(mCurrentTracks);
                        }
                    }
                    // Random without repeat, all played: the history is reset around the current
                    // track and -1 is still returned, so playback stops.
                    if (index == -1)
                        initRandom();
                    else setTrackUsed(index, true);
                } else {
                    // In order, repeat wraps from the last track back to 0; otherwise the next
                    // index may equal the list length.
                    if (this.isRepeatList() && mCurrentTrackIndex == mCurrentTracks.length - 1)
                        index = 0;
                    else index = mCurrentTrackIndex + 1;
                }
            }
        }
        return index;
    }

    /**
     * Получить индекс предыдущего трека для проигрывания
     *
     * @return индекс трека
     */
    int getPrevTrackIndex() {
        int index = -1;
        if (mCurrentTracks == null || mCurrentTracks.length == 0) {
            // no tracks
        } else if (mPlaybackFlags == 0 && mCurrentTrackIndex == -1) {
            if (mPrevControlNavigationEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK)
                index = mCurrentTracks.length - 2;
        } else if (mPlaybackFlags == 0 && mCurrentTracks.length > 0 && mCurrentTrackIndex == 0) {
            index = -1;
        } else {
            // The top of the history is the track now playing; popping it and clearing its bit
            // makes the entry below it the previous track. An empty history keeps the current
            // track.
            if ((mPlaybackFlags & 8) != 0) {
                if (mRandomStack.empty()) {
                    index = mCurrentTrackIndex;
                } else {
                    int removeIndex = mRandomStack.pop();
                    mRandomBitSet.set(removeIndex, false);
                    if (mRandomStack.empty())
                        index = mCurrentTrackIndex;
                    else
                        index = mRandomStack.peek();
                }
            } else if ((mPlaybackFlags & 0x10) != 0 && mCurrentTrackIndex == 0) {
                index = mCurrentTracks.length - 1;
            } else
                index = mCurrentTrackIndex - 1;
        }
        return index;
    }

    /**
     * Получение сохраненного состояния плеера
     *
     * @return состояние {@link SimplePlaybackState}
     */
    @Nullable
    protected SimplePlaybackState getSavedMediaState() {
        if (mPluginPref != null)
            return mPluginPref.getPlaybackState();
        else return null;
    }

    /**
     * Инициализация случайного проигрывания
     */
    protected void initRandom() {
        mRandomStack.clear();
        mRandomBitSet.clear();
        // Marks the current track as played so the first random pick does not repeat it.
        if (mCurrentTrackIndex != -1)
            setTrackUsed(mCurrentTrackIndex, true);
        saveMediaState();
    }

    /**
     * Возвращает флаг случайного воспроизведения
     *
     * @return true если случайное воспрозведение
     */
    protected boolean isRandomList() {
        return (mPlaybackFlags & 8) != 0;
    }

    /**
     * Возвращает флаг повторяющегося воспрозведения
     *
     * @return true если повторяющееся воспроизведение
     */
    protected boolean isRepeatList() {
        return (mPlaybackFlags & 0x10) != 0;
    }

    @Override
    public IMediaControl.PLAYER_CONTROL_ERROR onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_CONTROL_EVENT event, int param) {
        switch (event) {
            case MEDIA_CONTROL_SET_RANDOM:
                // Turning random on restarts the history; the flags are saved before listeners are
                // told of the mode change.
                if (param != 0) {
                    mPlaybackFlags |= 8;
                    initRandom();
                } else
                    mPlaybackFlags &= ~8;
                savePlaybackFlagsIntoSharedPref();
                reportChange(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
            case MEDIA_CONTROL_SET_REPEAT:
                if (param != 0)
                    mPlaybackFlags |= 0x10;
                else
                    mPlaybackFlags &= ~0x10;
                savePlaybackFlagsIntoSharedPref();
                reportChange(origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                break;
        }

        // Events other than random and repeat are ignored here and still report no error.
        return IMediaControl.PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
    }

    /**
     * Получить рандомный индекс трека в текущем списке треков
     *
     * @param tracks IDs of the tracks in the current list of tracks
     * @return индекс трека
     */
    protected int randomIndexTrack(int[] tracks) {
        int size = tracks.length;
        // Picks a start in 0..size-1; if that track was played, probes forward cyclically. With
        // size 5 and start 3 used, it checks 4, 0, 1, 2, 3 and returns -1 when all are used.
        int index = (int) (Math.random() * size);

        if (isTrackUsed(index)) {
            for (int i = 0; i < size; i++) {
                index = ++index % size;
                if (!isTrackUsed(index))
                    return index;
            }
            return -1;
        } else return index;
    }

    /**
     * Восстанавливает состояние плагина из настроек плагина, предполагается что в поле mPlaybackFlags уже
     * будет задан текущий режим воспроизведения плеера. В случае, если в настройках будет записано другое значение, будет
     * отправлено сообщение {@code MEDIA_STATE_CHANGED_MODE}, которое изменит режим воспроизведения.
     */
    protected void restorePlaybackFlagsWithSharedPref() {
        if (mPluginPref != null) {
            // -1 stands for no saved value, so any negative stored value leaves the current flags
            // alone.
            int flags = mPluginPref.getInt("last_playback_flags_key", -1);
            if (flags >= 0) {
                if (mPlaybackFlags != flags) {
                    mPlaybackFlags = flags;
                    // Set state only if change flags.
                    reportChange(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE);
                }
            }
        }
    }

    /**
     * Восстановление состояния рандомизации из сохраненного плейбек стейт
     *
     * @param mlp - сохраненное состояние плеера
     */
    protected void restoreRandom(@NonNull SimplePlaybackState mlp) {
        // A null part of the saved state keeps the current history; otherwise the saved objects
        // replace it.
        Stack<Integer> stack = mlp.getRandomStack();
        if (stack != null)
            mRandomStack = stack;
        BitSet bitSet = mlp.getRandomBitSet();
        if (bitSet != null)
            mRandomBitSet = bitSet;
    }

    /**
     * Сохранение текущего состояния плеера
     */
    protected void saveMediaState() {
        saveMediaState(getMediaState());
    }

    /**
     * Сохранение переданного состояния плеера в плейбек стейт
     */
    protected void saveMediaState(@NonNull MediaState state) {
        if (mPluginPref != null) {
            SimplePlaybackState play = new SimplePlaybackState(state);
            // The snapshot holds the live history objects, so it reflects their contents at the
            // moment it is written.
            play.setRandomStack(mRandomStack);
            play.setRandomBitSet(mRandomBitSet);
            mPluginPref.savePlaybackState(play);
        }
    }
}
