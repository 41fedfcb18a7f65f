/*
 * Drives the header icons and label of a custom spinner while its menu is open and after it
 * closes. onStart hides the arrow and shows the category's own icon, and onStop restores the
 * arrow, sets the label white and shows the plugin icon. The result depends on screen orientation
 * and on Config.isVLine. Views and context are held through WeakReference, and each get() may
 * return null once the views are collected, so each lookup is checked before use.
 */
package com.telvitor.dashlinq.utils.listeners;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerLifeCycleListener;
import com.telvitor.dashlinq.utils.PluginUtils;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class CategoryMenuViewLifeCycleListener implements ICustomSpinnerLifeCycleListener {
	private final IUICategory mCategory;
	private final WeakReference<TextView> mCategoryTextView;
	private final WeakReference<ImageView> mWeakRefArrowIcon;
	private final WeakReference<ImageView> mWeakRefPluginIcon;
	private final WeakReference<ImageView> mWeakRefCategoryIcon;
	/**
	 * Taken from the arrow view in the constructor; it is used only to read the current
	 * orientation.
	 */
	private final WeakReference<Context> mWeakRefContext;
	private final IMediaControl.MediaState mMediaState;

	public CategoryMenuViewLifeCycleListener(TextView categoryTextView,
											 ImageView arrowImageView,
											 ImageView categoryIcon,
											 ImageView pluginIcon,
											 IUICategory uiCategory) {
		mCategory = uiCategory;
		Context context = arrowImageView.getContext();
		mWeakRefContext = new WeakReference<>(context);

		mCategoryTextView = new WeakReference<>(categoryTextView);
		mWeakRefArrowIcon = new WeakReference<>(arrowImageView);
		mWeakRefPluginIcon = new WeakReference<>(pluginIcon);
		mWeakRefCategoryIcon = new WeakReference<>(categoryIcon);

		// Read once at construction, so it holds the state at that time and not at onStart or
		// onStop.
		mMediaState = StreamServiceConnection.get()
				.getMediaControl().getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
	}

	/**
	 * Returns false once the context has been collected, so onStart and onStop then take their
	 * portrait branches.
	 */
	private boolean isLandscape() {
		Context context = mWeakRefContext.get();
		return context != null && Utils.isLandscape(context);
	}

	@Override
	public void onStart() {
		final boolean isLandscape = isLandscape();

		ImageView arrowIcon = mWeakRefArrowIcon.get();
		if (arrowIcon != null) {
			// INVISIBLE rather than GONE keeps the arrow's space in the layout, so the label does
			// not shift while the menu is open.
			ViewUtils.setVisibility(arrowIcon, View.INVISIBLE);
		}

		ImageView categoryIcon = mWeakRefCategoryIcon.get();
		if (categoryIcon != null) {
			// The icon is replaced in both orientations, but it is only forced visible in
			// landscape; in portrait its visibility is left as it was.
			categoryIcon.setImageResource(mCategory.getIconRes());
			if (isLandscape) {
				ViewUtils.setVisibility(categoryIcon, View.VISIBLE);
			}
		}

		if (isLandscape) {
			ViewUtils.setVisibility(mWeakRefPluginIcon.get(), View.GONE);
		}
	}

	@Override
	public void onStop() {
		final boolean isLandscape = isLandscape();

		ImageView arrowIcon = mWeakRefArrowIcon.get();
		if (arrowIcon != null) {
			ViewUtils.setVisibility(arrowIcon, View.VISIBLE);
			// The drawable is set again on each stop, so any image set on the arrow while the menu
			// was open is reverted.
			arrowIcon.setImageResource(R.drawable.ic_arrow_down_scroll_bar);
		}

		ImageView categoryIcon = mWeakRefCategoryIcon.get();
		if (categoryIcon != null) {
			// On VLine the category icon is left exactly as onStart set it.
			if (!Config.isVLine()) {
				if (isLandscape) {
					ViewUtils.setVisibility(categoryIcon, View.INVISIBLE);
				} else {
					// In portrait the same ImageView is reused to show the current plugin's icon
					// instead of the category icon.
					PluginUtils.setCurrentPluginIcon(categoryIcon);
				}
			}
		}

		if (isLandscape && !Config.isVLine()) {
			ViewUtils.setVisibility(mWeakRefPluginIcon.get(), View.VISIBLE);
		}

		TextView textView = mCategoryTextView.get();
		if (textView != null) {
			// Resets the label to white on close, whatever colour it had while the menu was open.
			textView.setTextColor(ContextCompat.getColor(textView.getContext(), android.R.color.white));
		}
	}
}
