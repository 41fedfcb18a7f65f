/*
 * Reports and requests the app's dangerous runtime permissions. getPermissions snapshots the state
 * of every entry in PERMISSIONS, getPermission builds the same kind of map from the arrays a
 * permission request returns, and isGranted(Map, String) reads either map. The isAvailable checks
 * ask the system afresh on each call. The fulfill methods run an action only when the permissions
 * are already held; otherwise they start a request and drop the action, so the activity's result
 * handler has to run it again itself.
 */
package com.telvitor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime (dangerous) permissions of the app: their state, and requests for them.
 */
public class PermissionsUtils {

    /**
     * Every dangerous permission the app uses. The launcher asks for all of them at once when
     * any is missing.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Pairs the permissions of a request result with their grant results.
     */
    public static HashMap<String, Integer> getPermission(String[] permissions, int[] grantResults) {
        // The arrays are paired by index, so grantResults must be at least as long as permissions
        // or an ArrayIndexOutOfBoundsException is thrown. A permission listed twice keeps its last
        // result, and empty arrays give an empty map that isGranted reads as all denied.
        HashMap<String, Integer> result = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            result.put(permissions[i], grantResults[i]);
        }
        return result;
    }

    /**
     * The current state (PERMISSION_GRANTED or PERMISSION_DENIED) of every dangerous permission
     * the app uses.
     */
    public static HashMap<String, Integer> getPermissions(Context context) {
        HashMap<String, Integer> result = new HashMap<>();
        for (String permission : PERMISSIONS) {
            // Each permission is checked separately, and the map is only a snapshot: it goes stale
            // when the user later changes a permission in Settings.
            result.put(permission, ContextCompat.checkSelfPermission(context, permission));
        }
        return result;
    }

    /**
     * A permission missing from the map counts as not granted.
     */
    public static boolean isGranted(Map<String, Integer> permissions, String permission) {
        Integer state = permissions.get(permission);
        // The null check comes before unboxing, which would otherwise throw. For example, a map
        // from getPermission for a request that only asked for CALL_PHONE reports RECORD_AUDIO as
        // not granted.
        return state != null && state == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Runs the action at once if location is allowed; otherwise asks for it, and the activity's
     * onRequestPermissionsResult gets requestCode.
     */
    public static void fulfillForLocationOrRequestPermissions(Activity activity, Runnable action, int requestCode) {
        // The action runs synchronously on the caller's thread. When a request is started instead,
        // the Runnable is not kept anywhere.
        if (isAvailableLocation(activity)) {
            action.run();
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    /**
     * Runs the action at once if both reading contacts and calling are allowed; otherwise asks
     * for both.
     */
    public static void fulfillForReadContactsAndCallOrRequestPermissions(Activity activity, Runnable action, int requestCode) {
        // Both permissions are requested even when only one of them is missing.
        if (isAvailableReadContacts(activity) && isAvailableCallPhone(activity)) {
            action.run();
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, requestCode);
        }
    }

    public static boolean isAvailableCallPhone(Context context) {
        return isGranted(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean isAvailableLocation(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isAvailableReadContacts(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean isAvailableRecordAudio(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isAvailableSms(Context context) {
        // Only sending is checked here; RECEIVE_SMS is not consulted.
        return isGranted(context, Manifest.permission.SEND_SMS);
    }

    /**
     * Both reading and writing external storage.
     */
    public static boolean isAvailableStorage(Context context) {
        // && stops at the first denial, so WRITE is not checked when READ is missing.
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
