/*
 * A preference fragment base whose only override, onViewCreated, just forwards to the superclass
 * and adds nothing.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

public class BasePreferenceFragment extends PreferenceFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
