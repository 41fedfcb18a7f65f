/*
 * Renders the now-playing panel of the media player and sends user input back to its host. The
 * host pushes media state into updateState, which fills the title, album and artist texts, the
 * seek bar, the position and total times, the track count, the cover surface and the action
 * buttons. Taps, flings, seeks and the playback buttons travel back through PlayerControlListener
 * or the Listener adapters. The field mPrevMediaControlEvent is shared between button handling and
 * updateState and picks the direction of the cover slide. init runs from every constructor except
 * in edit mode, so every other method assumes the layout is already inflated.
 */
package com.telvitor.dashlinq.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.CustomImageButton;
import com.telvitor.dashlinq.ui.customElements.cover.CustomGLSurfaceView;
import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.dashlinq.utils.RewindControl;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.dashlinq.utils.TrackInfoHelper;
import com.telvitor.dashlinq.utils.listeners.SeekBarDisableMoveTouchListener;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import com.telvitor.utils.SwipeDetector;
import com.telvitor.utils.TimeUtils;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own gesture listener, so a horizontal fling anywhere on the panel becomes next or
 * previous, and as its own seek bar listener, so user drags become seek requests.
 */
public class PlayerControlView extends FrameLayout implements GestureDetector.OnGestureListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "PlayerControlView";

    /**
     * Draws the cover art. The host drives it through onResumeGLSurfaceView,
     * onResumeGLSurfaceViewWithPostDelayed, onPause and onDestroy.
     */
    private CustomGLSurfaceView mCoverArtSurface;
    private ImageView mEqualizerIconView;
    /**
     * Created in init. onFling asks it whether a fling counts as a left or right swipe.
     */
    private SwipeDetector mSwipeDetector;
    /**
     * Fed every event that passes through onInterceptTouchEvent. Of this class's callbacks, only
     * onFling can report a consumed gesture.
     */
    private GestureDetector mGestureDetector;

    /**
     * The arrow and its larger click holder both toggle mActionsContainer. The arrow is turned 180
     * degrees while the container is open.
     */
    private View mBottomArrowButton;
    private View bottomArrowButtonClickHolder;

    /**
     * Width in pixels that marks a title as too long to fit, and also the distance one arrow press
     * scrolls. For example, if the display size is 800 and the arrow width is 48, the value is 800
     * - 96 = 704, and VLine adds two root paddings on top.
     */
    private int mTitleWidth;

    private TextView mArtistTextView;
    private TextView mAlbumTextView;
    private TextView mTitleTextView;
    private TextView mPositionTime;
    private TextView mTotalTime;
    private View mClosePlayerButtonSide;
    private HorizontalScrollView mTitleScroller;
    private ImageView mTitleScrollLeft;
    private ImageView mTitleScrollRight;
    private PlayerControlListener mPlayerControlListener;
    private SeekBar mProgressBar;
    private View mProgressBarLayout;
    private CustomImageButton mPlayButton;
    private CustomImageButton mNextButton;
    private CustomImageButton mPrevButton;
    private TextView mTrackCountTextView;
    private ImageView mPluginIcon;
    private ImageView mRouteIcon;

    private ViewGroup mActionsContainer;
    private CustomImageButton mLeftControlButton;
    private CustomImageButton mRightControlButton;
    private CustomImageButton mFavoriteIcon;
    private CustomImageButton mLikeIcon;
    private CustomImageButton mDislikeIcon;
    private CustomImageButton mRecordIcon;
    private CustomImageButton mRandomButton;
    private CustomImageButton mRepeatButton;
    private View mTextLayout;
    private View controlsView;

    /**
     * True when CategoryItemUtils finds the current track's file. It is set only on track-level
     * events, and later position updates reuse it to choose between a full secondary progress and
     * a caching-based one.
     */
    private boolean mTrackIsExists;
    /**
     * Last secondary progress derived from the caching percentage, kept so that the bar is only
     * updated when the value changes.
     */
    private int mCachingProgress;
    private boolean mFromTouchSeekBar;
    /**
     * Last next or previous request. updateState reads it on the next track change to pick the
     * slide direction and then clears it to null. Each constructor starts it as NEXT_TRACK, so the
     * first track shown slides in from the right.
     */
    private IMediaControl.MEDIA_CONTROL_EVENT mPrevMediaControlEvent;

    /**
     * Performs forward and backward scanning while the next or previous button is held down.
     */
    private final RewindControl mRewindControl;

    /**
     * Pixel size of buttons built at runtime, loaded lazily. Zero means it has not been read from
     * resources yet.
     */
    private int mButtonSize;
    private int mPadding;
    /**
     * Starts as every UI_BUTTON value. init removes REPLAY and REWIND, which have their own side
     * buttons, so the non-portrait loop only toggles the remaining generic buttons. The list is
     * wrapped in an ArrayList because the list from Arrays.asList does not support remove.
     */
    private List<IStreamService.UI_BUTTON> mPlayerAdditionalUiButtons;

    /**
     * Decided on ACTION_DOWN and kept for the whole gesture until UP or CANCEL, so a finger that
     * drifts off the bar keeps dragging it.
     */
    private boolean mIsTouchSeekBar;

    public PlayerControlView(Context context) {
        super(context);

        // Set before the edit-mode check so the field has its start value even in a layout
        // preview.
        mPrevMediaControlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;

        mRewindControl = new RewindControl();
        mPlayerAdditionalUiButtons = new ArrayList<>(Arrays.asList(IStreamService.UI_BUTTON.values()));

        // In edit mode init is skipped, so no layout is inflated and every view field stays null.
        // Only construction is possible there.
        if (isInEditMode()) {
            return;
        }

        init(context);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPrevMediaControlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;

        mRewindControl = new RewindControl();
        mPlayerAdditionalUiButtons = new ArrayList<>(Arrays.asList(IStreamService.UI_BUTTON.values()));

        if (isInEditMode()) {
            return;
        }

        init(context);
    }

    public PlayerControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPrevMediaControlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;

        mRewindControl = new RewindControl();
        mPlayerAdditionalUiButtons = new ArrayList<>(Arrays.asList(IStreamService.UI_BUTTON.values()));

        if (isInEditMode()) {
            return;
        }

        init(context);
    }

    /**
     * Resumes the cover surface at once. It needs init to have run, because mCoverArtSurface comes
     * from the inflated layout.
     */
    public void onResumeGLSurfaceView() {
        this.mCoverArtSurface.onResume();
    }

    /**
     * Runs after a delay, so it first checks that the host Activity is not finishing. If the
     * context is not an Activity, the resume is skipped.
     */
    private Runnable mResumeGLSurfaceViewRunnable = new Runnable() {
        public void run() {
            Context ctx = getContext();
            if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
                mCoverArtSurface.onResume();
            }
        }
    };

    public void onResumeGLSurfaceViewWithPostDelayed() {
        // Dropping any pending run first makes repeated calls collapse into one resume, 200 ms
        // after the last call.
        this.removeCallbacks(mResumeGLSurfaceViewRunnable);
        this.postDelayed(mResumeGLSurfaceViewRunnable, 200);
    }

    /**
     * Stops drawing the cover while the player is hidden; a pending delayed resume is dropped.
     */
    public void onPause() {
        this.removeCallbacks(mResumeGLSurfaceViewRunnable);
        this.mCoverArtSurface.onPause();
    }

    /** SeekBar **/

    public void setMaxValueBySeekBar(int max) {
        // The maximum uses the same units as track duration and playback position. updateState
        // passes the duration narrowed to int.
        this.mProgressBar.setMax(max);
    }

    public void setProgress(int progress) {
        this.mProgressBar.setProgress(progress);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are local to this view and are tested against mProgressBarLayout by
        // ViewUtils.isViewContains.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            mIsTouchSeekBar = ViewUtils.isViewContains(mProgressBarLayout, x, y);
        }

        // The bar is hidden while the actions container is open, and then events are left as they
        // are.
        if (mIsTouchSeekBar && mProgressBar.getVisibility() == View.VISIBLE) {
            updateMotionEventForSeekBar(event);
        }

        // Cleared only after the location rewrite, so the final UP event is also pinned to the
        // bar's centre line.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsTouchSeekBar = false;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Mutates the given event in place and returns that same event. dispatchTouchEvent ignores the
     * return value. In VLine the centre comes from the bar's on-screen location, otherwise from
     * its y within its parent.
     */
    private MotionEvent updateMotionEventForSeekBar(MotionEvent event) {
        final float y;

        if (Config.isVLine()) {
            int[] location = new int[2];
            this.mProgressBar.getLocationOnScreen(location);
            y = location[1] + this.mProgressBar.getHeight() / 2;
        } else {
            y = mProgressBar.getY() + mProgressBar.getHeight() / 2;
        }

        // X is kept, so the horizontal finger position still maps to progress while y is held on
        // the bar.
        event.setLocation(event.getX(), y);
        return event;
    }


    /**
     * Listeners *
     */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the detector reports a consumed gesture (a recognised swipe outside VLine), the
        // event is rewritten as CANCEL and intercepted. This keeps the child under the finger from
        // also acting on it.
        if (mGestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false on down keeps the panel from claiming the gesture, so children still
        // receive their taps.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.onSingleTapUp(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // The first event can be null, so both are checked. A left swipe means next and a right
        // swipe means previous. Either swipe returns true even with no listener set, so the
        // gesture is still consumed. Swipe navigation is turned off in VLine.
        if (e1 != null && e2 != null && !Config.isVLine()) {
            if (mSwipeDetector.isSwipeLeft(e1, e2, velocityX)) {
                if (mPlayerControlListener != null) {
                    mPlayerControlListener.playerNext();
                }
                return true;
            } else if (mSwipeDetector.isSwipeRight(e1, e2, velocityX)) {
                if (mPlayerControlListener != null) {
                    mPlayerControlListener.playerPrev();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only changes made by the user are forwarded. setProgress calls from updateState arrive
        // with fromUser false, so position updates never echo back as seeks.
        if (fromUser && mPlayerControlListener != null) {
            Log.d(TAG, "onProgressChanged(): " + progress + ", " + fromUser);
            mPlayerControlListener.playerSeek(seekBar.getProgress());
        }
    }

    /**
     * Builds a runtime action button for the portrait container. Its id comes from getIdForButton,
     * so getViewForButton can find it later and mClickActionButton can map a click back to its
     * type. Size comes from the cached dimension, and the checked state comes from the media
     * state.
     */
    private CustomImageButton buildButton(final IStreamService.UI_BUTTON button, IMediaControl.MediaState mediaState) {
        CustomImageButton ib_action = new CustomImageButton(getContext());
        ib_action.setId(getIdForButton(button));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getAdditionalButtonSize(getContext()), getAdditionalButtonSize(getContext()));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        ib_action.setLayoutParams(layoutParams);
        ib_action.setPadding(getAdditionalButtonPadding(getContext()), getAdditionalButtonPadding(getContext()), getAdditionalButtonPadding(getContext()), getAdditionalButtonPadding(getContext()));
        ib_action.setBackgroundResource(R.drawable.player_selection);
        ib_action.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ib_action.setChangeColorFilter(true);
        ib_action.setImageResource(SideButtonHelper.getButtonIcon(button));
        ib_action.setChecked(SideButtonHelper.isSelectedButton(mediaState, button));

        ib_action.setOnClickListener(mClickActionButton);
        return ib_action;
    }

    /**
     * Maps the clicked view's id back to one of six UI_BUTTON types. Ids outside those six, and
     * any click with no listener set, are ignored.
     */
    private View.OnClickListener mClickActionButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayerControlListener != null) {
                if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE);
                } else if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_LIKE)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_LIKE);
                } else if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_DISLIKE)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_DISLIKE);
                } else if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_RECORD)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_RECORD);
                } else if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_RANDOM)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_RANDOM);
                } else if (v.getId() == getIdForButton(IStreamService.UI_BUTTON.UI_BUTTON_REPEAT)) {
                    mPlayerControlListener.onClickActionButton(v, IStreamService.UI_BUTTON.UI_BUTTON_REPEAT);
                }
            }

        }
    };

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    private static int getPlayStateIconResource(boolean isPlay) {
        int resID;
        if (isPlay) {
            resID = R.drawable.ic_pause_white_24dp;
        } else {
            resID = R.drawable.ic_play_arrow_white_24dp;
        }
        return resID;
    }

    private void setArtist(String artist) {
        mArtistTextView.setText(artist);
    }

    private void setAlbum(String album) {
        mAlbumTextView.setText(album);
    }

    private void setTitle(String title) {
        // Scrolls back to the start so a new title is shown from its beginning.
        mTitleScroller.scrollTo(0, 0);

        boolean needUpdateButtons = false;

        // Measured off-screen before setText, because the scroller has not laid out the new text
        // yet and canScrollHorizontally would still describe the old title. It uses the title text
        // size of the current layout mode and caps the width at the display size.
        int width = preComputeTextViewWidth(getContext(), title,
                getResources().getDimensionPixelSize(Config.isVLine() ? R.dimen.vline_player_text_title_size : R.dimen.player_text_title_track_size),
                Utils.getDisplaySize(getContext()));
        // An empty title measures 0 and never forces the arrows. For example, with mTitleWidth
        // 704, a measured width of 800 makes the right arrow show at once.
        if (width != 0 && width > mTitleWidth) {
            needUpdateButtons = true;
        }

        if (needUpdateButtons) {
            updateScrollTitleButtonsVisibility(needUpdateButtons);
        }

        mTitleTextView.setText(title);

        // A title that fits is judged from the scroller's actual state once the text is set.
        if (!needUpdateButtons) {
            updateScrollTitleButtonsVisibility();
        }
    }

    /**
     * Measures a detached TextView set to the given text and pixel size. Width is bounded by
     * AT_MOST maxWidth and height is left unspecified, so the result never exceeds maxWidth; text
     * that would need 1200 px against a maxWidth of 800 returns 800.
     */
    public static int preComputeTextViewWidth(Context context, String text, int textSize, int maxWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredWidth();
    }

    private void setRouteIconVisibility(int visibility) {
        ViewUtils.setVisibility(mRouteIcon, visibility);
    }

    /**
     * The close button appears only once a listener is supplied. Layouts without it are left as
     * they are.
     */
    public void setCloseSideButtonClickListener(View.OnClickListener listener) {
        if (mClosePlayerButtonSide != null) {
            ViewUtils.setVisibility(mClosePlayerButtonSide, VISIBLE);
            mClosePlayerButtonSide.setOnClickListener(listener);
        }
    }

    /**
     * Hides the icon when USB streaming is disabled. If the service throws, available stays null
     * and the icon is hidden. The icon is shown only when more than one route exists and the
     * current route is USB or Bluetooth, and it pictures the current route.
     */
    public void updateToggleRouteButton() {
        if (StreamServiceUtils.isUsbStreamingDisabled(getContext())) {
            setRouteIconVisibility(INVISIBLE);
            return;
        }

        EnumSet<IRouteManager.ROUTE> available = null;
        IRouteManager.ROUTE current = IRouteManager.ROUTE.ROUTE_NONE;
        try {
            available = StreamServiceConnection.getService().getRouteManager().getAvailableRoutes();
            current = StreamServiceConnection.getService().getRouteManager().getCurrentRoute();
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }

        // Show the route toggle button if more than one route is available
        if (available != null && available.size() > 1) {
            if (mRouteIcon != null) {
                switch (current) {
                    case ROUTE_USB:
                        setRouteIconVisibility(VISIBLE);
                        mRouteIcon.setImageResource(R.drawable.ic_route_usb);
                        break;

                    case ROUTE_BLUETOOTH:
                        setRouteIconVisibility(VISIBLE);
                        mRouteIcon.setImageResource(R.drawable.ic_route_bluetooth);
                        break;

                    default:
                        setRouteIconVisibility(INVISIBLE);
                        Logger.d(TAG, "Both USB and Bluetooth routes are present, but none is selected!");
                        break;
                }
            }
        } else {
            setRouteIconVisibility(INVISIBLE);
        }
    }

    /**
     * Position updates arrive often, so the text is only replaced when it changes. A null time is
     * ignored.
     */
    public void setPositionTime(String time) {
        if (mPositionTime != null) {
            if (time != null && !time.contentEquals(mPositionTime.getText())) {
                mPositionTime.setText(time);
            }
        }
    }

    private void setTotalTime(String time) {
        if (mTotalTime != null) {
            if (time != null && !time.contentEquals(mTotalTime.getText())) {
                mTotalTime.setText(time);
            }
        }
    }

    /**
     * A null count clears the text. The count is hidden while the actions container is open, so it
     * is shown again here only when the container is GONE.
     */
    private void setTrackCount(String trackCount) {
        if (mTrackCountTextView != null) {
            if (trackCount == null) {
                mTrackCountTextView.setText("");
            } else {
                if (!trackCount.contentEquals(mTrackCountTextView.getText())) {
                    mTrackCountTextView.setText(trackCount);
                }
            }

            if (mActionsContainer.getVisibility() == GONE && mTrackCountTextView.getVisibility() != VISIBLE) {
                mTrackCountTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Can be called from any thread. Off the main looper it reposts itself with post, so
     * PluginUtils touches the icon only on the UI thread.
     */
    public void updatePluginIcon() {
        if (mPluginIcon == null) {
            return;
        }

        // Run on UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePluginIcon();
                }
            });
            return;
        }

        // Set plugin icon
        PluginUtils.setCurrentPluginIcon(mPluginIcon);
    }

    /**
     * Entry point for media state pushes. A null track clears the whole panel. Track-level events
     * (FINISHED, TRACK, ALL) refresh the metadata, cover and buttons. TRACK_STATE refreshes play
     * state and buttons, and MODE refreshes only buttons. PLAYBACK_UPDATE and POSITION fall
     * through to the shared position block. Any other event returns before the progress is
     * touched.
     */
    public void updateState(IMediaControl.MEDIA_STATE_CHANGED_EVENT playEvent,
                            IMediaControl.MediaState pInfo) {
        long duration = 0;
        if (pInfo.mTrack == null) {
            updatePluginIcon();
            this.clearState();
        } else {
            // play state
            final long trackPlaybackPos = pInfo.mTrackPlaybackPosition;
            boolean isPlaying = pInfo.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;

            // The label is built only in debug builds and is skipped for POSITION events, which
            // arrive often.
            if (Logger.DEBUG && playEvent != IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION) {
                String mediaStateLabel = String.format(Locale.US, "%s / %d", pInfo.mPlaybackState, trackPlaybackPos);
                Logger.v(TAG, "onPlayStateUpdate: event=" + playEvent + " mediaState= " + mediaStateLabel);
            }

            switch (playEvent) {
                case MEDIA_STATE_CHANGED_FINISHED:
                case MEDIA_STATE_CHANGED_TRACK:
                case MEDIA_STATE_CHANGED_ALL: {
                    TrackCategoryItem track = pInfo.mTrack;
                    String title = track != null ? track.getTitle() : "";
                    String album = track != null ? track.getAlbumName() : "";
                    String artist = track != null ? track.getArtistName() : "";
                    duration = track != null ? track.getDuration() : 0;

                    // Checked once per track change. Later position events depend on it for how
                    // the secondary progress is drawn.
                    mTrackIsExists = CategoryItemUtils.isExistsFileByTrack(pInfo.mTrack);

                    updatePluginIcon();
                    setArtist(artist);
                    setAlbum(album);
                    setTitle(title);
                    uiUpdateSideControlButtonsState(pInfo);
                    // Zero passes here and sets the maximum to 0. The later block needs a positive
                    // duration.
                    if (duration >= 0) {
                        setMaxValueBySeekBar((int) duration);
                        setTotalTime(TimeUtils.makeTimeString(duration));
                    }

                    updateTrackCount(pInfo);

                    // NEXT slides the cover from right to left, PREV from left to right, and
                    // anything else changes it without animation. The request is cleared to null
                    // first, so one next or previous press animates only one track change.
                    if (isPrevMediaControlNextTrack()) {
                        setPrevMediaControlEvent(null);
                        mCoverArtSurface.setTrack(pInfo.mTrack, CustomGLSurfaceView.ANIMATION.ANIMATION_FROM_RIGHT_TO_LEFT);
                        setPlayPauseButtonPlaying(isPlaying);
                        enableControls();
                        uiUpdateSideControlButtonsState(pInfo);
                        updatePlayerInfo(StreamServiceConnection.get().getPlugin());
                        updateTrackCount(pInfo);
                    } else if (isPrevMediaControlPrevTrack()) {
                        setPrevMediaControlEvent(null);
                        mCoverArtSurface.setTrack(pInfo.mTrack, CustomGLSurfaceView.ANIMATION.ANIMATION_FROM_LEFT_TO_RIGHT);
                        setPlayPauseButtonPlaying(isPlaying);
                        enableControls();
                        uiUpdateSideControlButtonsState(pInfo);
                        updatePlayerInfo(StreamServiceConnection.get().getPlugin());
                        updateTrackCount(pInfo);
                    } else {
                        mCoverArtSurface.setTrack(pInfo.mTrack, CustomGLSurfaceView.ANIMATION.ANIMATION_WITHOUT);
                        setPlayPauseButtonPlaying(isPlaying);
                        enableControls();
                        uiUpdateSideControlButtonsState(pInfo);
                        updatePlayerInfo(StreamServiceConnection.get().getPlugin());
                        updateTrackCount(pInfo);
                    }
                }
                break;
                case MEDIA_STATE_CHANGED_TRACK_STATE: {
                    setPlayPauseButtonPlaying(isPlaying);
                    enableControls();
                    uiUpdateSideControlButtonsState(pInfo);
                    updatePlayerInfo(StreamServiceConnection.get().getPlugin());
                    updateTrackCount(pInfo);
                }
                break;
                case MEDIA_STATE_CHANGED_MODE: {
                    uiUpdateSideControlButtonsState(pInfo);
                    updatePlayerInfo(StreamServiceConnection.get().getPlugin());
                    updateTrackCount(pInfo);
                }
                break;
                case MEDIA_STATE_CHANGED_PLAYBACK_UPDATE:
                case MEDIA_STATE_CHANGED_POSITION:
                    break;

                default:
                    return;
            }

            // A negative position leaves the bar where it is.
            if (trackPlaybackPos >= 0) {
                setProgress((int) trackPlaybackPos);
            }
            setPositionTime(TimeUtils.makeTimeString(trackPlaybackPos));

            // Read again here because the TRACK_STATE and POSITION paths did not set duration
            // above.
            duration = pInfo.mTrack != null ? pInfo.mTrack.getDuration() : 0;

            if (duration > 0) {
                setMaxValueBySeekBar((int) duration);
                setTotalTime(TimeUtils.makeTimeString(duration));
                // For a local file the whole track counts as available, so the secondary progress
                // is filled to the full duration.
                if (mTrackIsExists) {
                    mProgressBar.setSecondaryProgress((int) duration);
                }
            }
            // For a file that is not local, caching progress is treated as a percentage of the
            // duration. The division runs first in long arithmetic: duration 200000 with 45 gives
            // 2000 * 45 = 90000, and duration 150 with 45 gives 1 * 45 = 45.
            if (!mTrackIsExists) {
                // set cache
                int cacheTime = (int) (duration / 100 * pInfo.mCachingProgress);
                if (mCachingProgress != cacheTime) {
                    mCachingProgress = cacheTime;
                    mProgressBar.setSecondaryProgress(mCachingProgress);
                }
            }
        }
    }

    private void updateTrackCount(IMediaControl.MediaState mediaState) {
        setTrackCount(TrackInfoHelper.getIndexTrackByListVLine(mediaState));
    }

    public void setPlayPauseButtonPlaying(boolean playing) {
        mPlayButton.setImageResource(getPlayStateIconResource(playing));
    }

    public void setPlayerControlListener(PlayerControlListener mPlayerControlListener) {
        this.mPlayerControlListener = mPlayerControlListener;
    }

    /**
     * Each of the three button setters wraps the Listener for click, long click and touch. They
     * must be called after init.
     */
    public void setPrevButtonListener(Listener l) {
        setButtonListener(mPrevButton, l);
    }

    public void setNextButtonListener(Listener l) {
        setButtonListener(mNextButton, l);
    }

    public void setPlayButtonListener(Listener l) {
        setButtonListener(mPlayButton, l);
    }

    /**
     * Resets the texts and progress to blank, closes and hides the actions, shows the play icon,
     * disables the playback and side buttons, and clears the cover without animation.
     */
    public void clearState() {
        mArtistTextView.setText("");
        mAlbumTextView.setText("");
        mTitleTextView.setText("");
        mProgressBar.setProgress(0);
        mTotalTime.setText("");
        mPositionTime.setText("");
        mTrackCountTextView.setText("");

        updateToUndefinedActionsState();

        setPlayPauseButtonPlaying(false);
        mPlayButton.setEnabled(false);
        mNextButton.setEnabled(false);
        mPrevButton.setEnabled(false);
        disableButton(getLeftControlButton());
        disableButton(getRigthControlButton());
        mCoverArtSurface.setTrack(null, CustomGLSurfaceView.ANIMATION.ANIMATION_WITHOUT);
    }

    /**
     * A play or pause click clears the pending next or previous request, so the next track update
     * is not animated as a slide. Setting the direction for next or previous is left to callers of
     * setPrevMediaControlEvent.
     */
    private void setButtonListener(View view, final Listener l) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == mPlayButton.getId()) {
                    mPrevMediaControlEvent = null;
                }
                l.onClick(v);
            }
        });
        view.setOnLongClickListener(new ButtonLongClickListener(l));
        view.setOnTouchListener(new ButtonTouchListener(l));
    }

    /**
     * Releases the cover surface's textures. The view should not be resumed afterwards.
     */
    public void onDestroy() {
        mCoverArtSurface.disposeTextures();
        mCoverArtSurface.destroyDrawingCache();
    }

    /**
     * Also clears the selected state, so a disabled side button is not left highlighted.
     */
    private void disableButton(CustomImageButton button) {
        if (button != null) {
            button.setEnabled(false);
            button.setSelected(false);
        }
    }

    /**
     * Refreshes the actions from the current GUI media state and then enables the playback and
     * side buttons. The isEnabled checks skip calls when a button is already enabled. Side buttons
     * that do not exist in the current orientation are skipped.
     */
    private void enableControls() {
        updateAdditionalActionsControls(getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        if (!mPlayButton.isEnabled()) {
            mPlayButton.setEnabled(true);
        }
        if (!mNextButton.isEnabled()) {
            mNextButton.setEnabled(true);
        }
        if (!mPrevButton.isEnabled()) {
            mPrevButton.setEnabled(true);
        }

        CustomImageButton leftControlButton = getLeftControlButton();
        if (leftControlButton != null) {
            if (!leftControlButton.isEnabled()) {
                leftControlButton.setEnabled(true);
            }
        }

        CustomImageButton rigthControlButton = getRigthControlButton();
        if (rigthControlButton != null) {
            if (!rigthControlButton.isEnabled()) {
                rigthControlButton.setEnabled(true);
            }
        }
    }

    /**
     * Callbacks from the panel to its host. Every call site checks that a listener is set first.
     */
    public static interface PlayerControlListener {
        public void playerNext();

        public void playerPrev();

        public void playerSeek(int progress);

        public void onOpenEqualizer();

        public void onClickActionButton(View button, IStreamService.UI_BUTTON type);

        public void closePlayer();

        public void onClickSideButtonLeft(View button);

        public void onClickSideButtonRight(View button);

        void onOpenCurrentPlayingCategoryItem();

        void onOpenPlayingNow();
    }

    /**
     * Base with no-op defaults, so subclasses override only what they need. Returning false from
     * onLongClick and onTouch lets normal click handling continue.
     */
    public abstract static class Listener {
        public boolean onLongClick(View v) {
            return false;
        }

        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        public void onClick(View v) {
        }
    }

    /**
     * Forwards long clicks to the wrapped Listener and returns its result.
     */
    private static final class ButtonLongClickListener implements OnLongClickListener {

        private final Listener mListener;

        @Override
        public boolean onLongClick(View v) {
            return this.mListener.onLongClick(v);
        }

        private ButtonLongClickListener(Listener mListener) {
            super();
            this.mListener = mListener;
        }
    }

    /**
     * Forwards raw touches to the wrapped Listener. A true result consumes the touch.
     */
    private static final class ButtonTouchListener implements OnTouchListener {

        private final Listener mListener;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return this.mListener.onTouch(v, event);
        }

        private ButtonTouchListener(Listener mListener) {
            super();
            this.mListener = mListener;
        }
    }

    /**
     * True only for a pending PREV_TRACK request, and updateState consumes it.
     */
    public boolean isPrevMediaControlPrevTrack() {
        return mPrevMediaControlEvent != null && mPrevMediaControlEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK;
    }

    public boolean isPrevMediaControlNextTrack() {
        return mPrevMediaControlEvent != null && mPrevMediaControlEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;
    }

    /**
     * Callers set this before sending a next or previous command, so that the following track
     * change slides the cover in the matching direction.
     */
    public void setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT mPrevMediaControlEvent) {
        this.mPrevMediaControlEvent = mPrevMediaControlEvent;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    private void init(Context context) {
        // The two layouts do not contain the same set of views. Views used below without a null
        // check, such as the next and previous buttons, the title scroller and the seek bar, must
        // exist in both.
        if (Config.isVLine()) {
            inflate(context, R.layout.player_launcher_layout_vline, this);
        } else {
            inflate(context, R.layout.player_layout, this);
        }

        mSwipeDetector = new SwipeDetector(175, 300);

        mGestureDetector = new GestureDetector(context, this);

        // REPLAY and REWIND are shown by the dedicated left and right control buttons, not by the
        // generic list.
        mPlayerAdditionalUiButtons.remove(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY);
        mPlayerAdditionalUiButtons.remove(IStreamService.UI_BUTTON.UI_BUTTON_REWIND);

        mCoverArtSurface = (CustomGLSurfaceView) this.findViewById(R.id.cover_surface);
        mArtistTextView = (TextView) this.findViewById(R.id.additional_artist);
        mAlbumTextView = (TextView) this.findViewById(R.id.additional_album);
        mTitleTextView = (TextView) this.findViewById(R.id.additional_title);
        mTitleScroller = (HorizontalScrollView) this.findViewById(R.id.additional_title_scroller);
        mTitleScrollLeft = (ImageView) this.findViewById(R.id.additional_title_scroll_left);
        mTitleScrollRight = (ImageView) this.findViewById(R.id.additional_title_scroll_right);
        mProgressBar = (SeekBar) this.findViewById(R.id.playerControlViewProgressBar);
        mProgressBarLayout = this.findViewById(R.id.seek_bar_control_view);
        mNextButton = (CustomImageButton) this.findViewById(R.id.next_button);
        mPrevButton = (CustomImageButton) this.findViewById(R.id.prev_button);
        mLeftControlButton = (CustomImageButton) this.findViewById(R.id.left_button);
        mRightControlButton = (CustomImageButton) this.findViewById(R.id.right_button);
        this.mPlayButton = (CustomImageButton) this.findViewById(R.id.play_button_additional);
        this.mTotalTime = (TextView) this.findViewById(R.id.additional_time);
        this.mPositionTime = (TextView) this.findViewById(R.id.position_time);
        this.mTrackCountTextView = (TextView) this.findViewById(R.id.trackCountTextView);
        mPluginIcon = (ImageView) this.findViewById(R.id.pluginIconView);
        mRouteIcon = (ImageView) this.findViewById(R.id.route_icon);
        mClosePlayerButtonSide = this.findViewById(R.id.closePlayerButtonSide);
        controlsView = this.findViewById(R.id.control_view);

        if (mPlayButton != null) {
            this.mPlayButton.setColorSelected(Color.WHITE);
            this.mPlayButton.setChangeColorFilter(true);
        }
        this.mNextButton.setChangeColorFilter(true);
        this.mPrevButton.setChangeColorFilter(true);
        this.mNextButton.setColorSelected(Color.WHITE);
        this.mPrevButton.setColorSelected(Color.WHITE);

        // Holding next scans forward through RewindControl, with the repeat count and hold
        // duration supplied by the button. Scanning is skipped when the current plugin is
        // REMOTECTRL.
        this.mNextButton.setRepeatListener(new CustomImageButton.RepeatListener() {
            public void onRepeat(View view, long duration, int repeatCount) {
                IMediaControl mediaControl;
                if (StreamServiceConnection.get().getPlugin() != PluginID.REMOTECTRL) {
                    mediaControl = StreamServiceConnection.get().getMediaControl();
                    mRewindControl.scanForward(mediaControl, repeatCount, duration);
                }
            }
        }, 260L);

        // Same as next but scanning backward, and also skipped for REMOTECTRL.
        this.mPrevButton.setRepeatListener(new CustomImageButton.RepeatListener() {
            public void onRepeat(View view, long duration, int repeatCount) {
                IMediaControl mediaControl;
                if (StreamServiceConnection.get().getPlugin() != PluginID.REMOTECTRL) {
                    mediaControl = StreamServiceConnection.get().getMediaControl();
                    mRewindControl.scanBackward(mediaControl, repeatCount, duration);
                }
            }
        }, 260L);

        if (mRouteIcon != null) {
            mRouteIcon.setOnClickListener(new ToggleRouteOnClickListener());
        }

        mEqualizerIconView = (ImageView) findViewById(R.id.equalizerIconView);
        if (mEqualizerIconView != null) {
            mEqualizerIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayerControlListener != null) {
                        mPlayerControlListener.onOpenEqualizer();
                    }
                }
            });
        }

        if (mPluginIcon != null) {
            mPluginIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayerControlListener != null) {
                        mPlayerControlListener.onOpenCurrentPlayingCategoryItem();
                    }
                }
            });
        }

        // One listener is shared by the title and the whole text block, so a tap anywhere on the
        // track text opens the now-playing screen.
        OnClickListener openPlayingNowOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerControlListener != null) {
                    mPlayerControlListener.onOpenPlayingNow();
                }
            }
        };
        mTextLayout = findViewById(R.id.textLayout);
        mTitleTextView.setOnClickListener(openPlayingNowOnClickListener);
        mTextLayout.setOnClickListener(openPlayingNowOnClickListener);

        // Fires after any scroll, including the smooth scrolls started by the arrows, so arrow
        // visibility follows the scroll position.
        mTitleScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateScrollTitleButtonsVisibility();
            }
        });
        // The title area is the display size less the two arrow widths, and VLine adds back its
        // two root paddings.
        mTitleWidth = Utils.getDisplaySize(getContext()) - getResources().getDimensionPixelSize(R.dimen.player_scroll_title_button_width) * 2;

        if (Config.isVLine()) {
            mTitleWidth += getResources().getDimensionPixelSize(R.dimen.vline_player_control_root_layout_paddingLeftRight) * 2;
        }

        mTitleScrollLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One press scrolls back by a page of mTitleWidth. HorizontalScrollView clamps the
                // scroll at the start.
                mTitleScroller.smoothScrollBy(-mTitleWidth, 0);
            }
        });

        mTitleScrollRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitleScroller.smoothScrollBy(mTitleWidth, 0);
            }
        });

        // The arrows are small, so their touch area is enlarged by the arrow dimension.
        int arrowDimen = getResources().getDimensionPixelSize(R.dimen.player_scroll_title_button_width);
        ViewUtils.increaseTouchArea(mTitleScrollLeft, arrowDimen);
        ViewUtils.increaseTouchArea(mTitleScrollRight, arrowDimen);

        this.mProgressBar.setOnSeekBarChangeListener(this);
        this.mProgressBar.setOnTouchListener(new SeekBarDisableMoveTouchListener());

        mActionsContainer = (ViewGroup) this.findViewById(R.id.actionsContainer);
        mBottomArrowButton = this.findViewById(R.id.bottomArrowButton);
        bottomArrowButtonClickHolder = this.findViewById(R.id.bottomArrowButtonClickHolder);

        if (mBottomArrowButton != null) {
            mBottomArrowButton.setOnClickListener(clickListenerToggle);
        }
        if (bottomArrowButtonClickHolder != null) {
            bottomArrowButtonClickHolder.setOnClickListener(clickListenerToggle);
        }

        // In landscape the side buttons and the six action icons are fixed views in the layout,
        // and they are only given icons and listeners here. In other orientations the action
        // buttons are built at runtime, and the container is filled straight away from the current
        // GUI media state.
        if (Utils.isLandscape(context)) {
            if (mLeftControlButton != null) {
                mLeftControlButton.setChangeColorFilter(true);
                mLeftControlButton.setOnClickListener(mLeftControlClickListener);
                mLeftControlButton.setImageResource(SideButtonHelper.getButtonIcon(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY));
            }

            if (mRightControlButton != null) {
                mRightControlButton.setChangeColorFilter(true);
                mRightControlButton.setOnClickListener(mRightControlClickListener);
                mRightControlButton.setImageResource(SideButtonHelper.getButtonIcon(IStreamService.UI_BUTTON.UI_BUTTON_REWIND));
            }

            mFavoriteIcon = (CustomImageButton) this.findViewById(R.id.favoriteIcon);
            mLikeIcon = (CustomImageButton) this.findViewById(R.id.likeIcon);
            mDislikeIcon = (CustomImageButton) this.findViewById(R.id.dislikeIcon);
            mRandomButton = (CustomImageButton) this.findViewById(R.id.randomIcon);
            mRepeatButton = (CustomImageButton) this.findViewById(R.id.repeatIcon);
            mRecordIcon = (CustomImageButton) this.findViewById(R.id.recordIcon);

            applyInitAdditionalButtonConfigs(mFavoriteIcon, IStreamService.UI_BUTTON.UI_BUTTON_FAVORITE);
            applyInitAdditionalButtonConfigs(mLikeIcon, IStreamService.UI_BUTTON.UI_BUTTON_LIKE);
            applyInitAdditionalButtonConfigs(mDislikeIcon, IStreamService.UI_BUTTON.UI_BUTTON_DISLIKE);
            applyInitAdditionalButtonConfigs(mRandomButton, IStreamService.UI_BUTTON.UI_BUTTON_RANDOM);
            applyInitAdditionalButtonConfigs(mRepeatButton, IStreamService.UI_BUTTON.UI_BUTTON_REPEAT);
            applyInitAdditionalButtonConfigs(mRecordIcon, IStreamService.UI_BUTTON.UI_BUTTON_RECORD);

        } else {
            updateAdditionalActionsControls(getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
        }
    }

    /**
     * Views missing from the layout are skipped.
     */
    private void applyInitAdditionalButtonConfigs(CustomImageButton button, IStreamService.UI_BUTTON buttonType) {
        if (button != null) {
            button.setChangeColorFilter(true);
            button.setImageResource(SideButtonHelper.getButtonIcon(buttonType));
            button.setOnClickListener(mClickActionButton);
        }
    }

    private OnClickListener clickListenerToggle = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleTrackActions();
        }
    };

    /**
     * Opens the actions container when it is not visible and closes it otherwise.
     */
    private void toggleTrackActions() {
        if (mActionsContainer.getVisibility() == VISIBLE) {
            hideAdditionalActionsContainer();
        } else {
            showAdditionalActionsContainer();
        }
    }

    /**
     * Forwards the click and then clears the selected state, so the side button does not stay
     * highlighted after the action.
     */
    private OnClickListener mLeftControlClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayerControlListener != null) {
                mPlayerControlListener.onClickSideButtonLeft(v);
                v.setSelected(false);
            }
        }
    };

    private OnClickListener mRightControlClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayerControlListener != null) {
                mPlayerControlListener.onClickSideButtonRight(v);
                v.setSelected(false);
            }
        }
    };

    /**
     * Works out the checked state of random and repeat from the media state. Their tags come from
     * SideButtonHelper: random takes the left side button's tag and repeat the right one's. The
     * action buttons are then brought up to date.
     */
    private void uiUpdateSideControlButtonsState(IMediaControl.MediaState mediaState) {
        final Context ctx = getContext();

        boolean isRandomSelected = SideButtonHelper.isSelectedButton(mediaState, IStreamService.UI_BUTTON.UI_BUTTON_RANDOM);
        boolean isRepeatSelected = SideButtonHelper.isSelectedButton(mediaState, IStreamService.UI_BUTTON.UI_BUTTON_REPEAT);

        String leftSideButtonValue = SideButtonHelper.getTagByButton(ctx, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, isRandomSelected);
        String rightSideButtonValue = SideButtonHelper.getTagByButton(ctx, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, isRepeatSelected);

        CustomImageButton randomSideButton = getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_RANDOM);
        if (randomSideButton != null) {
            randomSideButton.setChecked(isRandomSelected);
            randomSideButton.setTag(leftSideButtonValue);
        }

        CustomImageButton repeatSideButton = getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REPEAT);
        if (repeatSideButton != null) {
            repeatSideButton.setChecked(isRepeatSelected);
            repeatSideButton.setTag(rightSideButtonValue);
        }

        updateAdditionalActionsControls(mediaState);
    }

    /**
     * Opening the actions hides the timing area (seek bar, times and track count) to make room.
     */
    private void showAdditionalActionsContainer() {
        mBottomArrowButton.setRotation(180);
        ViewUtils.setVisibility(mActionsContainer, VISIBLE);
        changeTimingAreaVisibility(GONE);
    }

    /**
     * Only in portrait outside VLine, the controls row is moved: below the seek bar when the
     * timing area shows, and below the album text when it is hidden. This lets the controls move
     * up into the freed space.
     */
    private void changeTimingAreaVisibility(int visibility) {
        if (!Config.isVLine() && !Utils.isLandscape(getContext())) {
            ConstraintLayout.LayoutParams controlsViewLayoutParams = (ConstraintLayout.LayoutParams) controlsView.getLayoutParams();
            if (visibility == VISIBLE) {
                controlsViewLayoutParams.topToBottom = mProgressBarLayout.getId();
            } else {
                controlsViewLayoutParams.topToBottom = mAlbumTextView.getId();
            }
            controlsView.setLayoutParams(controlsViewLayoutParams);
        }

        ViewUtils.setVisibility(mTrackCountTextView, visibility);
        ViewUtils.setVisibility(mProgressBar, visibility);
        ViewUtils.setVisibility(mTotalTime, visibility);
        ViewUtils.setVisibility(mPositionTime, visibility);
    }

    private void hideAdditionalActionsContainer() {
        mBottomArrowButton.setRotation(0);
        ViewUtils.setVisibility(mActionsContainer, GONE);
        changeTimingAreaVisibility(VISIBLE);
    }

    private void updateAdditionalActionsControls(IMediaControl.MediaState mediaState) {
        // A null media state is passed on as a null track.
        List<IStreamService.UI_BUTTON> supportedAdditionalButtons = SideButtonHelper.getSupportedAdditionalButtons(mediaState != null ? mediaState.mTrack : null);

        // When no action is supported, the arrow is made invisible and the container is closed.
        if (supportedAdditionalButtons.size() == 0) {
            updateToUndefinedActionsState();
        } else {
            ViewUtils.setVisibility(mBottomArrowButton, VISIBLE);
            ViewUtils.setVisibility(bottomArrowButtonClickHolder, VISIBLE);
            if (Utils.isPortrait(getContext())) {
                updateAdditionalButtonsInPortraitMode(supportedAdditionalButtons, mediaState);
            } else {
                updateAdditionalButtonsInNonPortraitMode(supportedAdditionalButtons, mediaState);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the arrow's space in the layout.
     */
    private void updateToUndefinedActionsState() {
        ViewUtils.setVisibility(mBottomArrowButton, INVISIBLE);
        ViewUtils.setVisibility(bottomArrowButtonClickHolder, INVISIBLE);
        hideAdditionalActionsContainer();
    }

    /**
     * Shows each generic additional button only if the track supports it.
     */
    private void updateAdditionalButtonsInNonPortraitMode(List<IStreamService.UI_BUTTON> supportedAdditionalButtons, IMediaControl.MediaState mediaState) {
        for (IStreamService.UI_BUTTON additionalControlButton : mPlayerAdditionalUiButtons) {
            boolean visible = false;
            for (IStreamService.UI_BUTTON supportedAdditionalButton : supportedAdditionalButtons) {
                if (additionalControlButton == supportedAdditionalButton) {
                    visible = true;
                    break;
                }
            }
            updateAdditionalButton(mediaState, additionalControlButton, visible);
        }

        // Random and repeat are then always shown and enabled, whatever the track supports.
        updateAdditionalButton(mediaState, IStreamService.UI_BUTTON.UI_BUTTON_RANDOM, true);
        updateAdditionalButton(mediaState, IStreamService.UI_BUTTON.UI_BUTTON_REPEAT, true);
    }

    /**
     * Rebuilds the container from scratch on every call. The first row holds replay, rewind and
     * the first supported button in equal-weight frames. The rest go into a second row, which is
     * added only when it has children. For example, [FAVORITE, LIKE, RANDOM] gives replay, rewind
     * and favorite on the first row, and like and random on the second.
     */
    private void updateAdditionalButtonsInPortraitMode(List<IStreamService.UI_BUTTON> supportedAdditionalButtons, IMediaControl.MediaState mediaState) {
        if (mActionsContainer != null) {
            mActionsContainer.removeAllViews();
            LinearLayout rootButtonsLayout = new LinearLayout(getContext());

            FrameLayout replayFrame = new FrameLayout(getContext());
            CustomImageButton replayButton = buildButton(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY, mediaState);
            replayButton.setChangeColorFilter(true);
            replayButton.setOnClickListener(mLeftControlClickListener);

            FrameLayout.LayoutParams replayLayoutParams = new FrameLayout.LayoutParams(replayButton.getLayoutParams());
            replayLayoutParams.gravity = Gravity.CENTER;
            replayFrame.addView(replayButton, replayLayoutParams);

            FrameLayout rewindFrame = new FrameLayout(getContext());
            CustomImageButton rewindButton = buildButton(IStreamService.UI_BUTTON.UI_BUTTON_REWIND, mediaState);
            rewindButton.setChangeColorFilter(true);
            rewindButton.setOnClickListener(mRightControlClickListener);

            FrameLayout.LayoutParams rewindLayoutParams = new FrameLayout.LayoutParams(rewindButton.getLayoutParams());
            rewindLayoutParams.gravity = Gravity.CENTER;
            rewindFrame.addView(rewindButton, rewindLayoutParams);

            rootButtonsLayout.addView(replayFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            rootButtonsLayout.addView(rewindFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            LinearLayout buttonsLayout = new LinearLayout(getContext());
            if (supportedAdditionalButtons.size() > 0) {
                IStreamService.UI_BUTTON actionButton = supportedAdditionalButtons.get(0);
                // The first button is removed so that the loop below covers only the remaining
                // ones.
                supportedAdditionalButtons.remove(0);

                CustomImageButton customImageButton = buildButton(actionButton, mediaState);
                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.addView(customImageButton);
                rootButtonsLayout.addView(frameLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                int side = supportedAdditionalButtons.size();
                if (side > 0) {
                    for (int i = 0; i < side; i++) {
                        CustomImageButton tmpLeftControlButton = buildButton(supportedAdditionalButtons.get(i), mediaState);

                        FrameLayout frame = new FrameLayout(getContext());
                        frame.addView(tmpLeftControlButton);
                        buttonsLayout.addView(frame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    }
                }
            }

            mActionsContainer.addView(rootButtonsLayout);
            if (buttonsLayout.getChildCount() > 0) {
                mActionsContainer.addView(buttonsLayout);
            }
        }
    }

    /**
     * A hidden button is also disabled and set to GONE, while its checked state still follows the
     * media state.
     */
    private void updateAdditionalButton(IMediaControl.MediaState mediaState, IStreamService.UI_BUTTON buttonType, boolean visible) {
        CustomImageButton button = getViewForButton(buttonType);
        if (button != null) {
            button.setEnabled(visible);
            button.setChecked(SideButtonHelper.isSelectedButton(mediaState, buttonType));
            button.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * In portrait the button is looked up by id inside the runtime-built container, so the result
     * is null until that container has been built. Otherwise a field is returned. The six action
     * icon fields are assigned only in landscape init, so they may be null in other modes.
     */
    private CustomImageButton getViewForButton(IStreamService.UI_BUTTON button) {
        CustomImageButton customImageButton = null;
        if (Utils.isPortrait(getContext())) {
            if (mActionsContainer != null) {
                customImageButton = mActionsContainer.findViewById(getIdForButton(button));
            }
        } else {
            switch (button) {
                case UI_BUTTON_REPEAT:
                    customImageButton = mRepeatButton;
                    break;
                case UI_BUTTON_RANDOM:
                    customImageButton = mRandomButton;
                    break;
                case UI_BUTTON_FAVORITE:
                    customImageButton = mFavoriteIcon;
                    break;
                case UI_BUTTON_RECORD:
                    customImageButton = mRecordIcon;
                    break;
                case UI_BUTTON_LIKE:
                    customImageButton = mLikeIcon;
                    break;
                case UI_BUTTON_DISLIKE:
                    customImageButton = mDislikeIcon;
                    break;
                case UI_BUTTON_REWIND:
                    customImageButton = mRightControlButton;
                    break;
                case UI_BUTTON_REPLAY:
                    customImageButton = mLeftControlButton;
                    break;
            }
        }

        return customImageButton;
    }

    /**
     * The same ids are used when buttons are built and when they are looked up, so both sides
     * always agree. Types not listed return -1.
     */
    private int getIdForButton(IStreamService.UI_BUTTON button) {
        switch (button) {
            case UI_BUTTON_REPEAT:
                return R.id.repeatIcon;
            case UI_BUTTON_RANDOM:
                return R.id.randomIcon;
            case UI_BUTTON_FAVORITE:
                return R.id.favoriteIcon;
            case UI_BUTTON_RECORD:
                return R.id.recordIcon;
            case UI_BUTTON_LIKE:
                return R.id.likeIcon;
            case UI_BUTTON_DISLIKE:
                return R.id.dislikeIcon;
            case UI_BUTTON_REWIND:
                return R.id.right_button;
            case UI_BUTTON_REPLAY:
                return R.id.left_button;
        }

        return -1;
    }

    private int getAdditionalButtonSize(Context context) {
        // Read from resources once and cached. Zero means it has not been read yet.
        if (mButtonSize == 0) {
            mButtonSize = context.getResources().getDimensionPixelSize(R.dimen.player_control_view_control_button_size);
        }

        return mButtonSize;
    }

    private int getAdditionalButtonPadding(Context context) {
        return mPadding;
    }

    /**
     * Always goes through the shared service connection, so the current media control is used.
     */
    private static IMediaControl getMediaControl() {
        return StreamServiceConnection.get().getMediaControl();
    }

    /**
     * Takes the current GUI media state and refreshes random, repeat and the action buttons from
     * it.
     */
    public void refreshUI() {
        uiUpdateSideControlButtonsState(getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
    }

    private CustomImageButton getLeftControlButton() {
        return getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY);
    }

    private CustomImageButton getRigthControlButton() {
        return getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REWIND);
    }

    public void hideEqualizer() {
        if (mEqualizerIconView != null) {
            ViewUtils.setVisibility(mEqualizerIconView, INVISIBLE);
        }
    }

    /**
     * Only asks the route manager to switch routes. The icon is refreshed only by
     * updateToggleRouteButton.
     */
    private static class ToggleRouteOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                StreamServiceConnection.getService().getRouteManager().toggleRoute();
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no plugin, or with REMOTECTRL (the same plugin for which scanning is skipped), replay
     * and rewind are hidden. Otherwise they are shown and the side buttons are refreshed.
     */
    public void updatePlayerInfo(PluginID id) {
        if (id == null || id == PluginID.REMOTECTRL) {
            ViewUtils.setVisibility(getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY), GONE);
            ViewUtils.setVisibility(getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REWIND), GONE);
        } else {
            ViewUtils.setVisibility(getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REPLAY), VISIBLE);
            ViewUtils.setVisibility(getViewForButton(IStreamService.UI_BUTTON.UI_BUTTON_REWIND), VISIBLE);
            refreshUI();
        }
    }

    private void updateScrollTitleButtonsVisibility() {
        updateScrollTitleButtonsVisibility(false);
    }

    /**
     * With needUpdate false and no scrolling possible either way, both arrows are GONE. Otherwise
     * each arrow is VISIBLE or INVISIBLE, so its space is kept. needUpdate forces the right arrow
     * visible before layout can confirm overflow; right after scrollTo(0, 0) the left arrow is
     * then INVISIBLE.
     */
    private void updateScrollTitleButtonsVisibility(boolean needUpdate) {
        // 1 checks scrolling to the right, -1 to the left
        if (!needUpdate && !mTitleScroller.canScrollHorizontally(1) && !mTitleScroller.canScrollHorizontally(-1)) {
            mTitleScrollLeft.setVisibility(GONE);
            mTitleScrollRight.setVisibility(GONE);
        } else {
            mTitleScrollLeft.setVisibility(mTitleScroller.canScrollHorizontally(-1) ? VISIBLE : INVISIBLE);
            mTitleScrollRight.setVisibility(mTitleScroller.canScrollHorizontally(1) || needUpdate ? VISIBLE : INVISIBLE);
        }
    }

    private void updateScrollTitleButtonsVisibilityDelayed(int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScrollTitleButtonsVisibility();
            }
        }, delayMillis);
    }
}
