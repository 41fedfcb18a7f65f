/*
 * show packs the title, preference key and device array into the arguments and makes the calling
 * fragment the target. onCreateDialog rebuilds a multi-choice list from those arguments, and
 * toggling a check writes straight into the BTDevice objects. OK collects the addresses that are
 * still selected and passes them, with the key, to the target if it implements the listener;
 * Cancel only closes the dialog.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telvitor.dashlinq.R;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists the bonded Bluetooth devices with check boxes; OK hands the checked addresses and the
 * preference key back to the settings fragment that opened it.
 */
public class BluetoothSelectDevicesDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_KEY = "key";
    private static final String ARG_DEVICES = "devices";

    public interface BluetoothSelectDevicesDialogListener {
        void onBluetoothSelectDevicesDialogClickPositiveButton(String key, Set<String> addresses);
    }

    /**
     * Serializable so that an array of them can go into the arguments bundle; mSelected is the
     * only mutable field and holds the check state.
     */
    public static class BTDevice implements Serializable {
        final String mName;
        final String mAddress;
        boolean mSelected;

        public BTDevice(String name, String address, boolean selected) {
            mName = name;
            mAddress = address;
            mSelected = selected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }
    }

    public static void show(Fragment target, String title, String key, BTDevice[] devices) {
        BluetoothSelectDevicesDialogFragment dialog = new BluetoothSelectDevicesDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_KEY, key);
        args.putSerializable(ARG_DEVICES, devices);
        dialog.setArguments(args);
        // The target fragment is where OK delivers the result; the request code is not read here.
        dialog.setTargetFragment(target, 0);
        // Shown through the target's fragment manager, the same one its caller uses.
        dialog.show(target.getFragmentManager(), "BluetoothSelectDevicesDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final BTDevice[] devices = (BTDevice[]) args.getSerializable(ARG_DEVICES);
        // names and checked run parallel to devices, index for index.
        final CharSequence[] names = new CharSequence[devices.length];
        final boolean[] checked = new boolean[devices.length];
        for (int i = 0; i < devices.length; i++) {
            // A device without a name is listed by its address.
            names[i] = devices[i].mName != null ? devices[i].mName : devices[i].mAddress;
            checked[i] = devices[i].mSelected;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the row index, and it equals the array index because the names
                        // were built in array order; the device object is changed in place.
                        devices[which].mSelected = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // LinkedHashSet keeps the devices' order and drops duplicate addresses, so
                        // two entries with the same address give one.
                        final Set<String> addresses = new LinkedHashSet<>();
                        for (BTDevice device : devices) {
                            if (device.mSelected) {
                                addresses.add(device.mAddress);
                            }
                        }
                        // A target that is missing or does not implement the listener receives
                        // nothing; when nothing is checked, an empty set is still delivered.
                        if (getTargetFragment() instanceof BluetoothSelectDevicesDialogListener) {
                            ((BluetoothSelectDevicesDialogListener) getTargetFragment())
                                    .onBluetoothSelectDevicesDialogClickPositiveButton(args.getString(ARG_KEY), addresses);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
