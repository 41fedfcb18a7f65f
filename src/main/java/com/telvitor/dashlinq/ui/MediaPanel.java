/*
 * Shows a floating media player panel over other screens and keeps it in step with the playback
 * service. Media-state callbacks are packed into a Bundle and posted to a main-looper handler. The
 * handler feeds onPlayStateUpdate, which redraws the player view and the status bar. Lifecycle
 * methods play a slide-in animation once per showing, and closeAnimation either finishes the
 * activity or hands off to the Home button of the base controller. Button clicks on the player
 * view go through PlayerViewController, which sends some plugin buttons at once and runs the rest
 * as background tasks, cancelling the earlier task for the same button.
 */
package com.telvitor.dashlinq.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.ControlButtonOnClickTask;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.customElements.CustomImageButton;
import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerActivity;
import com.telvitor.dashlinq.ui.views.PlayerControlView;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;
import com.telvitor.vline.VLineManager;

import java.util.HashMap;

public class MediaPanel extends BaseStatusBarActivity {
	public static final String TAG = "FloatingMediaPanel";

	private static final String MEDIA_EVENT_KEY_ORIGIN = "MEDIA_EVENT_KEY_ORIGIN";
	private static final String MEDIA_EVENT_KEY_EVENT = "MEDIA_EVENT_KEY_EVENT";
	/**
	 * MEDIA_EVENT_KEY_STATE shares this string. The media-state Bundle and the launch Intent are
	 * separate containers, so the animation flag and the media state never overwrite each other.
	 */
	private static final String ANIMATION_KEY_STATE = "MEDIA_EVENT_KEY_STATE";
	private static final String MEDIA_EVENT_KEY_STATE = ANIMATION_KEY_STATE;
	private static final String BACK_BY_HOME_KEY = "BACK_BY_HOME_KEY";

	private PlayerControlView mPlayerControlView;
	private boolean mIsUseSceneAnimation;
	private boolean mIsBackByHome;
	/**
	 * True from the first onResume of a showing until onStop or the end of the close animation. It
	 * keeps the open animation to once per showing and lets onNewIntent close only a visible
	 * panel.
	 */
	private boolean mShowed = false;
	/**
	 * Set by a long click on next or prev, and cleared when that finger lifts, in
	 * onTouchForControlButton.
	 */
	private boolean mLongClick = false;

	private final PlayerViewController mPlayerViewController = new PlayerViewController();
	private View mHideSideButton;
	/**
	 * Null means not read yet. Once a VLine preference value is read it is cached for the life of
	 * the activity.
	 */
	private Boolean mIsRightSideCar;

	/**
	 * Bound to the main looper, so onPlayStateUpdate and its view updates run on the UI thread
	 * whichever thread delivers the media callback.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Media state change messages posted from onMediaStateChanged
				case 50:
				case 51:
				case 52:
					// The three codes take the same path. They differ only so that
					// onMediaStateChanged can drop stale messages of one kind without dropping the
					// others.
					Bundle data = (Bundle) msg.obj;

					if (data == null) {
						break;
					}

					final IMediaControl.MEDIA_STATE_CHANGED_EVENT event = (IMediaControl.MEDIA_STATE_CHANGED_EVENT)
							data.getSerializable(MEDIA_EVENT_KEY_EVENT);
					final IMediaControl.MediaState state = (IMediaControl.MediaState)
							data.getSerializable(MEDIA_EVENT_KEY_STATE);

					onPlayStateUpdate(event, state);
					break;
			}

			return false;
		}
	});

	/**
	 * Reads the right-hand-drive preference lazily. Off VLine, or with no VLineManager, the field
	 * stays null, so the result is false and the lookup is tried again on the next call.
	 */
	private boolean atTheRightSide() {
		if (mIsRightSideCar == null && Config.isVLine()) {
			final VLineManager vLineManager = VLineManager.getInstance();

			if (vLineManager != null) {
				mIsRightSideCar = vLineManager.getPreferencesManager().getRightHandDrive();
			}
		}

		return mIsRightSideCar == null ? false : mIsRightSideCar.booleanValue();
	}

