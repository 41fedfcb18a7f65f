/*
 * Shows a yes/no dialog, hosted by an otherwise empty activity, asking whether to set up Bluetooth
 * connections for the car. Yes opens the app preferences at the "bluetooth_connections" screen and
 * then closes dialog and activity, No closes both, and cancelling the dialog finishes the
 * activity. The activity only carries the dialog, so each of these three exits ends in finish().
 */
package com.telvitor.plugin.findmycar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;

public class DisplayMissingBluetoothConnectionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CheckBluetoothConnectionsDialogFragment fragment = new CheckBluetoothConnectionsDialogFragment();
        // The fragment's simple class name is used as its fragment-manager tag.
        fragment.show(getSupportFragmentManager(), CheckBluetoothConnectionsDialogFragment.class.getSimpleName());
    }

    public static class CheckBluetoothConnectionsDialogFragment extends DialogFragment {
        /**
         * Shared exit for both buttons: it reads the activity before dismissing, then finishes it
         * so no blank host activity stays on screen. dismissAllowingStateLoss avoids the exception
         * a plain dismiss throws once instance state has been saved.
         */
        private void dismissAndFinish() {
            final Activity activity = getActivity();
            dismissAllowingStateLoss();
            if (activity != null) activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Prefers the host activity as the dialog's context and falls back to getContext();
            // with neither there is nothing to build the dialog on, so it fails fast.
            final Context context = getActivity() == null ? getContext() : getActivity();
            if (context == null) throw new RuntimeException("Missing context");

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle((CharSequence) null);
            builder.setTitle(R.string.missing_bluetooth_connections_for_car_dialog_title);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final FragmentActivity activity = getActivity();
                    // If the fragment is already detached, the preferences screen is skipped but
                    // the dialog is still dismissed.
                    if (activity != null) AppPreferencesActivity.start(activity, "bluetooth_connections");

                    dismissAndFinish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissAndFinish();
                }
            });
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            final Activity activity = getActivity();
            if (activity != null) activity.finish();
        }
    }

}
