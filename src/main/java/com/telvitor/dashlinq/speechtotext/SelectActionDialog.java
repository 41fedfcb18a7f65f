/*
 * Decides how voice control is launched and stops at the first unmet requirement. On VLine it
 * requires Google apps; on all configurations it requires the record-audio permission. A failed
 * check shows the install dialog or requests the permission, then returns. When both pass, VLine
 * starts the NAVIGATE action directly. Other configurations lock orientation, preload contacts,
 * and let the permission helper run StartVoiceControlActivityActionCallRunnable, which starts the
 * GENERIC action with language switching.
 */
package com.telvitor.dashlinq.speechtotext;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;

import androidx.core.app.ActivityCompat;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.utils.GAppsUtils;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.ViewUtils;

public class SelectActionDialog {

	public static void show(Activity activity, int requestCodeForIntent) {
		// A null or finishing activity cannot host a dialog or start an activity, so nothing is
		// launched.
		if (activity != null && !activity.isFinishing()) {

			if (Config.isVLine() && !GAppsUtils.gappsInstalled(activity)) {
				GAppsUtils.showGAppsNeedInstallDialog(activity, requestCodeForIntent);
				return;
			}

			// The permission result arrives at the activity under
			// REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS; this method does not retry by itself.
			if (!PermissionsUtils.isAvailableRecordAudio(activity)) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
												 VoiceControlActivity.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS);
				return;
			}

			if (Config.isVLine()) {
				VoiceControlActivity.start(new VoiceControlActivity.Builder(activity, VoiceControlActivity.VoiceAction.NAVIGATE));
			} else {

				// Orientation is locked while contacts permission may be requested; the runnable
				// unlocks it before starting voice control.
				App.lockScreenOrientationForLockedPhone(activity);
				ContactDataLoader.get().requestPrepareContacts(activity.getApplicationContext());

				PermissionsUtils.fulfillForReadContactsAndCallOrRequestPermissions(activity,
																																					new StartVoiceControlActivityActionCallRunnable(null, activity),
																																					VoiceControlActivity.REQUEST_CODE_ASK_CALL_AND_READ_CONTACTS_PERMISSIONS);
			}

		} else {
			// A null activity leaves no context even for the toast, so nothing is shown.
			if (activity != null) {
				ViewUtils.showToast(activity.getApplicationContext(), "No context for dialog");
			}
		}
	}

	/**
	 * Started either directly or after the call and read-contacts permissions are granted; the
	 * dialog may be null, as it is when built from show.
	 */
	private static class StartVoiceControlActivityActionCallRunnable implements Runnable {
		private final Dialog mDialog;
		private final Activity mActivity;

		StartVoiceControlActivityActionCallRunnable(Dialog dialog, Activity activity) {
			mDialog = dialog;
			mActivity = activity;
		}

		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
			}

			App.unlockScreenOrientation(mActivity);

			// Contacts are requested again here, after the contacts permission may have just been
			// granted.
			ContactDataLoader.get().requestPrepareContacts(mActivity.getApplicationContext());

			VoiceControlActivity.start(new VoiceControlActivity.Builder(mActivity, VoiceControlActivity.VoiceAction.GENERIC).changeLanguage(
					true));

		}
	}
}
