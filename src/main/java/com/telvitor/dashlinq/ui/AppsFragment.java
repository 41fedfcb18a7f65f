/*
 * Shows the launcher grid of cells (apps, plugins, shortcuts and empty slots) as paged
 * RecyclerView content inside R.id.container, and edits it. Data starts in onViewCreated, which
 * posts loadData; LoaderAppsTask reads Storage, drops or pads entries to pages × items per page,
 * refreshes labels and icons, saves through AppsDBTask when needed and posts SET_ADAPTER to
 * UIHandler, which calls setAdapterData. Taps launch through the host's
 * OnAppsFragmentPageItemSelect, or open a picker for empty cells whose result returns through
 * onActivityResult and changeItem. Long press and the edit button draw delete overlays through the
 * host's OnOverlayListener. Every storage change is followed by pushing the stored plugin and
 * shortcut packages to the stream service's plugin manager.
 */
package com.telvitor.dashlinq.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.dashlinq.ui.activity.SupportActivity;
import com.telvitor.dashlinq.ui.activity.UsersActivity;
import com.telvitor.dashlinq.ui.adapter.AppsGridRecyclerAdapter;
import com.telvitor.dashlinq.ui.adapter.GridSnapLayoutManager;
import com.telvitor.dashlinq.ui.adapter.SimpleCirclePageIndicator;
import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.OnPageEvent;
import com.telvitor.dashlinq.ui.listeners.ILauncherActions;
import com.telvitor.dashlinq.ui.listeners.OnOverlayListener;
import com.telvitor.dashlinq.utils.AppDetailsHelper;
import com.telvitor.dashlinq.utils.PluginsUtils;
import com.telvitor.navi.AppIconCacheUtil;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Receives item click, long click and delete click callbacks from AppsGridRecyclerAdapter; the
 * hosting activity must implement OnAppsFragmentPageItemSelect, or onAttach throws.
 */
public class AppsFragment extends Fragment implements AppsGridRecyclerAdapter.OnItemClickListener {
	public static final String TAG = "AppsFragment";
	/**
	 * Passed to the activity's startActivityForResult when an empty cell is tapped, so the
	 * picker's result is delivered to the activity's onActivityResult.
	 */
	public static final int REQUEST_PICK_ITEM = 101;
	/**
	 * Request code set on InstalledAppsFragment as its target request, and checked in
	 * onActivityResult to launch the app it returns.
	 */
	public static final int REQUEST_RUN_APP = 102;
	public static final long KEY_EVENT_DELAY = 100;
	/**
	 * Alpha used for the VLine navigation and apps buttons in initPageButtons.
	 */
	private static float notActiveOpacity = 0.5f;
	/**
	 * Static, so it is shared by every instance and survives fragment recreation; -1 means no cell
	 * to refocus, and any value of 0 or more is focused after the next setAdapterData in VLine
	 * mode.
	 */
	private static int lastClickedPosition = -1;

	private View mAppsButton;
	private View mEditButton;
	private AppsGridRecyclerAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private Handler mKeyEventHandler = new Handler();

	private View mGoLeftButton;
	private View mLeftButtonImage;
	private View mGoRightButton;
	private View mRightButtonImage;

	/**
	 * Adapter position of the empty cell whose picker is open; changeItem writes the picked app
	 * into this position when the result arrives.
	 */
	private int mCurrentPickPosition;
	private FrameLayout mRootContainer;
	private SimpleCirclePageIndicator mIndicator;

	/**
	 * Clears the pending key event flag when it runs.
	 */
	private final Runnable mKeyEventRunnable = new Runnable() {
		@Override
		public void run() {
			mIsPendingKeyEvent = false;
		}
	};

	private ProgressBar mProgressBar;
	private OnAppsFragmentPageItemSelect mCallback;
	private boolean mIsPendingKeyEvent = false;
	private boolean mIsEditMode = false;
	private ViewGroup mOverlayView = null;
	private UIHandler mUiHandler;
	private int mOverlayDeleteButtonSize;
	private int mOverlayDeleteButtonPadding;
	/**
	 * At most one loader is tracked; loadData stops the previous one before starting a new one.
	 */
	private LoaderAppsTask mLoaderAppsTask;
	/**
	 * New database writers are started only when this one is null or its mIsRun flag is false.
	 */
	private AppsDBTask mAppsDBTask;
	/**
	 * Holds a picked result that arrived before an adapter existed; setAdapterData applies it and
	 * clears it.
	 */
	private AppDetail mUpdatedAppDetail;
	/**
	 * Set by needReloadAdapter; the next loadData drops the adapter and reloads from storage.
	 */
	private boolean mNeedReloadAdapter;
	private GridSnapLayoutManager mLayoutManager;

	/**
	 * Registered in onCreate for plugin ready-state broadcasts; redraws the matching plugin cells.
	 */
	private PluginStateReceiver mPluginStateReceiver;

	private static void applyLastClickedPosition(int lastClickedPosition) {
		AppsFragment.lastClickedPosition = lastClickedPosition;
	}

	/**
	 * Resets to -1 so the next adapter bind does not move focus to a previously tapped cell.
	 */
	public static void resetLastClickedPosition() {
		lastClickedPosition = -1;
	}

