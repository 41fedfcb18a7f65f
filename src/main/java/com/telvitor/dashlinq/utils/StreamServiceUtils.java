/*
 * Helpers around the stream service: they turn a plugin error bundle into the service's error
 * extras and build PendingIntents that target the service. They also answer USB-streaming and
 * hardware-connection questions, falling back to defaults when the service call throws. Finally,
 * they start the service in a way that fits the app's foreground or background state.
 */
package com.telvitor.dashlinq.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.LifecycleHandler;

import java.util.Random;

public class StreamServiceUtils {

	/**
	 * A null bundle gives null. Otherwise the result holds only the keys whose source values are
	 * present, so a bundle with none of them becomes an empty Bundle.
	 */
	public static Bundle convertPluginManagerErrorToServiceError(Bundle data) {
		if (data == null)
			return null;
		
		boolean isDialog = data.getBoolean("EVENT_ARG_ERROR_MESSAGE_TYPE_DIALOG");
		String title = data.getString("EVENT_ARG_ERROR_DIALOG_TITLE");
		String msg = data.getString("EVENT_ARG_ERROR_MESSAGE");
		
		Bundle args = new Bundle();
		
		if (msg != null)
			args.putString("com.telvitor.StreamService.extra.ERROR_MESSAGE", msg);

		// The dialog flag is written only when true, so a false source value and a missing one
		// look the same to the reader.
		if (isDialog)
			args.putBoolean("com.telvitor.StreamService.extra.ERROR_DIALOG_TYPE", true);

		if (title != null)
			args.putString("com.telvitor.StreamService.extra.ERROR_DIALOG_TITLE", title);

		return args;
	}
	
	
	public static PendingIntent getIntentAction(Context context, String uuid, String action){
		ComponentName service = new ComponentName(context, StreamService.class);
		Intent intent = new Intent(action);
		intent.putExtra("source", uuid);
		intent.setComponent(service);

		// PendingIntents with the same action and component but a different "source" extra would
		// match and share one entry, with FLAG_UPDATE_CURRENT replacing its extras. A random
		// request code in 0 to Integer.MAX_VALUE - 1 keeps such intents apart in almost every
		// case.
		Random rnd = new Random();
		int id = rnd.nextInt(Integer.MAX_VALUE);

		return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent getIntentCommand(Context context, String uuid, String command){
		ComponentName service = new ComponentName(context, StreamService.class);
		// Unlike getIntentAction, the action here is fixed and the varying command travels as an
		// extra. This is why the random request code below matters even more.
		Intent intent = new Intent();
		intent.setAction("com.telvitor.aalinq.musicservicecommand");
		intent.putExtra("command", command);
		intent.putExtra("source", uuid);
		intent.setComponent(service);

		Random rnd = new Random();
		int id = rnd.nextInt(Integer.MAX_VALUE);

		return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
		
	public static boolean isUsbStreamingDisabled(Context context) {
		try {
			// When the service call throws StreamServiceException, the answer comes from the local
			// default instead.
			return StreamServiceConnection.getService().isUsbStreamingDisabled();
		} catch (IStreamService.StreamServiceException e) {
			return isDefaultUsbStreamingDisabled(context);
		}
	}
	
	public static boolean isDeniedUsbStreamingDisabledChange() {
		// True on API levels above 27, whatever the preference says.
		return Build.VERSION.SDK_INT > 27;
	}
	
	public static boolean isDefaultUsbStreamingDisabled(final Context context) {
		// The stored preference only counts at API 27 and below, and it defaults to false when
		// never set.
		return isDeniedUsbStreamingDisabledChange() || 
				PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("disable_usb_streaming", false);
	}

	public static boolean isHardwareConnected() {
		try {
			IStreamService service = StreamServiceConnection.getService();
			// Either a hardware connection or any selected Bluetooth route counts. A service error
			// is printed and reported as false.
			return service.isHWConnection() || service.getRouteManager().isAnyBluetoothRouteSelected();
		} catch (IStreamService.StreamServiceException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void startStreamForegroundService(Context context, final Intent intent) {
		// The extra marks the intent so the service can tell it was started through
		// startForegroundService.
		intent.putExtra("NEED_START_FOREGROUND", true);
		context.startForegroundService(intent);
	}

	public static void startStreamService(final Context context, final Intent intent) {
		// From API 26 (O), a background app may not call startService. It goes straight to the
		// foreground variant when LifecycleHandler reports background.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& LifecycleHandler.get(context).isBackground()) {
			startStreamForegroundService(context, intent);
		} else {
			try {
				context.startService(intent);
			} catch (IllegalStateException e) {
				// If startService still throws IllegalStateException, the foreground start is
				// retried on O and above. Below O the exception is swallowed and the service is
				// not started.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startStreamForegroundService(context, intent);
				}
			}
		}
	}
}
