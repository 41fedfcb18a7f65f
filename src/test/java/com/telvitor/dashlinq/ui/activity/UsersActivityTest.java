/*
 * Tests the users screen and the PIN dialog against MultiuserManager. HostUserManager stands in
 * for the user manager's createUser so that users can actually be added. Before each test,
 * MultiuserManager is set up as the app does at start. type() drives one EditUserDialog: it builds
 * the dialog, enters text and presses OK. Results are carried back to UsersActivity by hand
 * through the activity shadow. That step is needed because Robolectric does not deliver one
 * activity's result to another.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.EditUserDialog;
import com.telvitor.storage.MultiuserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsersActivityTest.HostUserManager.class)
public class UsersActivityTest {

    /** The head unit's user manager creates users; Robolectric's lacks that one system call. */
    @Implements(UserManager.class)
    public static class HostUserManager extends ShadowUserManager {
        /**
         * Adds a user through the base shadow with an ID of 10 plus the current user count. With
         * one user present, the new one gets ID 11, and each later call gets the next ID. The
         * returned UserInfo mirrors the handle's ID, name and flags.
         */
        @Implementation
        protected UserInfo createUser(String name, int flags) {
            UserHandle handle = addUser(10 + getUsers().size(), name, flags);
            return new UserInfo(handle.getIdentifier(), name, flags);
        }
    }

    /**
     * Resolved once per test instance, which Robolectric gives a fresh application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initUsers() {
        // as App does on the head unit
        MultiuserManager.getInstance().init();
    }

    /**
     * Returns the dialog itself so the caller can read its result code, finishing state or error
     * text after OK.
     */
    private static EditUserDialog type(Intent open, String text) {
        EditUserDialog dialog = Robolectric.buildActivity(EditUserDialog.class, open).setup().get();
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void emptySlotCreatesAUser() {
        // The grid's position equal to the current user count is the first slot after the existing
        // users, which the test clicks as the empty slot.
        int before = MultiuserManager.getInstance().getUsers().size();
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        RecyclerView grid = users.findViewById(R.id.recyclerView);
        // Measure and layout are needed so the RecyclerView binds its view holders; without them
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(before).itemView.performClick();
        Intent open = shadowOf(users).getNextStartedActivityForResult().intent;
        EditUserDialog dialog = type(open, "Anna");
        // The dialog's result code and intent are passed back to the users screen as if the dialog
        // had returned.
        shadowOf(users).receiveResult(open, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Idles the main looper so any work the result handling posted to it runs before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, MultiuserManager.getInstance().getUsers().size());
        // The new user is expected at index before, after all the users that already existed.
        assertEquals("Anna", MultiuserManager.getInstance().getUsers().get(before).getName());
    }

    @Test
    public void pinIsStoredEncryptedAndOnlyTheRightOneSwitches() {
        MultiuserManager.User owner = MultiuserManager.getInstance().getUsers().get(0);
        MultiuserManager.getInstance().setPin("1234", owner);
        // Reads the raw value under "switch_pin" in secure settings; it must differ from the typed
        // PIN while getPin still returns "1234".
        String stored = Settings.Secure.getString(app.getContentResolver(), "switch_pin");
        assertNotEquals("1234", stored);
        assertEquals("1234", MultiuserManager.getInstance().getPin());

        // The validate intent carries the list of accepted PINs, here only the owner's, read back
        // through getPin.
        Intent validate = EditUserDialog.getStartIntent(app, EditUserDialog.ACTION_VALIDATE_PIN, "",
                new ArrayList<>(Collections.singletonList(MultiuserManager.getInstance().getPin())));
        // A wrong PIN keeps the dialog open and sets the wrong-PIN error on the input layout.
        EditUserDialog wrong = type(validate, "9999");
        assertFalse(wrong.isFinishing());
        assertEquals(app.getString(R.string.wrong_ping), ((TextInputLayout) wrong.findViewById(R.id.text_input_layout)).getError().toString());
        // The same intent is used again for a new dialog; the right PIN finishes it with
        // RESULT_OK.
        EditUserDialog right = type(validate, "1234");
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
    }
}
