/*
 * Drives the app's screens under the head-unit application the way the car's hardware would.
 * Side-panel clicks are broadcasts built from the button data in the app's newest images-update
 * broadcast, storage events go straight to the status bar's receiver, and user switching goes
 * through a proxied activity manager. Each test builds an activity controller and idles the main
 * looper with settle() so posted work runs. It then reads where the app went by consuming started
 * intents one at a time through nextScreen(). The home controller is kept in a field so
 * closeHome() can tear it down even when a test fails part way.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.IActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.speechtotext.NavigateVoiceControlActivity;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.ui.activity.UsersActivity;
import com.telvitor.dashlinq.ui.adapter.AppsGridRecyclerAdapter;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.statusbar.receiver.StorageStateReceiver;
import com.telvitor.storage.MultiuserManager;
import com.telvitor.vline.navbar.NavigationBarSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen on a car head unit, driven by the head unit's side panel (its system navigation bar). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class HeadUnitLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(). A test that destroys the controller itself must null this field so
     * closeHome() does not pause, stop and destroy it a second time.
     */
    private ActivityController<Launcher> home;

    @After
    public void closeHome() {
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    private static void settle() {
        // Advances the fake clock 500 ms and runs every main-looper task that falls due, so
        // broadcasts and posted UI updates have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Each call removes one intent from the started queue. It yields the target class for
        // explicit intents, the action for intents with no component, and null once the queue is
        // empty.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** The side panel's buttons as the app last drew them (the head unit keeps what each update sends). */
    private Intent panel() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast backwards, so the latest update wins over buttons the
        // app has since replaced.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (NavigationBarSettings.ACTION_IMAGES_UPDATE.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // Null when the app has broadcast no panel update yet.
        return null;
    }

    /** The driver taps a side-panel button: the head unit sends its click with the data the app gave that button. */
    private void tap(int slot) {
        // Reads the button's data from the newest panel update, or -1 when that slot carried none.
        // The app must have broadcast an update before the first tap, since panel() is
        // dereferenced here.
        int data = panel().getIntExtra("EXTRA_IMG" + slot + "_data", -1);
        // The click action embeds the slot number (slot 3 becomes ...NAVBAR_BTN3_CLICK) and echoes
        // the data back, so the app can tell which function that button showed.
        app.sendBroadcast(new Intent("com.telvitor.intent.action.NAVBAR_BTN" + slot + "_CLICK").putExtra("EXTRA_DATA", data));
        settle();
    }

    private Launcher start() {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible. The controller is stored so closeHome() can tear it down.
        home = Robolectric.buildActivity(Launcher.class).setup();
        settle();
        // Drains everything the start launched, so the next nextScreen() sees only what a tap
        // opens.
        while (nextScreen() != null) {
            // what the start asked of the system (permissions)
        }
        return home.get();
    }

    /** An app the head unit has installed, with its launcher entry. */
    private void install(String pkg) {
        // The launcher entry is a MAIN/LAUNCHER filter on an activity named "<package>.Main",
        // which is the class name tap(3) later expects.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void keyboard(boolean shown) {
        // settle() afterwards lets the app redraw and rebroadcast the panel before the next tap
        // reads it.
        app.sendBroadcast(new Intent(App.ACTION_KEYBOARD_VISIBILITY_CHANGE).putExtra(App.PARAM_KEYBOARD_VISIBILITY, shown));
        settle();
    }

    @Test
    public void sidePanelButtonsDoWhatTheyShow() {
        install("com.waze");
        install("com.android.vending"); // Google's apps, which the head unit's voice control needs
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Launcher launcher = start();

        // the home screen's panel: menu, weather, player, navigation, voice
        tap(1);
        assertEquals(WeatherActivity.class.getName(), nextScreen());
        // A null right after the expected screen shows that one tap started exactly one activity.
        assertEquals(null, nextScreen());
        tap(2);
        assertEquals(MediaPanel.class.getName(), nextScreen());
        tap(3);
        assertEquals("com.waze.Main", nextScreen());
        tap(4);
        assertEquals(NavigateVoiceControlActivity.class.getName(), nextScreen());
        // Slot 0 opens the left drawer. frames() runs its animation before the first row
        // (settings) is clicked and again after.
        tap(0);
        LauncherTest.frames(launcher);
        RecyclerView rows = (RecyclerView) ((ViewGroup) launcher.findViewById(R.id.leftDrawerContainer)).getChildAt(0);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        LauncherTest.frames(launcher);
        assertEquals(AppPreferencesActivity.class.getName(), nextScreen());

        // another screen's panel (users): weather opens once, home; with the keyboard up the last button is back
        home.pause().stop().destroy();
        // Nulled so closeHome() leaves it alone. From here the users screen's panel updates are
        // the newest broadcasts tap() reads.
        home = null;
        ActivityController<UsersActivity> users = Robolectric.buildActivity(UsersActivity.class).setup();
        settle();
        tap(1);
        assertEquals(WeatherActivity.class.getName(), nextScreen());
        assertEquals(null, nextScreen());
        tap(0);
        // From another screen the home slot starts the launcher itself.
        assertEquals(Launcher.class.getName(), nextScreen());
        keyboard(true);
        // With the keyboard shown, slot 4 finishes the screen instead of starting voice control.
        tap(4);
        assertTrue(users.get().isFinishing());
        keyboard(false);
        users.pause().stop().destroy();
    }

    private static RecyclerView grid(Launcher launcher) {
        // Returns the first RecyclerView directly under the container, or null while the grid has
        // not been added; framesUntil polls on that null.
        ViewGroup container = launcher.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) container.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void usersShortcutGoesOnTheGridAndOpensTheUsers() throws Exception {
        final Launcher launcher = start();
        LauncherTest.framesUntil(launcher, () -> grid(launcher) != null);
        // the grid's next page: its first empty cell opens the chooser
        launcher.findViewById(R.id.right_button_image).performClick();
        // The page index is kept in the app state rather than the view, so the wait ends once the
        // state reads page 1.
        LauncherTest.framesUntil(launcher, () -> App.get().getState().getLauncherPagePosition() == 1);
        RecyclerView cells = grid(launcher);
        int cell = -1;
        // Scans only the cells currently attached to the grid. The loop stops at the first one
        // whose item is TYPE_EMPTY and keeps its adapter position.
        for (int i = 0; i < cells.getChildCount() && cell < 0; i++) {
            int position = cells.getChildAdapterPosition(cells.getChildAt(i));
            if (((AppsGridRecyclerAdapter) cells.getAdapter()).getItem(position).getType() == TYPE.TYPE_EMPTY) {
                cell = position;
            }
        }
        cells.findViewHolderForAdapterPosition(cell).itemView.performClick();
        Intent choose;
        // Skips started-for-result intents that have no component until the explicit one, the
        // chooser, is reached.
        do {
            choose = shadowOf(launcher).getNextStartedActivityForResult().intent;
        } while (choose.getComponent() == null);
        // Built from the exact intent so that the chooser's result can later be delivered against
        // it.
        ChooseAppActivity chooser = Robolectric.buildActivity(ChooseAppActivity.class, choose).setup().get();

        // its shortcuts tab offers the app's own: support and users
        final ViewPager tabs = chooser.findViewById(R.id.pager);
        // Tab 2 holds the app's own shortcuts. Its list fills in after layout, so the wait needs
        // at least the two expected rows.
        tabs.setCurrentItem(2);
        LauncherTest.framesUntil(chooser, () -> ((RecyclerView) tabs.getChildAt(2).findViewById(R.id.recyclerView)).getChildCount() >= 2);
        RecyclerView shortcuts = tabs.getChildAt(2).findViewById(R.id.recyclerView);
        assertEquals("Support", ((TextView) shortcuts.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Users", ((TextView) shortcuts.getChildAt(1).findViewById(R.id.name)).getText().toString());
        shortcuts.getChildAt(1).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        UsersActivity picked = Robolectric.buildActivity(UsersActivity.class, pick).setup().get();
        // Started for a pick, the users screen sets its result and finishes at once.
        assertTrue(picked.isFinishing());
        // Results travel back by hand, innermost first: the users screen's result goes to the
        // chooser, then the chooser's result goes to the launcher, which places the shortcut in
        // the chosen cell.
        shadowOf(chooser).receiveResult(pick, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
        shadowOf(launcher).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        LauncherTest.frames(launcher);

        // the cell now reads Users and opens the users screen
        grid(launcher).scrollToPosition(cell);
        // An effectively final copy, because the lambda below cannot capture the reassigned cell
        // variable.
        final int usersCell = cell;
        LauncherTest.framesUntil(launcher, () -> "Users".equals(((TextView) grid(launcher).findViewHolderForAdapterPosition(usersCell)
                .itemView.findViewById(R.id.name)).getText().toString()));
        View users = grid(launcher).findViewHolderForAdapterPosition(cell).itemView;
        assertEquals("Users", ((TextView) users.findViewById(R.id.name)).getText().toString());
        users.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), open.getComponent().getClassName());
        // Opened from the grid rather than for a pick, the same screen stays open.
        assertFalse(Robolectric.buildActivity(UsersActivity.class, open).setup().get().isFinishing());
    }

    /** The head unit's activity manager switches users (Robolectric's answers every system call with nothing). */
    @Implements(ActivityManager.class)
    public static class HostActivityManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // A dynamic proxy stands in for the whole IActivityManager interface, so only the
            // methods this handler recognises behave.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("switchUser")) {
                                // args[0] is the target user id. It is forwarded to the shadow
                                // UserManager, which then reports that id as the current handle.
                                shadowOf(RuntimeEnvironment.getApplication().getSystemService(UserManager.class)).switchUser((Integer) args[0]);
                                return true;
                            }
                            // Every other call returns the default for its return type: null for
                            // objects, zero for numbers, false for booleans.
                            return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                        }
                    });
        }
    }

    @Test
    @Config(shadows = HostActivityManager.class)
    public void usersScreenSwitchesToAnotherUser() {
        UserManager users = app.getSystemService(UserManager.class);
        // The current user is made an admin, and user id 10 is added after it, so the list shows
        // that user at position 1.
        shadowOf(users).setIsAdminUser(true); // the head unit's owner
        shadowOf(users).addUser(10, "Anna", 0);
        UsersActivity screen = Robolectric.buildActivity(UsersActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        // Measures and lays out by hand so the list binds its view holders; without a layout
        // findViewHolderForAdapterPosition has nothing to return.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 600);
        View anna = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.name)).getText().toString());
        anna.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // no PIN for her
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(10, users.getUserHandle());
        // The app's own user list is checked as well as the system handle, at the same position 1
        // the screen showed.
        assertTrue(MultiuserManager.getInstance().getUsers().get(1).isActive());
        // kept for the head unit's next start, which switches to her (App: maybeSwitchUser)
        assertEquals(10, Settings.Secure.getInt(app.getContentResolver(), "active_user", -1));
    }

    /**
     * The system's storage event (a file: address), delivered to the status bar's receiver the manifest declares for
     * it: Robolectric registers manifest receivers by their actions alone, which match no intent with an address.
     * (The media scan the event also starts is the local music's.)
     */
    private void storageEvent(String action, File volume) {
        // Finds the manifest-declared receiver among the registered ones and calls onReceive
        // directly with a file: URI intent, bypassing action matching.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof StorageStateReceiver) {
                receiver.getBroadcastReceiver().onReceive(app, new Intent(action, Uri.fromFile(volume)));
            }
        }
        settle();
    }

    private static int shown(ImageView icon) {
        // Returns the resource id the shown drawable was created from, or 0 when the icon is not
        // visible, so a hidden icon compares equal to 0.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void statusBarShowsTheHeadUnitsBluetoothAndUsbStick() {
        // Bluetooth is enabled and the connected broadcast is sent before the launcher starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the head unit's Bluetooth service has linked a phone
        app.sendBroadcast(new Intent("com.telvitor.vlineservice.action.BT_CONNECTED"));
        settle();
        Launcher launcher = start();
        assertEquals(R.drawable.ic_bluetooth_connected_white_24dp, shown((ImageView) launcher.findViewById(R.id.bluetooth)));
        assertEquals("no battery in a car", View.GONE, launcher.findViewById(R.id.battery_image).getVisibility());
        // its automatic connecting turned off
        app.sendBroadcast(new Intent(StatusBar.ACTION_VLINE_BT_AUTOCONNECT_OFF));
        settle();
        assertEquals(R.drawable.ic_bluetooth_white_24dp, shown((ImageView) launcher.findViewById(R.id.bluetooth)));

        // a USB stick in the head unit's port, then taken out
        File usb = new File(StatusBar.VLINE_USB_STORAGE_PATH);
        // The shadow's storage state is set before each event, so the state the receiver reads for
        // that path agrees with the event's action.
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_MOUNTED);
        storageEvent(Intent.ACTION_MEDIA_MOUNTED, usb);
        assertEquals(R.drawable.ic_media_usb, shown((ImageView) launcher.findViewById(R.id.usb_image)));
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_REMOVED);
        storageEvent(Intent.ACTION_MEDIA_REMOVED, usb);
        assertEquals(0, shown((ImageView) launcher.findViewById(R.id.usb_image)));
    }
}
