package com.telvitor.dashlinq.ui.browse.view;

/**
 * Base of all browse views; every view has to provide showData.
 */
public interface IBaseView {

	/**
	 * Displays current ui state
	 */
	void showData();

}