	/**
	 * Opens the current plugin's own player screen and closes this panel. It stops early when
	 * there is no plugin package, on the remote-control plugin, for a plugin that has only player
	 * UI, or when the intent's EXTRA_BROADCAST_VALUE extra equals that same string. A service
	 * exception is only printed.
	 */
	private void clickOnCover() {
		Logger.d(TAG, "clickOnCover()");
		try {
			final IStreamService streamService = StreamServiceConnection.getService();
			final String pluginPkg = streamService.getCurrentPluginPkg();
			if (pluginPkg == null) {
				return;
			}

			// Do nothing for the remote control plugin
			if (isRemoteCtrl()) {
				return;
			}

			//Don't try to get intent if current plugin without Player UI
			if (streamService.isHasPluginOnlyPlayerUi(pluginPkg)) {
				return;
			}

			final Intent intent = streamService.getIntentByCurrentPlugin(this, null);
			if (intent != null) {
				final String extra = intent.getStringExtra("EXTRA_BROADCAST_VALUE");
				if ("EXTRA_BROADCAST_VALUE".equals(extra)) {
					return;
				}
				// The START_PLUGIN extra is set before launch. The panel then finishes so it is
				// not left under the plugin's screen.
				intent.putExtra("com.telvitor.action.START_PLUGIN", true);
				startActivity(intent);
				finish();
			} else {
				Logger.d(TAG, "This plugin without Player UI");
			}
		} catch (IStreamService.StreamServiceException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing without a player view or while finishing. Otherwise it slides the panel out
	 * toward the side picked by atTheRightSide, or skips straight to the end step when scene
	 * animation is off.
	 */
	private void closeAnimation(final boolean startLauncher) {
		if (mPlayerControlView == null || isFinishing()) {
			return;
		}

		if (mIsUseSceneAnimation) {
			final Animation closeAnimation = AnimationUtils.loadAnimation(
					this,
					atTheRightSide() ? R.anim.media_panel_out_right : R.anim.media_panel_out
			);
			closeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view animation has already moved the panel out, so the window transition
					// is turned off to avoid a second animation.
					overridePendingTransition(0, 0);
					onEndCloseAnimation(startLauncher);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			getAnimationView().startAnimation(closeAnimation);
		} else {
			overridePendingTransition(0, 0);
			onEndCloseAnimation(startLauncher);
		}
	}

	/**
	 * The Home button only finishes when the panel was opened with isBackByHome. Otherwise it goes
	 * on to the launcher.
	 */
	private void closeMediaPanel() {
		if (mIsBackByHome) {
			closeAnimation(false);
		} else {
			closeAnimation(true);
		}
	}

	private View getAnimationView() {
		return mPlayerControlView;
	}

	private static IMediaControl getMediaControl() {
		return StreamServiceConnection.get().getMediaControl();
	}

	private static boolean isRemoteCtrl() {
		return PluginID.REMOTECTRL ==
				StreamServiceConnection.get().getPlugin();
	}

	/**
	 * Clears mShowed first so a later onResume animates again. With startLauncher the base
	 * controller's Home handling takes over instead of finish().
	 */
	private void onEndCloseAnimation(boolean startLauncher) {
		mShowed = false;

		if (startLauncher) {
			mSystemPanelController.onPanelButtonClicked(SidePanelHelper.BUTTON_HOME, MediaPanel.this);
			return;
		}

		finish();
	}

	/**
	 * A null event is treated as MEDIA_STATE_CHANGED_ALL, and a null state is fetched from the
	 * media control for the GUI origin. The status bar play icon changes only on TRACK_STATE
	 * events. It needs mPlayerControlView from onCreate.
	 */
	private void onPlayStateUpdate(IMediaControl.MEDIA_STATE_CHANGED_EVENT event,
																 final IMediaControl.MediaState mediaState) {
		if (event == null) {
			event = IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL;
		}
		final IMediaControl.MediaState state = (mediaState != null) ? mediaState : getMediaControl().
				getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
		final boolean isPlay = MediaUtils.isPlay(state);

		if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE && mStatusBar != null) {
			mStatusBar.setPlayStatus(true, isPlay);
		}

		mPlayerControlView.updateState(event, state);
	}

	/**
	 * Returns false so the view still sees the touch for its own click handling. Only the
	 * ACTION_UP after a long click ends seeking.
	 */
	private boolean onTouchForControlButton(final MotionEvent event) {
		if (mLongClick) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				playerStopSeek();
				mLongClick = false;
			}
		}
		return false;
	}

	private void openAnimation() {
		final Animation openAnimation = AnimationUtils.loadAnimation(
				this,
				atTheRightSide() ? R.anim.media_panel_in_right : R.anim.media_panel_in
		);
		mPlayerControlView.startAnimation(openAnimation);
	}

	private void playerFastForwrd() {
	}

	/**
	 * Tells the view which control was pressed last, then sends the event. The callers in this
	 * class discard the returned error code.
	 */
	private IMediaControl.PLAYER_CONTROL_ERROR playerNext() {
		mPlayerControlView.setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
		return getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
				IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
	}

	private IMediaControl.PLAYER_CONTROL_ERROR playerPrev() {
		mPlayerControlView.setPrevMediaControlEvent(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
		return getMediaControl().onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
				IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
	}

	private void playerRewind() {
	}

	private void playerStopSeek() {
	}

	/**
	 * Start media panel window.
	 */
	public static void startPanelIgnoreAnimation(final Context context, final boolean isBackByHome) {
		final Intent intent = new Intent(context, MediaPanel.class);
		// Read in onCreate as mIsUseSceneAnimation, which defaults to true when the extra is
		// absent.
		intent.putExtra(MEDIA_EVENT_KEY_STATE, false);
		intent.putExtra(BACK_BY_HOME_KEY, isBackByHome);

		// The first attempt uses the caller's context as is. A non-Activity context, for instance,
		// throws without FLAG_ACTIVITY_NEW_TASK. The retry starts the panel in a fresh task, and a
		// second failure propagates.
		try {
			context.startActivity(intent);
		} catch (Throwable ignored) {
			// In the fresh-task path, Home goes through the launcher instead of just finishing.
			intent.putExtra(BACK_BY_HOME_KEY, false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_panel);

		// Example: started without the extra, the value is true and the panel slides in.
		// startPanelIgnoreAnimation passes false.
		mIsUseSceneAnimation = getIntent().getBooleanExtra(MEDIA_EVENT_KEY_STATE, true);
		mIsBackByHome = getIntent().getBooleanExtra(BACK_BY_HOME_KEY, false);

		mPlayerControlView = (PlayerControlView) findViewById(R.id.playerControlView);
		mPlayerControlView.setPadding(0, 0, 0, 0);

		initStatusBar((StatusBar) findViewById(R.id.status_bar));


		if (mStatusBar != null) {
			mStatusBar.hideTitle();
			mStatusBar.hideArrowBackIcon();
			mStatusBar.hideMenuButton();
			mStatusBar.setBackgroundResource(android.R.color.transparent);
			if (Config.isVLine()) {
				mStatusBar.updatePluginIcon();
				mStatusBar.madePluginIconFocusable();
			} else {
				mStatusBar.hidePluginIcon();
			}
		}

		final View equalizerImage = findViewById(R.id.eq_image);
		// A tap on the area outside the player closes the panel with animation and does not start
		// the launcher.
		findViewById(R.id.mp_outside_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAnimation(false);
			}
		});

		// On VLine the equalizer image is made INVISIBLE, so it keeps its layout space. Elsewhere
		// the image opens the equalizer, and the player view's own equalizer control is hidden
		// instead.
		if (Config.isVLine()) {
			ViewUtils.setVisibility(equalizerImage, View.INVISIBLE);
		} else {
			if (equalizerImage != null) {
				equalizerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPlayerViewController.onOpenEqualizer();
					}
				});
				mPlayerControlView.hideEqualizer();
			}
		}

		if (Config.isVLine()) {
			final View leftCloseSideButton = mPlayerControlView
					.findViewById(R.id.leftClosePlayerButton);
			final View rightCloseSideButton = mPlayerControlView
					.findViewById(R.id.rightClosePlayerButton);

			ViewUtils.setVisibility(leftCloseSideButton, View.GONE);
			ViewUtils.setVisibility(rightCloseSideButton, View.GONE);

			// Close player with animation by click on the close side button
			mPlayerControlView.setCloseSideButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeAnimation(false);
				}
			});
		}

		mPlayerControlView.setPlayButtonListener(new PlayerTogglePlayPauseListener());
		mPlayerControlView.setPlayerControlListener(mPlayerViewController);

		mPlayerControlView.setNextButtonListener(new PlayerControlView.Listener() {
			@Override
			public void onClick(View v) {
				playerNext();
			}

			@Override
			public boolean onLongClick(View v) {
				playerFastForwrd();
				mLongClick = true;
				return true;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchForControlButton(event);
			}
		});

		mPlayerControlView.setPrevButtonListener(new PlayerControlView.Listener() {
			@Override
			public void onClick(View v) {
				playerPrev();
			}

			@Override
			public boolean onLongClick(View v) {
				playerRewind();
				mLongClick = true;
				return true;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchForControlButton(event);
			}
		});

		mPlayerControlView.setCloseSideButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops queued media messages so none reach onPlayStateUpdate after the player view is
		// torn down.
		mUIHandler.removeCallbacksAndMessages(null);

		if (mPlayerControlView != null) {
			mPlayerControlView.onDestroy();
		}
	}

	@Override
	public void onEvent(IStreamService.SERVICE_EVENT event, Bundle data) {
		switch (event) {
			case SERVICE_EVENT_SCREEN_ON:
			case SERVICE_EVENT_SCREEN_OFF:
				// Posted to the view's queue so the icon and title refresh runs on the UI thread
				// after the screen change.
				mPlayerControlView.post(new Runnable() {
					@Override
					public void run() {
						mPlayerControlView.updatePluginIcon();
						if (mStatusBar != null) {
							mStatusBar.updateVlinePluginTitle();
							mStatusBar.updateVisiblePluginIcon();
							mStatusBar.updatePlayStatus(false);
						}
					}
				});
				break;

			case SERVICE_EVENT_UPDATE_UI:
				// A UI refresh request is replayed as a MODE change with the current GUI state.
				onPlayStateUpdate(IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_MODE,
						getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
				break;

			case SERVICE_EVENT_PLUGIN_STATE_ACTIVATE:
				updatePlayerState();
				break;

			default:
				super.onEvent(event, data);
		}
	}

	@Override
	public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event,
																	IMediaControl.MediaState mediaState) {
		super.onMediaStateChanged(origin, event, mediaState);

		if (Logger.DEBUG) Logger.d(TAG, "IMediaControlCallback.onEvent: " + event);

		final Bundle data = new Bundle();
		data.putSerializable(MEDIA_EVENT_KEY_ORIGIN, origin);
		data.putSerializable(MEDIA_EVENT_KEY_EVENT, event);
		data.putSerializable(MEDIA_EVENT_KEY_STATE, mediaState);

		final int state;
		// Maps events to message codes: ALL, FINISHED and TRACK give 51, TRACK_STATE gives 52, and
		// anything else gives 50.
		if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL
				||
				event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_FINISHED
				|| event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK) {
			state = 51;
		} else if (event == IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE) {
			state = 52;
		} else {
			state = 50;
		}

		// Coalesces bursts. Example: two TRACK_STATE events that arrive before the handler runs
		// leave one code-52 message, carrying the later state.
		mUIHandler.removeMessages(state);

		mUIHandler.obtainMessage(state, data).sendToTarget();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A repeat launch with the MEDIAPANEL action while the panel is visible closes it, so the
		// same action toggles the panel.
		if (intent != null && mShowed && "com.telvitor.intent.action.MEDIAPANEL".equals(intent.getAction())) {
			closeAnimation(false);
		}
	}

	@Override
	public void onPanelButtonClicked(int button) {
		// Home follows closeMediaPanel's back-by-home rule. Player and Back close without the
		// launcher, and every other button goes to the base controller.
		switch (button) {
			case SidePanelHelper.BUTTON_HOME:
				closeMediaPanel();
				break;

			case SidePanelHelper.BUTTON_PLAYER:
			case SidePanelHelper.BUTTON_BACK:
				closeAnimation(false);
				break;

			default:
				mSystemPanelController.onPanelButtonClicked(button, MediaPanel.this);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// With scene animation off, the leaving transition is suppressed as well as the entering
		// one.
		if (!mIsUseSceneAnimation) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Because mShowed is cleared in onStop, coming back from the background replays the open
		// animation.
		if (!mShowed) {
			if (mIsUseSceneAnimation) {
				openAnimation();
			} else {
				overridePendingTransition(0, 0);
			}

			mShowed = true;
		}

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

		if (mPlayerControlView != null) {
			mPlayerControlView.refreshUI();
			mPlayerControlView.updatePluginIcon();

			updatePlayerState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A null event makes onPlayStateUpdate do a full MEDIA_STATE_CHANGED_ALL refresh.
		onPlayStateUpdate(null, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));

		if (mStatusBar != null) {
			mStatusBar.updatePluginIcon();
			mStatusBar.updateVlinePluginTitle();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		mShowed = false;

		// Once the panel is hidden, the launcher's player icon is reapplied.
		SidePanelHelper.applyLauncherPlayerIcon(this);
	}


	@Override
	protected void updatePlayerState() {
		onPlayStateUpdate(null, getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI));
	}

	@Override
	protected void updateSidePanel() {
		SidePanelHelper.applyPlayerSidePanel(this);
	}

	/**
	 * Static, so it holds no reference to the activity and reaches the media control through the
	 * static getMediaControl. Only the PLAY state sends PAUSE. Every other playback state sends
	 * PLAY.
	 */
	private static class PlayerTogglePlayPauseListener extends PlayerControlView.Listener {
		@Override
		public void onClick(View button) {
			// Pause when playing, otherwise play
			final IMediaControl mediaControl = getMediaControl();
			final IMediaControl.MEDIA_CONTROL_EVENT event =
					(mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) ?
							IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE : IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY;

			mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, event);
		}
	}

	/**
	 * Keeps at most one pending task per action button, in mTasksMap, and one per side button, in
	 * the two fields. A new click cancels the one before it.
	 */
	private class PlayerViewController implements PlayerControlView.PlayerControlListener {
		private HashMap<IStreamService.UI_BUTTON, ControlButtonOnClickTask> mTasksMap = new HashMap<>();
		private ControlButtonOnClickTask mLeftControlButtonOnClickTask;
		private ControlButtonOnClickTask mRightControlButtonOnClickTask;

		/**
		 * Turns a side into its plugin button. Random, repeat, replay and rewind are sent at once,
		 * with errors logged and shown as a toast. Other buttons are disabled and handled by a
		 * background task that replaces the side's earlier task. Sides other than left and right
		 * are ignored.
		 */
		private void onClickSideButton(final View button, final SideButtonHelper.SIDE_BUTTON sideButton) {
			final TrackCategoryItem trackCategoryItem = getMediaControl().getMediaState(
					IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
			final IStreamService.UI_BUTTON uiButton = SideButtonHelper.getSideUIButton(sideButton);

			final ControlButtonOnClickTask task;
			switch (sideButton) {
				case SIDE_BUTTON_LEFT:
					task = mLeftControlButtonOnClickTask;
					break;

				case SIDE_BUTTON_RIGHT:
					task = mRightControlButtonOnClickTask;
					break;

				default:
					return;
			}

			if (uiButton == IStreamService.UI_BUTTON.UI_BUTTON_RANDOM
					|| uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REPEAT
					|| uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REPLAY
					|| uiButton == IStreamService.UI_BUTTON.UI_BUTTON_REWIND) {
				try {
					SideButtonHelper.sendClickEvent(MediaPanel.this, trackCategoryItem, null, uiButton);
				} catch (IStreamService.StreamServiceException e) {
					Logger.e(TAG, e.getMessage(), e);
					ViewUtils.showToast(MediaPanel.this, e.getMessage());
				}
			} else {
				button.setEnabled(false);

				if (task != null) {
					// Cancels with interruption allowed, so a slow earlier request for the same
					// side is not left to finish alongside the new one.
					task.cancel(true);
				}

				// The clicked view must be a CustomImageButton, because the task is handed that
				// type.
				final ControlButtonOnClickTask newTask = new ControlButtonOnClickTask(trackCategoryItem, uiButton, (CustomImageButton) button,
						MediaPanel.this);

				if (sideButton == SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT) {
					mLeftControlButtonOnClickTask = newTask;
				} else {
					mRightControlButtonOnClickTask = newTask;
				}

				// Runs on the shared thread pool, so a task for one button need not wait behind
				// tasks for other buttons as it would on AsyncTask's default serial executor.
				newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void closePlayer() {
			finish();
		}

		@Override
		public void onClickActionButton(final View button, final IStreamService.UI_BUTTON pluginButton) {
			final TrackCategoryItem trackCategoryItem =
					getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
			// Keyed by plugin button, so clicking one action button never cancels the task of a
			// different one.
			final ControlButtonOnClickTask task = mTasksMap.get(pluginButton);
			final MediaPanel panel = MediaPanel.this;

			if (pluginButton == IStreamService.UI_BUTTON.UI_BUTTON_RANDOM
					|| pluginButton == IStreamService.UI_BUTTON.UI_BUTTON_REPEAT
					|| pluginButton == IStreamService.UI_BUTTON.UI_BUTTON_REPLAY
					|| pluginButton == IStreamService.UI_BUTTON.UI_BUTTON_REWIND) {
				try {
					SideButtonHelper.sendClickEvent(panel, trackCategoryItem, null, pluginButton);
				} catch (IStreamService.StreamServiceException e) {
					Logger.e(TAG, e.getMessage(), e);
					ViewUtils.showToast(getApplicationContext(), e.getMessage());
				}
			} else {
				button.setEnabled(false);

				if (task != null) {
					task.cancel(true);
				}

				final ControlButtonOnClickTask newTask =
						new ControlButtonOnClickTask(trackCategoryItem, pluginButton, (CustomImageButton) button, panel);

				mTasksMap.put(pluginButton, newTask);

				newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void onClickSideButtonLeft(View button) {
			onClickSideButton(button, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_LEFT);
		}

		@Override
		public void onClickSideButtonRight(View button) {
			onClickSideButton(button, SideButtonHelper.SIDE_BUTTON.SIDE_BUTTON_RIGHT);
		}

		@Override
		public void onOpenCurrentPlayingCategoryItem() {
			MediaPanel.this.clickOnCover();
		}

		@Override
		public void onOpenEqualizer() {
			EqualizerActivity.startEqualizer(MediaPanel.this);
		}

		@Override
		public void onOpenPlayingNow() {
			MediaPanel.this.clickOnCover();
		}

		@Override
		public void playerNext() {
			MediaPanel.this.playerNext();
		}

		@Override
		public void playerPrev() {
			MediaPanel.this.playerPrev();
		}

		/**
		 * The position from the view is passed unchanged with a SEEK event from the GUI origin.
		 */
		@Override
		public void playerSeek(final int position) {
			getMediaControl().onEvent(
					IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
					IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK,
					position
			);
		}
	}
}
