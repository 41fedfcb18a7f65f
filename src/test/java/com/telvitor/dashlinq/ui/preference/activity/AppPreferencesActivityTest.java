package com.telvitor.dashlinq.ui.preference.activity;

import androidx.preference.PreferenceFragment;

import com.telvitor.dashlinq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {

    @Test
    public void phoneKeepsItsEntriesAndDropsHeadUnitOnes() {
        AppPreferencesActivity activity = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment.findPreference("keep_screen_on"));
        assertNotNull(fragment.findPreference("bluetooth_connections"));
        assertNull(fragment.findPreference("right_hand_drive"));
        assertNull(fragment.findPreference("set_as_home"));
        // above API 27 USB streaming can't be switched, so its entry is hidden
        assertNull(fragment.findPreference("disable_usb_streaming"));
    }
}
