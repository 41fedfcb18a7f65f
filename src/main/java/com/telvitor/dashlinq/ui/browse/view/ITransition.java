package com.telvitor.dashlinq.ui.browse.view;

import android.view.View;

/**
 * Provides access to transition views
 */

public interface ITransition {

	/**
	 * Views to share in a transition; which views and how many depend on the implementing row.
	 */
	View[] getTransitionViews();

}
