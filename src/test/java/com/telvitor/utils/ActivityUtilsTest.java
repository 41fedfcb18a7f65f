/*
 * Checks that ActivityUtils.startActivity adds FLAG_ACTIVITY_NEW_TASK when starting from the
 * application context and leaves it out when starting from an activity, and that isAliveActivity
 * turns false once the activity finishes.
 */
package com.telvitor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    @Test
    public void startActivityAddsNewTaskOnlyOutsideActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityUtils.startActivity(app, new Intent("test.ACTION"));
        // Comparing the whole flag set shows that no flag other than NEW_TASK is added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).getNextStartedActivity().getFlags());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.startActivity(activity, new Intent("test.ACTION"));
        // The flag is masked here, so other flags on this intent do not affect the check.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        assertTrue(ActivityUtils.isAliveActivity(activity));
        // finish alone is enough to make the activity count as no longer alive.
        activity.finish();
        assertFalse(ActivityUtils.isAliveActivity(activity));
    }
}