	public static synchronized AppsFragment newInstance() {
		return new AppsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container.
		return inflater.inflate(R.layout.app_fragment_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// R.id.container is also the id that toggleApps adds InstalledAppsFragment into and that
		// isAppsShowing looks up through the activity's fragment manager.
		mRootContainer = (FrameLayout) view.findViewById(R.id.container);
		mIndicator = (SimpleCirclePageIndicator) view.findViewById(R.id.circleIndicator);
		// The page count comes from the context before any data is loaded; setAdapterData sets it
		// again once the grid exists.
		mIndicator.setPagesCount(GridSnapLayoutManager.getPagesCount(view.getContext()));
		mIndicator.setEnabled(false);

		mAppsButton = view.findViewById(R.id.apps);
		mGoLeftButton = view.findViewById(R.id.go_left_button);
		mGoRightButton = view.findViewById(R.id.go_right_button);
		mRightButtonImage = view.findViewById(R.id.right_button_image);
		mLeftButtonImage = view.findViewById(R.id.left_button_image);
		mEditButton = view.findViewById(R.id.editButton);

		// VLine mode shows the apps and page buttons, wires the edit and apps toggles, publishes
		// dynamic shortcuts and hides the dot indicator; any other mode hides the indicator
		// container and the edit button instead.
		if (Config.isVLine()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mRootContainer.setDefaultFocusHighlightEnabled(false);
			}
			final Resources res = view.getContext().getResources();
			final int navigationButtonPadding = res.getDimensionPixelSize(R.dimen.page_navigation_button_padding);

			// The right arrow image shares the right button's listener; the left image gets the
			// left listener further down, together with the left button.
			if (mRightButtonImage != null) {
				mRightButtonImage.setPadding(navigationButtonPadding, navigationButtonPadding, navigationButtonPadding, navigationButtonPadding);
				mRightButtonImage.setOnClickListener(mRightScrollPageListener);
			}
			if (mLeftButtonImage != null) {
				mLeftButtonImage.setPadding(navigationButtonPadding, navigationButtonPadding, navigationButtonPadding, navigationButtonPadding);
			}

			ViewUtils.setVisibility(mAppsButton, View.VISIBLE);
			ViewUtils.setVisibility(mGoLeftButton, View.VISIBLE);
			ViewUtils.setVisibility(mGoRightButton, View.VISIBLE);

			if (mEditButton != null) {
				mEditButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enableEditMode();
					}
				});
			}

			if (mAppsButton != null) {
				mAppsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() == null) {
							return;
						}
						toggleApps();
					}
				});
			}

			// Dynamic shortcuts exist from API 25; this replaces the app's dynamic shortcut list
			// with the support and users shortcuts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				Context context = getActivity();
				if (context != null) {
					final ShortcutManager sm = context.getSystemService(ShortcutManager.class);
					sm.setDynamicShortcuts(Arrays.asList(
							SupportActivity.createShortcut(context),
							UsersActivity.createShortcut(context))
					);
				}
			}

			mIndicator.setVisibility(View.GONE);
		} else {
			// Outside VLine mode the whole indicator row is hidden, while mIndicator itself keeps
			// receiving page updates.
			View indicatorsContainer = view.findViewById(R.id.indicators_container);
			if (indicatorsContainer != null) {
				indicatorsContainer.setVisibility(View.GONE);
			}
			ViewUtils.setVisibility(mEditButton, View.INVISIBLE);
		}

		// initPager runs while mProgressBar is still null, so the RecyclerView is added directly;
		// initProgressBar then adds the progress bar after it, so the bar draws on top of the
		// grid.
		initPager();
		initProgressBar();

		if (mGoLeftButton != null) {
			// Closes the installed-apps list first so the page scroll applies to the visible grid;
			// the same listener is set on the button and on its image.
			final View.OnClickListener goLeftListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAppsShowing()) {
						toggleApps();
					}
					if (mLayoutManager != null) {
						mLayoutManager.scrollLeft();
					}
				}
			};
			mGoLeftButton.setOnClickListener(goLeftListener);
			if (mLeftButtonImage != null) {
				mLeftButtonImage.setOnClickListener(goLeftListener);
			}
		}

		if (mGoRightButton != null) {
			mGoRightButton.setOnClickListener(mRightScrollPageListener);
		}

		if (mRecyclerView != null) {
			// Posted to the view's message queue, so loading starts after onViewCreated has
			// returned and the views above are in place.
			mRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			});
		}
	}

	/**
	 * Initialized when the fragment object is built, so it already exists when onViewCreated
	 * attaches it to the right button and image.
	 */
	private View.OnClickListener mRightScrollPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isAppsShowing()) {
				toggleApps();
			}
			if (mLayoutManager != null) {
				mLayoutManager.scrollRight();
			}
		}
	};

	private OnPageEvent mOnPageEventListener = new OnPageEvent() {
		@Override
		public void onEvent(OnPageEvent.EVENT event) {
			switch (event) {
				case DRAG_ITEM_ENDED:
					// After a drag ends, the adapter's current item list is written to storage on
					// the thread pool, unless a previous writer is still running.
					if (mAdapter != null && (mAppsDBTask == null || !mAppsDBTask.mIsRun)) {
						mAppsDBTask = new AppsDBTask(AppsFragment.this, mAdapter.getItems());
						mAppsDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
				default:
					break;
			}
		}
	};

	private void loadData() {
		// A loader starts when there is no adapter, the adapter is empty, or a reload was
		// requested; otherwise the existing items are rebound to a fresh adapter without reading
		// storage.
		if (mAdapter == null || mAdapter.getItemCount() == 0 || mNeedReloadAdapter) {
			if (mNeedReloadAdapter) {
				mAdapter = null;
			}
			mNeedReloadAdapter = false;
			if (mLoaderAppsTask != null) {
				// Stopping sets the old task's cancel flag, so its background steps bail out and
				// its results are not delivered.
				mLoaderAppsTask.stop();
			}
			mLoaderAppsTask = new LoaderAppsTask(this);
			mLoaderAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (mAdapter != null) {
			// setAdapterData builds a new adapter from the same list, so the cell objects are
			// reused; the progress bar is hidden directly because no SET_ADAPTER message follows
			// on this path.
			setAdapterData(mAdapter.getItems());
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only takes effect on the next loadData call, which runs from onViewCreated.
	 */
	public void needReloadAdapter() {
		mNeedReloadAdapter = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes read the "app_detail" extra; other result codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICK_ITEM) {
				// If no adapter exists yet, the detail stays in mUpdatedAppDetail and
				// setAdapterData applies it once the grid is bound.
				mUpdatedAppDetail = (AppDetail) data.getSerializableExtra("app_detail");
				if (mAdapter != null) {
					changeItem(mUpdatedAppDetail, mCurrentPickPosition);
					mUpdatedAppDetail = null;
				}
			} else if (requestCode == REQUEST_RUN_APP) {
				AppDetail appDetail = (AppDetail) data.getSerializableExtra("app_detail");
				if (appDetail == null) {
					return;
				}
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}

				// The app chosen in InstalledAppsFragment is launched the same way as a tapped app
				// cell; a package with no launch intent shows a toast.
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appDetail.getPkg());
				if (launchIntent != null) {
					mCallback.onAppSelect(launchIntent, appDetail.getPkg());
				} else {
					ViewUtils.showToast(getContext(), "App not found");
				}
			}
		}
	}

	/**
	 * Copies the picked data into the existing cell object instead of replacing it, refreshes
	 * details for non-shortcut types, redraws the cell, saves it and pushes the plugin list again;
	 * if no item exists at the position, only the plugin push runs.
	 */
	private void changeItem(@NonNull AppDetail appDetail, int currentPickPosition) {
		if (mAdapter == null) {
			return;
		}
		// The picked detail takes the target cell's position before its data is copied, so the
		// stored row keeps the grid slot.
		appDetail.setPosition(currentPickPosition);
		AppDetail curApp = mAdapter.getItem(currentPickPosition);
		if (curApp != null) {
			curApp.setData(appDetail);
			if (curApp.getType() != TYPE.TYPE_SHORTCUT) {
				AppDetailsHelper.updateAppDetails(getContext(), curApp);
			}
			if (mAdapter != null) {
				mAdapter.notifyItemChanged(currentPickPosition);
			}
			storagePutApp(getContext(), curApp);
		}
		setPluginsToPluginManager();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Unregisters through the application-wide LocalBroadcastManager before the host is cast.
		LocalBroadcastManager.getInstance(App.get()).unregisterReceiver(mPluginStateReceiver);
		try {
			// A host without the interface gets a ClassCastException that names the context.
			mCallback = (OnAppsFragmentPageItemSelect) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnAppsFragmentPageItemSelect");
		}
	}

	private boolean selectListItem(int position) {
		// Only positions with a bound view holder can take focus; an off-screen position returns
		// false.
		RecyclerView.ViewHolder viewHolder = mRecyclerView != null ? mRecyclerView.findViewHolderForAdapterPosition(position) : null;
		if (viewHolder != null) {
			return ViewUtils.forceRequestFocus(viewHolder.itemView);
		} else {
			return false;
		}
	}

	/**
	 * Closes the installed-apps list first, then an attached edit overlay; returns true only when
	 * one of them consumed the back press.
	 */
	public boolean onBackPressed() {
		if (isAppsShowing()) {
			toggleApps();
			return true;
		} else if (isEditMode()) {
			hideOverlayView(mOverlayView);
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.telvitor.action.PLUGIN_READY_STATUS_CHANGED");
		mPluginStateReceiver = new PluginStateReceiver(this);
		// Uses the application context, so the registration does not depend on the fragment's
		// view.
		LocalBroadcastManager.getInstance(App.get()).registerReceiver(mPluginStateReceiver, filter);
		// Built on the thread that runs onCreate, so SET_ADAPTER messages are handled on that
		// thread's looper.
		mUiHandler = new UIHandler(this);
	}

	@Override
	public void onDestroy() {
		if (mUiHandler != null) {
			// Drops queued SET_ADAPTER messages; onPostExecute also checks for a null mUiHandler
			// and skips delivery.
			mUiHandler.removeCallbacksAndMessages(null);
			mUiHandler = null;
		}
		super.onDestroy();
	}

	private void startActivityForResultPickItem(final AppDetail appDetail) {
		Intent intent = new Intent(getActivity(), ChooseAppActivity.class);
		intent.putExtra("app_detail", appDetail);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Started from the activity, so the result goes to the activity's onActivityResult
			// with REQUEST_PICK_ITEM.
			activity.startActivityForResult(intent, REQUEST_PICK_ITEM);
		}
	}

	private void initProgressBar() {
		mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		mProgressBar.setIndeterminate(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Centered over the grid and visible until SET_ADAPTER or the reuse path in loadData hides
		// it.
		mRootContainer.addView(mProgressBar, params);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void initPager() {

		if (mRecyclerView != null) {
			// Each call replaces the RecyclerView completely, so the old adapter and layout
			// manager stay with the removed view.
			mRootContainer.removeView(mRecyclerView);
		}
		mRecyclerView = new RecyclerView(getActivity());
		mRecyclerView.setVerticalScrollBarEnabled(false);
		mRecyclerView.setHorizontalScrollBarEnabled(false);
		// FOCUS_AFTER_DESCENDANTS lets grid cells take focus before the RecyclerView itself, which
		// key navigation relies on.
		mRecyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (mProgressBar == null) {
			mRootContainer.addView(mRecyclerView);
		} else {
			// The new RecyclerView goes one index below the progress bar; if the bar sits at index
			// 0 the index becomes -1, which ViewGroup.addView treats as appending at the end.
			int progressBarIdx = ((ViewGroup) mProgressBar.getParent()).indexOfChild(mProgressBar);
			mRootContainer.addView(mRecyclerView, progressBarIdx - 1);
		}
	}

	/**
	 * Binds in this order: new adapter, new layout manager with a page listener, adapter set, page
	 * buttons, saved page restored, indicator synced, pending pick applied, and in VLine mode the
	 * last tapped cell refocused.
	 */
	private void setAdapterData(List<AppDetail> data) {

		if (mRecyclerView == null) {
			return;
		}
		mAdapter = new AppsGridRecyclerAdapter(mRecyclerView);
		mAdapter.setItems(data);
		mAdapter.setItemClickListener(this);
		mLayoutManager = new GridSnapLayoutManager(mRecyclerView.getContext());
		mLayoutManager.attachToRecyclerView(mRecyclerView);
		// Page changes update the indicator and arrow states and save the page in app state, which
		// the next getPagePosition call reads.
		mLayoutManager.setPageListener(new GridSnapLayoutManager.PageListener() {
			@Override
			public void onPageChanged(int page) {
				if (mLayoutManager != null && mIndicator != null) {
					mIndicator.onPageChanged(mLayoutManager.getPagePosition());
					initPageButtons(page, GridSnapLayoutManager.getPagesCount(mIndicator.getContext()));
					App.get().getState().saveLauncherPagePosition(mLayoutManager.getPagePosition());
				}
			}

		});

		mRecyclerView.setAdapter(mAdapter);
		tryInitPageButtons();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mRecyclerView.setDefaultFocusHighlightEnabled(false);
		}
		// Must run after mLayoutManager is assigned above; with a null layout manager
		// getPagePosition returns 0.
		int currentPage = getPagePosition();
		if (mIndicator != null) {
			mIndicator.setPagesCount(GridSnapLayoutManager.getPagesCount(mIndicator.getContext()));
		}
		// Jumps only when the saved page differs from the layout manager's current page.
		if (currentPage != mLayoutManager.getPagePosition()) {
			mLayoutManager.fastScrollToPagePosition(currentPage);
		}
		if (mIndicator != null) {
			mIndicator.onPageChanged(currentPage);
		}
		if (mUpdatedAppDetail != null) {
			changeItem(mUpdatedAppDetail, mCurrentPickPosition);
			mUpdatedAppDetail = null;
		}
		if (Config.isVLine()) {
			// Posted so the view holders are laid out before selectListItem looks them up by
			// adapter position.
			mRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					if (lastClickedPosition >= 0) {
						selectListItem(lastClickedPosition);
					}
				}
			});
		}
	}

	/**
	 * Returns the saved page when it is below the page count, otherwise the layout manager's
	 * current page; with 3 pages a saved 2 is kept, while a saved 3 falls back.
	 */
	private int getPagePosition() {
		if (mLayoutManager == null) {
			return 0;
		}
		if (mRecyclerView != null) {
			int positionFromPreferenses = App.get().getState().getLauncherPagePosition();
			if (positionFromPreferenses < GridSnapLayoutManager.getPagesCount(mRecyclerView.getContext())) {
				return positionFromPreferenses;
			}
		}
		return mLayoutManager.getPagePosition();
	}

	private void initPageButtons(int currentPage, int pageCount) {
		float alpha;
		boolean isEnabled;

		if (mGoLeftButton != null) {
			// Page numbers here start at 1: the left arrow counts as first-page only when
			// currentPage is 1, and the right arrow as last-page only when currentPage equals
			// pageCount.
			boolean isFirstPage = currentPage == 1;
			// VLine mode also considers whether the installed-apps list is showing, and uses
			// notActiveOpacity instead of 0.2.
			if (Config.isVLine()) {
				alpha = !isFirstPage || isAppsShowing() ? notActiveOpacity : 1f;
				isEnabled = !isFirstPage || isAppsShowing();
			} else {
				// Outside VLine mode an arrow at the edge fades to 0.2 and stops taking clicks;
				// with 3 pages, page 1 disables the left arrow and page 3 the right one.
				alpha = isFirstPage ? 0.2f : 1f;
				isEnabled = !isFirstPage;
			}
			// When an arrow image exists it gets the alpha and clickability; the outer button
			// always gets the clickability.
			if (mLeftButtonImage != null) {
				mLeftButtonImage.setAlpha(alpha);
				mLeftButtonImage.setClickable(isEnabled);
			} else {
				mGoLeftButton.setAlpha(alpha);
			}
			mGoLeftButton.setClickable(isEnabled);
		}

		if (mGoRightButton != null) {
			boolean isLastPage = currentPage == pageCount;

			if (Config.isVLine()) {
				alpha = !isLastPage || isAppsShowing() ? notActiveOpacity : 1f;
				isEnabled = !isLastPage || isAppsShowing();
			} else {
				alpha = isLastPage ? 0.2f : 1f;
				isEnabled = !isLastPage;
			}

			if (mRightButtonImage != null) {
				mRightButtonImage.setAlpha(alpha);
				mRightButtonImage.setClickable(isEnabled);
			} else {
				mGoRightButton.setAlpha(alpha);
			}
			mGoRightButton.setClickable(isEnabled);
		}

		// The VLine apps button takes clicks only while the installed-apps list is hidden.
		if (Config.isVLine() && mAppsButton != null) {
			mAppsButton.setAlpha(!isAppsShowing() ? notActiveOpacity : 1f);
			mAppsButton.setClickable(!isAppsShowing());
		}
	}

	/**
	 * Skipped until both the layout manager and the RecyclerView exist.
	 */
	private void tryInitPageButtons() {
		if (mLayoutManager != null && mRecyclerView != null) {
			initPageButtons(mLayoutManager.getPage(), GridSnapLayoutManager.getPagesCount(mRecyclerView.getContext()));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drawer swiping is enabled only between onResume and onPause, and only when the context
		// implements ILauncherActions.
		onNavigationDrawerSwipeEnable(true);
	}

	@Override
	public void onPause() {
		onNavigationDrawerSwipeEnable(false);
		super.onPause();
	}

	private void onNavigationDrawerSwipeEnable(boolean value) {
		Context context = getContext();
		if (context instanceof ILauncherActions) {
			((ILauncherActions) context).onNavigationDrawerSwipeEnable(value);
		}
	}

	@Override
	public void onItemClick(int position) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		PackageManager packageManager = activity.getPackageManager();
		AppsGridRecyclerAdapter adapter = mAdapter;
		if (adapter == null) {
			return;
		}
		AppDetail appDetail = adapter.getItem(position);
		if (appDetail == null) {
			return;
		}
		// Stored before dispatch so the next adapter bind can refocus this cell in VLine mode.
		applyLastClickedPosition(position);
		Intent startIntent;
		switch (appDetail.getType()) {
			case TYPE_APP: {
				// App cells launch the package's launch intent; a package without one shows a
				// toast.
				startIntent = packageManager.getLaunchIntentForPackage(appDetail.getPkg());
				if (startIntent != null) {
					mCallback.onAppSelect(startIntent, appDetail.getPkg());
				} else {
					ViewUtils.showToast(getContext(), "App not found");
				}
				break;
			}
			case TYPE_PLUGIN: {
				// Plugin cells get their start intent from PluginsUtils and pass it to the host
				// without a null check.
				startIntent = PluginsUtils.getPluginStartIntent(appDetail.getPkg());
				mCallback.onAppSelect(startIntent, appDetail.getPkg());
				break;
			}
			case TYPE_SHORTCUT:
				try {
					// The shortcut's stored intent string is parsed with flags 0; a
					// URISyntaxException is printed and nothing launches.
					startIntent = Intent.parseUri(appDetail.getIntent(), 0);
					if (startIntent == null) {
						ViewUtils.showToast(getContext(), "App not found");
					} else {
						if (Config.isVLine()) {
							Intent shortcutIntent = new Intent();
							if (startIntent.getComponent() != null) {
								shortcutIntent.setPackage(startIntent.getComponent().flattenToShortString());
							}
						}
						// Shortcut launches pass a null package to the host.
						mCallback.onAppSelect(startIntent, null);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				break;
			case TYPE_EMPTY:
				// Before the picker opens, a Launcher host gets checkForSelectableMode.
				if (getActivity() instanceof Launcher) {
					((Launcher) getActivity()).checkForSelectableMode();
				}
				// The picker's result is later written into this position by changeItem.
				mCurrentPickPosition = position;
				startActivityForResultPickItem(appDetail);
				break;
		}
	}

	/**
	 * Shows a dimmed overlay with one delete button over the cell's delete handle; needs a bound
	 * view holder, a deleteButton view and a host implementing OnOverlayListener. Always returns
	 * false.
	 */
	@Override
	public boolean onItemLongClick(final int position) {
		if (mRecyclerView == null) {
			return false;
		}
		RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
		if (vh == null || vh.itemView == null) {
			return false;
		}

		View handle = vh.itemView.findViewById(R.id.deleteButton);

		if (handle == null) {
			return false;
		}
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			if (activity instanceof OnOverlayListener) {
				OnOverlayListener onOverlayListener = (OnOverlayListener) activity;
				showOverlay(onOverlayListener, createOverlayView(position, handle));
			}
		}
		return false;
	}

	private ImageView createDeleteView(View relatedView, int position) {
		Context context = relatedView.getContext();
		final int deleteButtonSize = getOverlayDeleteButtonSize(context);
		final int deleteButtonPadding = getOverlayDeleteButtonPadding(context);
		ImageView delete = new ImageView(context);
		// The adapter position doubles as the delete view's id.
		delete.setId(position);
		delete.setPadding(deleteButtonPadding, deleteButtonPadding, deleteButtonPadding, deleteButtonPadding);
		delete.setBackgroundResource(R.drawable.key_selectable_circle_gray_bg);
		delete.setImageResource(R.drawable.ic_clear_white_24dp);
		delete.setFocusable(true);
		int[] position0Location = new int[2];
		relatedView.getLocationOnScreen(position0Location);
		FrameLayout.LayoutParams deleteLayoutParams = new FrameLayout.LayoutParams(deleteButtonSize, deleteButtonSize);
		// VLine and VLineLite subtract the side panel width, because the overlay is placed to the
		// right of that panel while the handle position is in screen coordinates.
		int vLineLeftPanePadding = (Config.isVLine() || Config.isVLineLite()) ? context.getResources().getDimensionPixelSize(R.dimen.vline_panel_width) : 0;

		// Horizontal margin is screen x minus the panel width, vertical is raw screen y; a handle
		// at (420, 180) with a 120 px panel gives margins (300, 180).
		deleteLayoutParams.setMargins(position0Location[0] - vLineLeftPanePadding, position0Location[1], 0, 0);
		delete.setLayoutParams(deleteLayoutParams);
		return delete;
	}

	@Override
	public void onDeleteClick(int positionInAdapter) {
		if (mAdapter != null) {
			AppDetail appDetail = mAdapter.getItem(positionInAdapter);
			if (appDetail != null) {
				appDetail.cleanData();
				storageDeleteApp(getContext(), appDetail);
			}
			// Runs even when no item exists at the position.
			mRecyclerView.getAdapter().notifyItemChanged(positionInAdapter);
			setPluginsToPluginManager();
		}
	}

	public void hideOverlayView(View overlay) {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			if (activity instanceof OnOverlayListener) {
				((OnOverlayListener) activity).hideOverlay(overlay);
			}
		}
		// Edit state is cleared only when the hidden overlay is the tracked one, so closing an
		// older overlay does not end the current edit mode.
		if (overlay != null && overlay.equals(mOverlayView)) {
			mIsEditMode = false;
			mOverlayView = null;
		}
		// Undoes the VLine apps button lock set in showOverlay.
		if (Config.isVLine() && mAppsButton != null) {
			mAppsButton.setClickable(true);
		}
	}

	public boolean hasFocus() {
		return false;
	}

	public void refreshViews() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void scrollPage(int items) {
	}

	public void requestFocus() {
	}

	public void onMouseScroll(int side) {
	}

	public int getCurrentPickPosition() {
		return mCurrentPickPosition;
	}

	public void setCurrentPickPosition(int currentPickPosition) {
		mCurrentPickPosition = currentPickPosition;
	}

	public void clearSelectionFromList() {
		// Only clears the activity's focus when a grid child currently holds it.
		if (mRecyclerView != null && mRecyclerView.getFocusedChild() != null) {
			ViewUtils.clearFocus(getActivity());
		}
	}

	/**
	 * The layout is dimmed and full size: its delete button removes the item and closes the
	 * overlay, and a tap anywhere else just closes it.
	 */
	private ViewGroup createOverlayView(final int position, final View relatedView) {
		final ImageView deleteView = createDeleteView(relatedView, position);
		final FrameLayout reflexionLayout = createOverlayLayout(relatedView.getContext(), true);
		reflexionLayout.addView(deleteView, deleteView.getLayoutParams());

		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteClick(position);
				hideOverlayView(reflexionLayout);
			}
		});
		reflexionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOverlayView(v);
			}
		});
		return reflexionLayout;
	}

	private void showOverlay(OnOverlayListener onOverlayListener, ViewGroup overlayView) {
		// Edit mode follows the host's return value; a rejected overlay is not tracked, so
		// isEditMode stays false.
		mIsEditMode = onOverlayListener.showOverlay(overlayView);
		mOverlayView = mIsEditMode ? overlayView : null;
		// In VLine mode the apps button stops taking clicks while an overlay is shown.
		if (Config.isVLine() && mAppsButton != null) {
			mAppsButton.setClickable(false);
		}
	}

	private int getOverlayDeleteButtonSize(Context context) {
		// Zero means not loaded yet, so the resource is read once and cached on the first call.
		if (mOverlayDeleteButtonSize == 0) {
			mOverlayDeleteButtonSize = context.getResources().getDimensionPixelSize(R.dimen.app_fragment_grid_item_delete_button_size);
		}
		return mOverlayDeleteButtonSize;
	}

	private int getOverlayDeleteButtonPadding(Context context) {
		if (mOverlayDeleteButtonPadding == 0) {
			mOverlayDeleteButtonPadding = context.getResources().getDimensionPixelSize(R.dimen.app_fragment_grid_item_delete_button_padding);
		}
		return mOverlayDeleteButtonPadding;
	}

	/**
	 * A new black drawable is made for each call; bounds follow the RecyclerView size when it
	 * exists.
	 */
	private Drawable getDimDrawable() {
		ColorDrawable drawable = new ColorDrawable(Color.BLACK);
		if (mRecyclerView != null) {
			drawable.setBounds(0, 0, mRecyclerView.getWidth(), mRecyclerView.getHeight());
		}
		drawable.setAlpha(191);
		return drawable;
	}

	/**
	 * With dimm false the layout stays transparent, and enableEditMode adds its own dim strips
	 * instead.
	 */
	private FrameLayout createOverlayLayout(Context context, boolean dimm) {
		FrameLayout reflexionLayout = new FrameLayout(context);
		reflexionLayout.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (dimm) {
			reflexionLayout.setBackground(getDimDrawable());
		}
		return reflexionLayout;
	}

	/**
	 * Any fragment the activity's manager finds in R.id.container that is not being removed counts
	 * as the installed-apps list showing.
	 */
	private boolean isAppsShowing() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment instFragment = fragmentManager.findFragmentById(R.id.container);
		return instFragment != null && !instFragment.isRemoving();
	}

	private void toggleApps() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (isAppsShowing()) {
			if (mEditButton != null) {
				mEditButton.setVisibility(View.VISIBLE);
			}
			fragmentManager.popBackStack();
		} else {
			Fragment instFragment = InstalledAppsFragment.newInstance();
			// InstalledAppsFragment's result reaches onActivityResult with REQUEST_RUN_APP through
			// the target fragment link.
			instFragment.setTargetFragment(this, REQUEST_RUN_APP);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
			transaction.add(R.id.container, instFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			// Runs the transaction at once, so isAppsShowing already sees the new fragment when
			// tryInitPageButtons runs below.
			fragmentManager.executePendingTransactions();
			if (mEditButton != null) {
				mEditButton.setVisibility(View.INVISIBLE);
			}
		}
		tryInitPageButtons();
	}

	/**
	 * An overlay that is no longer attached to the window does not count as edit mode, even if the
	 * flag is still set.
	 */
	private boolean isEditMode() {
		return mIsEditMode && mOverlayView != null && mOverlayView.isAttachedToWindow();
	}

	/**
	 * Toggles edit mode: an active overlay is hidden; otherwise one overlay is built with a delete
	 * button over each filled, bound cell on screen.
	 */
	private void enableEditMode() {
		if (isEditMode()) {
			hideOverlayView(mOverlayView);
		} else {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (activity instanceof OnOverlayListener) {
				OnOverlayListener onOverlayListener = (OnOverlayListener) activity;
				if (mLayoutManager == null || mAdapter == null) {
					return;
				}
				// The range must have two non-negative ends with the end above the start, so one
				// visible item or an empty range leaves edit mode off; a range of [0, 11] checks
				// 12 positions.
				int[] range = mLayoutManager.obtainVisibleItemPositions();
				if (range[0] <= -1 || range[1] <= -1 || range[1] <= range[0]) {
					return;
				}

				List<Pair<Integer, View>> reflectionsArray = new ArrayList<>();

				for (int i = range[0]; i <= range[1]; i++) {
					// Only cells the adapter reports as set and that have a bound delete handle
					// get a button.
					if (mAdapter.isSetItemForCell(i)) {
						View handler = findDeleteButtonForOverlay(i);
						if (handler != null) {
							reflectionsArray.add(new Pair<>(i, handler));
						}
					}
				}

				if (reflectionsArray.size() > 0) {
					final FrameLayout overlayView = createOverlayLayout(activity, false);
					overlayView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideOverlayView(v);
						}
					});
					for (final Pair<Integer, View> i : reflectionsArray) {
						View handle = i.second;
						if (handle != null) {
							// Runs for the first handle: createOverlayEditView adds the dim strips
							// and placeholder directly, which makes the child count non-zero for
							// the rest of the loop.
							if (overlayView.getChildCount() == 0) {
								View overlayReflexion = createOverlayEditView(overlayView);
								if (overlayReflexion != null) {
									overlayView.addView(overlayReflexion, overlayReflexion.getLayoutParams());
									overlayView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											hideOverlayView(overlayView);
										}
									});
								}
							}
							// Each button is tagged with its own cell position, which i.first
							// captures for its click listener.
							final ImageView deleteView = createDeleteView(handle, i.first);
							overlayView.addView(deleteView, deleteView.getLayoutParams());
							deleteView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// After deleting, the button removes itself; the overlay
									// closes once no ImageView is left, because the dim strips and
									// placeholder are plain Views.
									onDeleteClick(i.first);
									overlayView.removeView(deleteView);
									boolean hasDeleteButtons = false;
									for (int i = 0; i < overlayView.getChildCount(); i++) {
										if (overlayView.getChildAt(i) instanceof ImageView) {
											hasDeleteButtons = true;
											break;
										}
									}
									if (!hasDeleteButtons) {
										hideOverlayView(overlayView);
									}
								}
							});
						}
					}
					// The overlay is handed to the host only if something was added to it.
					if (overlayView.getChildCount() > 0) {
						showOverlay(onOverlayListener, overlayView);
					}
				}
			}
		}
	}

	private View findDeleteButtonForOverlay(int position) {

		if (mRecyclerView == null) {
			return null;
		}
		// Positions without a bound view holder yield null, so off-screen cells are skipped.
		RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
		if (vh == null || vh.itemView == null) {
			return null;
		}
		return vh.itemView.findViewById(R.id.deleteButton);
	}

	// Adds the dimmed areas and the edit button placeholder directly to the overlay
	private View createOverlayEditView(final FrameLayout overlay) {
		// Does nothing when the edit button is missing.
		if (mEditButton != null) {
			View view = new View(mEditButton.getContext());
			view.setPadding(mEditButton.getPaddingLeft(), mEditButton.getPaddingTop(), mEditButton.getPaddingRight(), mEditButton.getPaddingBottom());
			int[] position0Location = new int[2];
			mEditButton.getLocationOnScreen(position0Location);
			FrameLayout.LayoutParams deleteLayoutParams = new FrameLayout.LayoutParams(mEditButton.getWidth(), mEditButton.getHeight());


			// Same side panel offset as createDeleteView, because the strips are placed from
			// screen coordinates.
			int vLineLeftPanePadding = 0;
			if ((Config.isVLine() || Config.isVLineLite()) && getActivity() != null) {
				vLineLeftPanePadding = getActivity().getResources().getDimensionPixelSize(R.dimen.vline_panel_width);
			}

			deleteLayoutParams.setMargins(position0Location[0] - vLineLeftPanePadding, position0Location[1], 0, 0);
			// A top strip spans the full width down to the edit button's screen y, and a left
			// strip runs from that y down, as wide as the button's x minus the panel; a button at
			// (900, 40) with a 120 px panel gives a 40 px top strip and a 780 px left strip.
			View topView = new View(mEditButton.getContext());
			FrameLayout.LayoutParams dim1LayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, position0Location[1]);

			topView.setBackground(getDimDrawable());
			overlay.addView(topView, dim1LayoutParams);

			View leftView = new View(mEditButton.getContext());
			FrameLayout.LayoutParams dim2LayoutParams = new FrameLayout.LayoutParams(position0Location[0] - vLineLeftPanePadding, FrameLayout.LayoutParams.MATCH_PARENT);
			dim2LayoutParams.setMargins(0, position0Location[1], 0, 0);
			leftView.setBackground(getDimDrawable());
			overlay.addView(leftView, dim2LayoutParams);
			view.setLayoutParams(deleteLayoutParams);
			overlay.addView(view, deleteLayoutParams);
		}

		// The result is always null; the caller works with the views added above.
		return null;
	}

	private void setPluginsToPluginManager() {
		// Runs on the thread pool; with a null context storageGetApps returns an empty list, so an
		// empty package list is pushed.
		new SetPluginsToPlayerManagerTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Redraws each plugin cell whose package PluginsUtils.comparePackages matches the broadcast
	 * package.
	 */
	private void updatePluginViews(String pluginPackage) {
		if (mAdapter == null) {
			return;
		}
		List<AppDetail> appDetails = mAdapter.getItems();
		for (int i = 0; i < appDetails.size(); i++) {
			AppDetail app = appDetails.get(i);
			if (app != null && app.getType() == TYPE.TYPE_PLUGIN && PluginsUtils.comparePackages(app.getPkg(), pluginPackage)) {
				mAdapter.notifyItemChanged(i);
			}
		}
	}

	interface OnAppsFragmentPageItemSelect {
		void onAppSelect(Intent intent, String pkg);
	}

	public boolean isMovingView() {
		return false;
	}

	/**
	 * Delivers loaded lists to setAdapterData on the looper it was built on.
	 */
	private final static class UIHandler extends Handler {
		static final int SET_ADAPTER = 1;
		private SoftReference<AppsFragment> mFragWeak;

		private UIHandler(AppsFragment frag) {
			mFragWeak = new SoftReference<>(frag);
		}

		/**
		 * Unchecked cast of the message payload to the list type setAdapterData expects.
		 */
		private static <T extends List<?>> T cast(Object arg) {
			return (T) arg;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_ADAPTER:
					AppsFragment frag = mFragWeak.get();
					if (frag == null) {
						return;
					}
					// Only ArrayList payloads are bound; onPostExecute sends the list built in
					// doInBackground, and a null object is ignored.
					if (msg.obj instanceof ArrayList) {
						frag.setAdapterData(cast(msg.obj));
						// The progress bar is hidden after the first successful bind and stays
						// hidden on later ones.
						frag.mProgressBar.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	}

	/**
	 * Holds the fragment weakly, so the registration in LocalBroadcastManager does not keep a
	 * collected fragment alive.
	 */
	private final static class PluginStateReceiver extends BroadcastReceiver {
		private final WeakReference<AppsFragment> mAppsFragment;

		PluginStateReceiver(AppsFragment fragment) {
			mAppsFragment = new WeakReference<>(fragment);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final AppsFragment fragment = mAppsFragment.get();
			if (fragment == null) {
				return;
			}
			if (TextUtils.equals(intent.getAction(), "com.telvitor.action.PLUGIN_READY_STATUS_CHANGED")) {
				// The "EXTRA_PLUGIN_PACKAGE" extra names the plugin whose cells are redrawn.
				final String pluginPackage = intent.getStringExtra("EXTRA_PLUGIN_PACKAGE");
				fragment.updatePluginViews(pluginPackage);
			}
		}
	}

	/**
	 * Re-reads stored apps in the background and pushes their plugin and shortcut packages to the
	 * plugin manager.
	 */
	private static final class SetPluginsToPlayerManagerTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<Context> mContextWeak;

		private SetPluginsToPlayerManagerTask(Context context) {
			this.mContextWeak = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<AppDetail> apps = storageGetApps(mContextWeak.get());
			setPluginsToPluginManager(apps);
			return null;
		}
	}

	/**
	 * Loads the grid on the thread pool: reads storage, pushes plugins, falls back to XML
	 * defaults, fits the size, refreshes details and converts the maps cell, then decides in
	 * onPostExecute whether to save and rebind.
	 */
	private final class LoaderAppsTask extends AsyncTask<Void, Void, List<AppDetail>> {

		/**
		 * Set when defaults were loaded, entries were removed, plugin info changed, the maps cell
		 * was converted, or the preference flag was set in onPreExecute; triggers AppsDBTask in
		 * onPostExecute.
		 */
		private boolean mIsNeedSave = false;
		/**
		 * Set by stop and checked between the background steps.
		 */
		private boolean mCancel = false;
		private final WeakReference<AppsFragment> mFragWeak;

		private LoaderAppsTask(AppsFragment fragment) {
			mFragWeak = new WeakReference<>(fragment);
		}

		private Activity getActivity() {
			AppsFragment fragment = mFragWeak.get();
			return fragment != null ? fragment.getActivity() : null;
		}

		@Override
		protected List<AppDetail> doInBackground(Void... params) {
			List<AppDetail> alreadySaved = storageGetApps(getActivity());
			// Plugins are pushed from the stored rows before any fitting or refresh.
			setPluginsToPluginManager(alreadySaved);
			if (mCancel) {
				return null;
			}
			ArrayList<AppDetail> fromDB;
			// Empty storage loads the defaults from XML and marks them for saving, so a first run
			// writes the default layout.
			if (alreadySaved.size() != 0) {
				fromDB = new ArrayList<>(alreadySaved);
			} else {
				fromDB = AppDetailsHelper.getAppsWithXml();
				mIsNeedSave = true;
			}
			adaptData(fromDB);

			// With no activity or after cancelling, the list is returned without refreshing
			// details and the save flag is cleared.
			Activity activity = getActivity();
			if (activity != null && !mCancel) {
				if (mIsNeedSave) {
					updateAppDetails(activity, fromDB);
				} else {
					updatePluginDetailsIfNeed(activity, fromDB);
				}
				updateItems(fromDB);
				return fromDB;
			}
			mIsNeedSave = false;
			return fromDB;
		}


		private boolean adaptData(ArrayList<AppDetail> savedApps) {
			// Target size is items per page times pages; with 12 items and 3 pages, 36 cells.
			int needAppsDbSize = GridSnapLayoutManager.getItemsOnPage(App.get()) * GridSnapLayoutManager.getPagesCount(App.get());
			// Entries for apps without a launcher activity are dropped first, so the size checks
			// below count only valid entries.
			deleteNotValidItems(savedApps);
			if (savedApps.size() < needAppsDbSize) {
				// Add absent items to savedApps. Without saving to the Db.
				List<AppDetail> tempList = new ArrayList<>();
				// Rebuilds the list by slot: for slots 0 to 35 the first entry with that position
				// is kept and gaps get a new empty AppDetail(i); entries with a position of 36 or
				// more are left out, and none of this is saved here.
				for (int i = 0; i < needAppsDbSize; i++) {
					AppDetail needDetail = null;
					for (int j = 0; j < savedApps.size(); j++) {
						if (i == savedApps.get(j).getPosition()) {
							needDetail = savedApps.get(j);
							break;
						}
					}
					if (needDetail != null) {
						tempList.add(needDetail);
					} else {
						// create and put to the savedApps new Empty app detail
						tempList.add(new AppDetail(i));
					}
				}
				savedApps.clear();
				savedApps.addAll(tempList);
				return true;
			} else if (savedApps.size() > needAppsDbSize) {

				// Trims from the end: empty cells are removed and deleted from storage first; if
				// the list is still too long, any entries are removed from the end until it holds
				// exactly the target size.
				ListIterator<AppDetail> k = savedApps.listIterator(savedApps.size());
				REMOVE_EMPTIES:
				while (k.hasPrevious()) {
					AppDetail appDetail = k.previous();
					if (appDetail.getType() == TYPE.TYPE_EMPTY) {
						k.remove();
						storageDeleteApp(getContext(), appDetail);
						if (savedApps.size() == needAppsDbSize) {
							break REMOVE_EMPTIES;
						}
					}
				}

				if (savedApps.size() > needAppsDbSize) {
					final ListIterator<AppDetail> h = savedApps.listIterator(savedApps.size());
					REMOVE_BIG_MIX:
					while (h.hasPrevious()) {
						AppDetail appDetail = h.previous();
						h.remove();
						storageDeleteApp(getContext(), appDetail);
						if (savedApps.size() == needAppsDbSize) {
							break REMOVE_BIG_MIX;
						}
					}
				}
				// Plugins are pushed again because trimmed entries may have been plugins or
				// shortcuts.
				setPluginsToPluginManager();
			}
			return false;
		}

		private void updateItems(List<AppDetail> allApps) {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean needToChangeMapsOnDriving = sharedPreferences.getBoolean("com.telvitor.dashlinq.need.change.maps.on.driving", true);
			// Runs when either flag is unset or true; the maps-on-driving flag is cleared at once,
			// so only the first such run can convert a cell through that flag.
			if (sharedPreferences.getBoolean("NEED_CHANGE_ICON_INTO_LAUNCHER", true) || needToChangeMapsOnDriving) {
				sharedPreferences.edit().putBoolean("com.telvitor.dashlinq.need.change.maps.on.driving", false).apply();

				for (AppDetail app : allApps) {
					String pkg = app.getPkg();
					if (pkg == null) {
						continue;
					}
					// Only the first cell whose package matches either maps string is converted,
					// and a save is requested.
					if (pkg.equals("com.google.android.apps.maps") || pkg.equals("com.google.android.apps.gmm.navigation.ui.freenav.shortcut.FreeNavCreateShortcutActivity")) {
						changeGMapsOnDrivingShortcut(app);
						mIsNeedSave = true;
						break;
					}
				}
			}
			// The icon flag is cleared only when a save is pending and the task was not cancelled.
			if (mIsNeedSave && !mCancel) {
				sharedPreferences.edit().putBoolean("NEED_CHANGE_ICON_INTO_LAUNCHER", false).apply();
			}
		}

		/**
		 * Converts the cell into a shortcut only when the maps package resolves both the
		 * navigation view intent and its create-shortcut activity; otherwise the cell is left as
		 * it is.
		 */
		private void changeGMapsOnDrivingShortcut(AppDetail app) {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			final Intent gMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=d&entry=fnls"));
			gMapsIntent.setPackage("com.google.android.apps.maps");
			if (gMapsIntent.resolveActivity(activity.getPackageManager()) == null) {
				return;
			}
			final PackageManager packageManager = activity.getPackageManager();

			final String cl = "com.google.android.apps.gmm.navigation.ui.freenav.shortcut.FreeNavCreateShortcutActivity";
			final Intent gMapsCreateShortcutActivity = new Intent(Intent.ACTION_CREATE_SHORTCUT);
			gMapsCreateShortcutActivity.setComponent(new ComponentName("com.google.android.apps.maps", cl));
			List<ResolveInfo> list = packageManager.queryIntentActivities(gMapsCreateShortcutActivity, 0);
			if (list == null || list.size() <= 0) {
				return;
			}
			ResolveInfo resInfo = list.get(0);
			// The cell takes the shortcut activity's label, class name and icon, but its intent is
			// the navigation view intent built above.
			app.setType(TYPE.TYPE_SHORTCUT);
			app.setTitle(resInfo.loadLabel(packageManager).toString());
			app.setName(resInfo.activityInfo.name);
			app.setIcon(new AppIconCacheUtil(activity).getFullResIcon(resInfo.activityInfo));
			app.setIntent(gMapsIntent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();


			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			// Runs on the main thread before loading; an unset or true icon flag forces a save at
			// the end.
			if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("NEED_CHANGE_ICON_INTO_LAUNCHER", true)) {
				mIsNeedSave = true;
			}

		}

		@Override
		protected void onPostExecute(List<AppDetail> savedApps) {
			Activity activity = getActivity();
			// The save is started before the fragment checks below, so it also runs when the
			// fragment has been detached while the activity is alive.
			if (mIsNeedSave && activity != null && !activity.isFinishing()) {
				mIsNeedSave = false;
				if (mAppsDBTask == null || !mAppsDBTask.mIsRun) {
					mAppsDBTask = new AppsDBTask(mFragWeak.get(), savedApps);
					mAppsDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			boolean needUpdateView = false;

			AppsFragment frag = mFragWeak.get();

			// Delivery stops here when the fragment or activity is gone or the fragment is no
			// longer added.
			if (frag == null || activity == null || activity.isFinishing() || !frag.isAdded()) {
				return;
			}

			if (savedApps == null) {
				return;
			}


			// Rebinds when there is no adapter or item list, the sizes differ, or an ID differs at
			// the same index; pairs of empty cells and pairs with a null ID are skipped.
			if (frag.mAdapter != null) {
				List<AppDetail> items = frag.mAdapter.getItems();

				if (items != null) {

					if (items.size() != savedApps.size()) {
						needUpdateView = true;
					} else {
						for (int i = 0; i < savedApps.size(); i++) {
							AppDetail newAppDetail = savedApps.get(i);
							AppDetail oldApp = items.get(i);
							if (newAppDetail.getType() == TYPE.TYPE_EMPTY && oldApp.getType() == TYPE.TYPE_EMPTY) {
								continue;
							}
							if (newAppDetail.getID() == null || oldApp.getID() == null) {
								continue;
							}
							if (newAppDetail.getID().longValue() != oldApp.getID().longValue()) {
								needUpdateView = true;
								break;
							}
						}
					}
				} else {
					needUpdateView = true;
				}
			} else {
				needUpdateView = true;
			}

			// Null after onDestroy, which prevents a rebind.
			Handler uiHandler = frag.mUiHandler;

			if (uiHandler != null && needUpdateView) {
				// A fresh RecyclerView is inserted before the SET_ADAPTER message binds the new
				// list to it.
				frag.initPager();
				// Removing queued SET_ADAPTER messages first means only the newest loaded list
				// gets bound.
				uiHandler.removeMessages(UIHandler.SET_ADAPTER);
				uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.SET_ADAPTER, savedApps));
			}
		}

		public void stop() {
			mCancel = true;
			// cancel(true) also interrupts the running thread, and AsyncTask then skips
			// onPostExecute for this task.
			cancel(true);
		}

		public void setData(Context context, IPluginManager.IPluginInfo info, AppDetail detail) {
			detail.setTitle(info.getName());
			detail.setName(info.getPackage());
			// An icon resource of -1 means the plugin supplies a bitmap, which is wrapped in a
			// BitmapDrawable.
			if (info.getIconRes() != -1) {
				detail.setIconRes(info.getIconRes());
			} else {
				Drawable d = new BitmapDrawable(context.getResources(), info.getIconBitmap());
				detail.setIcon(d);
			}
			detail.setType(TYPE.TYPE_PLUGIN);
		}

		/**
		 * Shortcut cells get a create-shortcut intent aimed at the resolved activity; app cells
		 * get label, package name and icon; other types are left unchanged.
		 */
		public void setData(PackageManager packageManager, AppIconCacheUtil appIconCacheUtil, ResolveInfo resInfo, AppDetail detail) {

			if (detail.getType() == TYPE.TYPE_SHORTCUT) {

				detail.setTitle(resInfo.loadLabel(packageManager).toString());
				detail.setName(resInfo.activityInfo.name);
				detail.setIcon(appIconCacheUtil.getFullResIcon(resInfo.activityInfo));
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
				intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
				detail.setIntent(intent);
			} else if (detail.getType() == TYPE.TYPE_APP) {
				detail.setTitle(resInfo.loadLabel(packageManager).toString());
				detail.setName(resInfo.activityInfo.packageName);
				detail.setIcon(appIconCacheUtil.getFullResIcon(resInfo.activityInfo));
			}
		}

		/**
		 * True when the name, package, type or icon resource differs, which makes
		 * updatePluginDetailsIfNeed rewrite the cell.
		 */
		private boolean needUpdatePluginInfo(IPluginManager.IPluginInfo pluginInfo, AppDetail appDetail) {
			return !pluginInfo.getName().equals(appDetail.getTitle()) ||
					!pluginInfo.getPackage().equals(appDetail.getPkg()) ||
					appDetail.getType() != TYPE.TYPE_PLUGIN ||
					pluginInfo.getIconRes() != appDetail.getIconRes();
		}

		private void updateAppDetails(Context context, List<AppDetail> list) {
			PackageManager packageManager = context.getPackageManager();
			List<IPluginManager.IPluginInfo> pluginInfoList;
			try {
				// If the stream service call fails, the list is empty and plugin cells keep their
				// stored data.
				pluginInfoList = StreamServiceConnection.getService().getPluginManager().getPlugins();
			} catch (IStreamService.StreamServiceException e) {
				e.printStackTrace();
				pluginInfoList = new ArrayList<>();
			}
			AppIconCacheUtil appIconCacheUtil = new AppIconCacheUtil(context);

			for (AppDetail app : list) {
				if (app.getType() == TYPE.TYPE_PLUGIN) {
					String pkgFromAdapter = app.getPkg();
					for (IPluginManager.IPluginInfo p : pluginInfoList) {
						if (PluginsUtils.comparePackages(p.getPackage(), pkgFromAdapter)) {
							setData(context, p, app);
						}
					}
				} else if (app.getType() == TYPE.TYPE_APP) {
					String packageFromAdapter = app.getPkg();
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setPackage(packageFromAdapter);
					final List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(intent, 0);
					// Only the first launcher activity is used, and only if it belongs to the
					// stored package.
					if (launcherActivities.size() > 0) {
						ResolveInfo resInfo = launcherActivities.get(0);
						if (resInfo.activityInfo.packageName.equals(packageFromAdapter)) {
							setData(packageManager, appIconCacheUtil, resInfo, app);
						}
					}
				} else if (app.getType() == TYPE.TYPE_SHORTCUT) {
					Intent intent = new Intent();
					String nameFull = app.getPkg();
					// Shortcut cells store "package/class" in their package field; "a.b/a.b.C"
					// resolves that component, and any other split count is skipped.
					String[] separated = nameFull.split("/");
					if (separated.length == 2) {
						intent.setComponent(new ComponentName(separated[0], separated[1]));
						ResolveInfo resInfo = packageManager.resolveActivity(intent, 0);
						if (resInfo != null) {
							setData(packageManager, appIconCacheUtil, resInfo, app);
						}
					}
				}
			}
		}

		/**
		 * Runs only for stored layouts and only touches plugin cells; a change marks the list for
		 * saving.
		 */
		private void updatePluginDetailsIfNeed(Context context, List<AppDetail> list) {
			List<IPluginManager.IPluginInfo> pluginInfoList;
			try {
				pluginInfoList = StreamServiceConnection.getService().getPluginManager().getPlugins();
			} catch (IStreamService.StreamServiceException e) {
				e.printStackTrace();
				pluginInfoList = new ArrayList<>();
			}
			for (AppDetail app : list) {
				if (app.getType() == TYPE.TYPE_PLUGIN) {
					String pkgFromAdapter = app.getPkg();
					for (IPluginManager.IPluginInfo p : pluginInfoList) {
						if (PluginsUtils.comparePackages(p.getPackage(), pkgFromAdapter)) {
							if (needUpdatePluginInfo(p, app)) {
								setData(context, p, app);
								mIsNeedSave = true;
							}
						}
					}
				}
			}
		}

		/**
		 * App entries whose package has no launcher activity are removed from the list and from
		 * storage, and a save is requested.
		 */
		private void deleteNotValidItems(List<AppDetail> list) {
			Context context = App.get();
			PackageManager packageManager = context.getPackageManager();
			for (ListIterator<AppDetail> iterator = list.listIterator(); iterator.hasNext(); ) {
				AppDetail app = iterator.next();
				if (app.getType() == TYPE.TYPE_APP) {
					String packageFromAdapter = app.getPkg();
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setPackage(packageFromAdapter);
					final List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(intent, 0);
					if (launcherActivities.size() == 0) {
						iterator.remove();
						storageDeleteApp(getContext(), app);
						mIsNeedSave = true;
					}
				}
			}
		}
	}

	/**
	 * Writes every non-empty cell to storage, then pushes the plugin list; mIsRun stays true from
	 * construction until the writes finish, which callers check before starting another.
	 */
	private static class AppsDBTask extends AsyncTask<Void, Void, List<AppDetail>> {
		private boolean mIsRun = false;
		private final WeakReference<AppsFragment> mFragWeak;
		private List<AppDetail> mAppDetails;

		AppsDBTask(AppsFragment frag, List<AppDetail> list) {
			synchronized (AppsDBTask.class) {
				mIsRun = true;
			}
			mFragWeak = new WeakReference<>(frag);
			mAppDetails = list;
		}

		@Override
		protected List<AppDetail> doInBackground(Void... voids) {
			AppsFragment frag = mFragWeak.get();
			if (frag != null) {
				Context context = frag.getContext();
				if (context != null) {
					for (AppDetail appDetail : mAppDetails) {
						if (appDetail.getType() != TYPE.TYPE_EMPTY) {
							Storage.get(context).putApp(appDetail);
						}
					}
				}
				// Pushed after the writes so the plugin manager sees the saved rows.
				frag.setPluginsToPluginManager();
			}
			synchronized (AppsDBTask.class) {
				mIsRun = false;
			}
			// The returned copy is not used by any code shown here.
			return new ArrayList<>(mAppDetails);
		}
	}


	private static boolean storageDeleteApp(Context context, AppDetail appDetail) {
		// Returns false without touching storage when the context is null.
		return context != null && Storage.get(context).deleteApp(appDetail);
	}

	@NonNull
	private static List<AppDetail> storageGetApps(Context context) {
		List<AppDetail> apps = null;
		if (context != null) {
			Storage storage = Storage.get(context);
			apps = storage.getApps();
		}
		if (apps == null) {
			apps = new ArrayList<>();
		}
		return apps;
	}

	private static long storagePutApp(Context context, AppDetail appDetail) {
		// Returns -1 when the context is null.
		return context != null ? Storage.get(context).putApp(appDetail) : -1;
	}

	/**
	 * Runs on the calling thread, which is a background task in every caller; plugin and shortcut
	 * cells both contribute their package field, and a service failure is printed and ignored.
	 */
	private static void setPluginsToPluginManager(List<AppDetail> list) {
		List<String> pkgs = new LinkedList<>();
		for (AppDetail ad : list) {
			if (ad.getType() == TYPE.TYPE_PLUGIN || ad.getType() == TYPE.TYPE_SHORTCUT) {
				pkgs.add(ad.getPkg());
			}
		}
		try {
			StreamServiceConnection.getService().getPluginManager().setLauncherPlugins(pkgs.toArray(new String[pkgs.size()]));
		} catch (IStreamService.StreamServiceException e) {
			e.printStackTrace();
		}
	}

}
