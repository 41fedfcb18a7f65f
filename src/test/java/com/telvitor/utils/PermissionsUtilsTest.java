/*
 * Tests of PermissionsUtils. The first builds a map of grant states from a permission result and
 * reads it back. The second checks that fulfillForReadContactsAndCallOrRequestPermissions requests
 * both permissions while they are missing and runs the action once they are granted.
 */
package com.telvitor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {

    @Test
    public void requestResultMapsToGrantStates() {
        // Names and results are paired by index, so both arrays must have the same order and
        // length.
        HashMap<String, Integer> map = PermissionsUtils.getPermission(
                new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(PermissionsUtils.isGranted(map, Manifest.permission.CALL_PHONE));
        assertFalse(PermissionsUtils.isGranted(map, Manifest.permission.SEND_SMS));
        // A permission that is missing from the map counts as not granted.
        assertFalse(PermissionsUtils.isGranted(map, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void fulfillRunsWhenGrantedElseRequests() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous Runnable change the count from inside.
        final int[] runs = {0};
        Runnable action = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };

        // Nothing is granted yet, so the action must not run and a request with code 242 must be
        // made instead.
        PermissionsUtils.fulfillForReadContactsAndCallOrRequestPermissions(activity, action, 242);
        assertEquals(0, runs[0]);
        assertEquals(242, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        PermissionsUtils.fulfillForReadContactsAndCallOrRequestPermissions(activity, action, 243);
        assertEquals(1, runs[0]);
        // The last request still carries 242, which shows that the second call, with its
        // permissions granted, made no new request.
        assertEquals(242, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                (int) PermissionsUtils.getPermissions(activity).get(Manifest.permission.CALL_PHONE));
        // A permission never granted to the activity reports as not granted in the map
        // getPermissions returns.
        assertFalse(PermissionsUtils.isGranted(PermissionsUtils.getPermissions(activity), Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
