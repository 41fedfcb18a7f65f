/*
 * Builds the launcher's player strip. It inflates one of two layouts, chosen by Config.isVLine(),
 * and looks up the track text, times, seek bar, play, previous and next buttons, and two
 * configurable side buttons. The host screen pushes track data through the public setters and
 * attaches handlers for play, previous and next through the Listener class. Holding previous or
 * next scans through the track with RewindControl on the stream service's media control.
 * Long-pressing a side button opens ChooseControlButtonDialog; the choice made there is stored
 * through SideButtonHelper, and both side buttons are redrawn from the current media state.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.ChooseControlButtonDialog;
import com.telvitor.dashlinq.utils.RewindControl;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;

public class PlayerControlView extends FrameLayout {
	private TextView mTitleTextView;
	private TextView mArtistTextView;
	private TextView mAlbumTextView;
	private TextView mPositionTime;
	private TextView mTotalTime;
	private TextView mTrackCountTextView;
	private SeekBar mProgressBar;
	private CustomImageButton mNextButton;
	private CustomImageButton mPrevButton;
	private ImageButton mPlayButton;
	private LinearLayout mProgressBarRootLayout;
    private CustomImageButton mLeftControlButton;
    private CustomImageButton mRightControlButton;

	/**
	 * The dialog whose listeners are currently attached. showChooseControlButtonDialog replaces
	 * it, and setDialogInstance attaches its listeners.
	 */
	private ChooseControlButtonDialog mChooseControlButtonDialog;

	/**
	 * A single instance shared by the next and previous repeat listeners.
	 */
	@NonNull
	private final RewindControl mRewindControl = new RewindControl();

	/**
	 * In the layout editor preview, init is skipped, so nothing is inflated and every view field
	 * stays null. This holds for all three constructors.
	 */
	public PlayerControlView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public PlayerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode()) {
			init(context);
		}
	}

	/**
	 * The media control is fetched from the StreamServiceConnection singleton on each call instead
	 * of being stored.
	 */
	private static IMediaControl getMediaControl() {
		return StreamServiceConnection.get().getMediaControl();
	}

	private void init(Context context) {
		inflate(
				context,
				Config.isVLine() ? R.layout.player_launcher_layout_vline : R.layout.player_launcher_layout,
				this);

		mArtistTextView = (TextView) findViewById(R.id.additional_artist);
		mAlbumTextView = (TextView) findViewById(R.id.additional_album);
		mTitleTextView = (TextView) findViewById(R.id.additional_title);

		mProgressBar = (SeekBar) findViewById(R.id.playerControlViewProgressBar);
		mNextButton = (CustomImageButton) findViewById(R.id.next_button);
		mPrevButton = (CustomImageButton) findViewById(R.id.prev_button);

		mLeftControlButton = (CustomImageButton) findViewById(R.id.left_button);
		mRightControlButton = (CustomImageButton) findViewById(R.id.right_button);

		mPlayButton = (ImageButton) findViewById(R.id.play_button_additional);
		mTotalTime = (TextView) findViewById(R.id.additional_time);
		mPositionTime = (TextView) findViewById(R.id.position_time);

		mTrackCountTextView = (TextView) findViewById(R.id.trackCountTextView);
		mProgressBarRootLayout = (LinearLayout) findViewById(R.id.progressBarRootLayout);

		mLeftControlButton.setChangeColorFilter(true);
		mRightControlButton.setChangeColorFilter(true);

        // mPlayButton is declared as a plain ImageButton, so the white selected colour is applied
        // only when the layout declares it as a CustomImageButton.
        if(mPlayButton instanceof  CustomImageButton) {
            ((CustomImageButton)mPlayButton).setColorSelected(Color.WHITE);
        }

        // With a current track, opens the dialog for the left slot. Without one, it shows the
        // track_is_empty toast. In both cases it returns false, which leaves the long press
        // unconsumed.
        mLeftControlButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TrackCategoryItem currentTrack = getMediaControl().getMediaState().mTrack;
                if(currentTrack != null) {
                    showChooseControlButtonDialog(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, currentTrack);
                }else {
                    Context context = getContext();
                    Toast.makeText(context, context.getString(R.string.track_is_empty), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        // The same as the left handler, but for the right slot.
        mRightControlButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TrackCategoryItem currentTrack = getMediaControl().getMediaState().mTrack;
                if(currentTrack != null) {
                    showChooseControlButtonDialog(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, currentTrack);
                }else {
                    Context context = getContext();
                    Toast.makeText(context, context.getString(R.string.track_is_empty), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

		mNextButton.setColorSelected(Color.WHITE);
		mPrevButton.setColorSelected(Color.WHITE);

		// While next is held, each repeat callback scans forward using the repeat count and
		// duration it receives. This is skipped when the active plugin is REMOTECTRL.
		mNextButton.setRepeatListener(new CustomImageButton.RepeatListener() {
			@Override
			public void onRepeat(View v, long duration, int repeatCount) {
				if (StreamServiceConnection.get().getPlugin() != PluginID.REMOTECTRL) {
					IMediaControl mediaControl = StreamServiceConnection.get().getMediaControl();
					mRewindControl.scanForward(mediaControl, repeatCount, duration);
				}
			}
		}, 260L);

		// The backward counterpart of the next button's repeat handling, with the same REMOTECTRL
		// exclusion.
		mPrevButton.setRepeatListener(new CustomImageButton.RepeatListener() {
			@Override
			public void onRepeat(View v, long duration, int repeatCount) {
				if (StreamServiceConnection.get().getPlugin() != PluginID.REMOTECTRL) {
					IMediaControl mediaControl = StreamServiceConnection.get().getMediaControl();
					mRewindControl.scanBackward(mediaControl, repeatCount, duration);
				}
			}
		}, 260L);
	}

	/**
	 * Routes click, long-click and touch on the button to the one Listener. A click on the play
	 * button first clears mPrevMediaControlEvent, so isPrevMediaControlNextTrack and
	 * isPrevMediaControlPrevTrack both return false until setPrevMediaControlEvent is called
	 * again.
	 */
	private void setButtonListener(final View button, final Listener listener) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == mPlayButton.getId()) {
					mPrevMediaControlEvent = null;
				}
				listener.onClick(v);
			}
		});
		button.setOnLongClickListener(new ButtonLongClickListener(listener));
		button.setOnTouchListener(new ButtonTouchListener(listener));
	}

	/**
	 * Returning true from Listener.onTouch consumes the touch, so the button's own click and
	 * long-click detection never sees it. The default returns false.
	 */
	private static final class ButtonTouchListener implements OnTouchListener {
		private final Listener mListener;

		private ButtonTouchListener(Listener mListener) {
			this.mListener = mListener;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mListener.onTouch(v, event);
		}
	}

	/**
	 * Forwards the long click and its result. The Listener default of false leaves it unconsumed.
	 */
	private static final class ButtonLongClickListener implements OnLongClickListener {
		private final Listener mListener;

		private ButtonLongClickListener(Listener mListener) {
			this.mListener = mListener;
		}

		@Override
		public boolean onLongClick(View v) {
			return mListener.onLongClick(v);
		}
	}

	/**
	 * Starts as NEXT_TRACK, so isPrevMediaControlNextTrack is true from construction until a play
	 * click or setPrevMediaControlEvent changes it.
	 */
	private IMediaControl.MEDIA_CONTROL_EVENT mPrevMediaControlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;

	public TextView getAlbumTextView() {
		return mAlbumTextView;
	}

    public CustomImageButton getLeftControlButton() {
        return mLeftControlButton;
    }

	public SeekBar getProgressBar() {
		return mProgressBar;
	}

	@Nullable
	public LinearLayout getProgressBarRootLayout() {
		return mProgressBarRootLayout;
	}

    public CustomImageButton getRightControlButton() {
        return mRightControlButton;
    }

	/**
	 * Returns false while the event is null, which is the case after a play click.
	 */
	public boolean isPrevMediaControlNextTrack() {
		return mPrevMediaControlEvent != null && mPrevMediaControlEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK;
	}

	public boolean isPrevMediaControlPrevTrack() {
		return mPrevMediaControlEvent != null && mPrevMediaControlEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK;
	}

    /**
     * Takes one media state snapshot and applies it first to the side button icons and then to
     * their checked state and tags.
     */
    public void refreshUI() {
        IMediaControl.MediaState state = getMediaControl().getMediaState();
        uiUpdateSideControlButtons(state);
        uiUpdateSideControlButtonsState(state);
    }

	public void setAlbum(@Nullable String album) {
		mAlbumTextView.setText(album);
	}

	public void setArtist(@Nullable String artist) {
		mArtistTextView.setText(artist);
	}

    /**
     * Attaches both a left and a right handler, whichever side the dialog was created for. Each
     * handler stores the chosen button for its slot and redraws both side buttons from a fresh
     * media state. Passing null only clears the reference.
     */
    public void setDialogInstance(ChooseControlButtonDialog dialog) {
        mChooseControlButtonDialog = dialog;
        if(mChooseControlButtonDialog != null) {
            mChooseControlButtonDialog.setOnclickListener(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, new ChooseControlButtonDialog.OnClickListener() {
                @Override
                public void onClick(IStreamService.UI_BUTTON button) {
                    SideButtonHelper.setButton(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, button);
                    IMediaControl.MediaState state = getMediaControl().getMediaState();
                    uiUpdateSideControlButtons(state);
                    uiUpdateSideControlButtonsState(state);
                }
            });

            mChooseControlButtonDialog.setOnclickListener(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, new ChooseControlButtonDialog.OnClickListener() {
                @Override
                public void onClick(IStreamService.UI_BUTTON button) {
                    SideButtonHelper.setButton(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, button);
                    IMediaControl.MediaState state = getMediaControl().getMediaState();
                    uiUpdateSideControlButtons(state);
                    uiUpdateSideControlButtonsState(state);
                }
            });
        }
    }

	public void setMaxValueBySeekBar(int value) {
		mProgressBar.setMax(value);
	}

	public void setNextButtonListener(Listener listener) {
		setButtonListener(mNextButton, listener);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mProgressBar.setOnSeekBarChangeListener(listener);
	}

	public void setPlayButtonListener(Listener listener) {
		setButtonListener(mPlayButton, listener);
	}

	/**
	 * Picks the icon set that matches the layout inflated in init. When isPlaying is true, the
	 * button shows the pause icon.
	 */
	public void setPlayPauseButtonPlaying(boolean isPlaying) {
        if( Config.isVLine()) {
            mPlayButton.setImageResource(isPlaying ? R.drawable.ic_pause_47dp : R.drawable.ic_play_47dp);
        } else {
            mPlayButton.setImageResource(isPlaying ? R.drawable.ic_button_puse : R.drawable.ic_button_play);
        }
	}

	/**
	 * Skips the update when the view is absent, the value is null, or the text would not change.
	 */
	public void setPositionTime(@Nullable String seconds) {
		if (mPositionTime != null && seconds != null && !seconds.equals(mPositionTime.getText())) {
			mPositionTime.setText(seconds);
		}
	}

	public void setPrevButtonListener(Listener listener) {
		setButtonListener(mPrevButton, listener);
	}

	public void setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT prevMediaControlEvent) {
		mPrevMediaControlEvent = prevMediaControlEvent;
	}

	public void setProgress(int value) {
		mProgressBar.setProgress(value);
	}

	/**
	 * The text layout is looked up on every call. The wrapper tolerates a null listener, in which
	 * case a click does nothing.
	 */
	public void setTextLayoutOnClickListener(OnClickListener listener) {
		LinearLayout textLayout = (LinearLayout) findViewById(R.id.textLayout);
		textLayout.setOnClickListener(new TextLayoutClickListener(listener));
	}

	private static final class TextLayoutClickListener implements OnClickListener {
		private final OnClickListener mListener;

		private TextLayoutClickListener(OnClickListener mListener) {
			this.mListener = mListener;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onClick(v);
			}
		}
	}

	public void setTitle(@Nullable String title) {
		mTitleTextView.setText(title);
	}

	public void setTotalTime(@Nullable String seconds) {
		if (mTotalTime != null && seconds != null && !seconds.equals(mTotalTime.getText())) {
			mTotalTime.setText(seconds);
		}
	}

	/**
	 * A null count clears the text instead of being skipped. In either case the view is made
	 * visible if it is not already.
	 */
	public void setTrackCount(@Nullable String trackCount) {
		if (mTrackCountTextView != null) {
			if (trackCount == null) {
				mTrackCountTextView.setText("");
			} else if (!trackCount.equals(mTrackCountTextView.getText())) {
				mTrackCountTextView.setText(trackCount);
			}
			if (mTrackCountTextView.getVisibility() != View.VISIBLE) {
				mTrackCountTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * If the current dialog is visible, it is left in place and nothing new opens. Otherwise the
	 * old dialog is dismissed, and a new one is built for this button and track and wired through
	 * setDialogInstance. If the context is not a FragmentActivity, the new dialog is stored but
	 * never shown.
	 */
	private void showChooseControlButtonDialog(@NonNull SideButtonHelper.SIDE_BUTTON button, @NonNull TrackCategoryItem currentTrack) {
		if (mChooseControlButtonDialog != null) {
			if (mChooseControlButtonDialog.isVisible()) {
				return;
			} else {
				mChooseControlButtonDialog.dismiss();
			}
		}
		mChooseControlButtonDialog = ChooseControlButtonDialog.newInstance(button, currentTrack);
		setDialogInstance(mChooseControlButtonDialog);
		Context context = getContext();
		if (context instanceof FragmentActivity) {
			mChooseControlButtonDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "ChooseControlButtonDialog");
		}
	}

    /**
     * A null state passes a null track to SideButtonHelper, which then chooses the icons without a
     * track.
     */
    public void uiUpdateSideControlButtons(@Nullable IMediaControl.MediaState state) {
        TrackCategoryItem currentTrack = null;
        if (state != null) {
            currentTrack = state.mTrack;
        }
        Drawable leftButtonDrawable = SideButtonHelper.getButtonIcon(getContext(), currentTrack, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT);
        Drawable rightButtonDrawable = SideButtonHelper.getButtonIcon(getContext(), currentTrack, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT);

		mLeftControlButton.setImageDrawable(leftButtonDrawable);
		mRightControlButton.setImageDrawable(rightButtonDrawable);
    }

    /**
     * Each side button gets a checked state and a tag that both come from whether SideButtonHelper
     * reports its slot as selected for this state.
     */
    public void uiUpdateSideControlButtonsState(@Nullable IMediaControl.MediaState state) {
        final boolean leftButtonSelected = SideButtonHelper.isSelectedButton(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, state);
        final boolean rightButtonSelected = SideButtonHelper.isSelectedButton(SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, state);

        final Context context = getContext();
        final String leftControlButtonTag = SideButtonHelper.getTagByButton(context, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT, leftButtonSelected);
        final String rightControlButtonTag = SideButtonHelper.getTagByButton(context, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT, rightButtonSelected);

		mLeftControlButton.setChecked(leftButtonSelected);
		mLeftControlButton.setTag(leftControlButtonTag);
		mRightControlButton.setChecked(rightButtonSelected);
		mRightControlButton.setTag(rightControlButtonTag);
    }

    /**
     * For a non-null plugin other than REMOTECTRL, it shows the side buttons (changing visibility
     * only when needed) and refreshes them. A null plugin or REMOTECTRL hides them with INVISIBLE,
     * so they keep their layout space.
     */
    public void updatePlayerInfo(PluginID pluginId) {
		if (pluginId != null && pluginId != PluginID.REMOTECTRL) {
			if (mLeftControlButton.getVisibility() != View.VISIBLE) {
                mLeftControlButton.setVisibility(View.VISIBLE);
			}
            if (mRightControlButton.getVisibility() != View.VISIBLE) {
                mRightControlButton.setVisibility(View.VISIBLE);
            }
            refreshUI();
        } else {
            mLeftControlButton.setVisibility(View.INVISIBLE);
            mRightControlButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Every callback has a no-op default, so callers override only the ones they need. The class
	 * has no abstract methods but must be subclassed to be used.
	 */
	public abstract static class Listener {
		public void onClick(View v) {
		}

		public boolean onLongClick(View v) {
			return false;
		}

		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}
}
