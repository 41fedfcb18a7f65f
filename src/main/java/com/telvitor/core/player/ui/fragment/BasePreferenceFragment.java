/*
 * PreferenceFragment subclass whose only override passes onViewCreated straight to the superclass
 * unchanged.
 */
package com.telvitor.core.player.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

public class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
