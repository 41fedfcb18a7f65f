/*
 * Tests SupportActivity in four respects. The support page it writes to a file and loads into its
 * WebView must show the build ID and serial number. Its NestedScrollView scrolls so the element
 * the page reports as focused is in sight. A focus call from a non-UI thread must scroll on the
 * main thread. Its alert dialog must pass the positive choice to the given listener. A helper
 * makes the page content tall enough to scroll, and each step idles the main looper so posted work
 * runs before asserting.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.widget.NestedScrollView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SupportActivityTest {

    @Test
    public void supportPageShowsTheBuildAndTheSerialNumber() throws Exception {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The loaded URL is a file URI; its path is read back to inspect the page text the
        // activity wrote.
        String url = shadowOf((WebView) support.findViewById(R.id.webview)).getLastLoadedUrl();
        String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Version: " + Build.ID));
        assertTrue(page, page.contains("Serial number: " + Build.getSerial()));
    }

    private static SupportActivity supportWithATallPage() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // a page 3000 pixels tall (Robolectric's WebView measures nothing, so its margin stands in for the page)
        View page = support.findViewById(R.id.webview);
        ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).bottomMargin = 3000;
        // The new margin only counts after a layout pass, which idling the main looper runs.
        page.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return support;
    }

    @Test
    public void aFocusedElementOutOfSightIsScrolledIntoSight() {
        SupportActivity support = supportWithATallPage();
        NestedScrollView scrollView = support.findViewById(R.id.scrollView);
        // The interface instance is made the way the page's bridge would reach it, as an inner
        // object of the activity.
        SupportActivity.JavaScriptInterface js = support.new JavaScriptInterface();

        // an element below the screen, then one above it (on the test's still clock the scroll view jumps there)
        scrollView.scrollTo(0, 1000);
        js.onElementFocused(1800, 1850);
        shadowOf(Looper.getMainLooper()).idle();
        // In sight means the element's top and bottom both lie within scrollY to scrollY plus the
        // view's height; the message shows both values on failure.
        assertTrue(scrollView.getScrollY() + " " + scrollView.getHeight(), scrollView.getScrollY() <= 1800
                && 1850 <= scrollView.getScrollY() + scrollView.getHeight());
        js.onElementFocused(500, 550);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scrollView.getScrollY() + " " + scrollView.getHeight(), scrollView.getScrollY() <= 500
                && 550 <= scrollView.getScrollY() + scrollView.getHeight());
    }

    @Test
    public void aFocusCallFromTheBridgeThreadScrollsOnTheUiThread() throws Exception {
        SupportActivity support = supportWithATallPage();
        NestedScrollView scrollView = support.findViewById(R.id.scrollView);
        // A one-element array lets the listener lambda record the thread it ran on.
        final Thread[] scrolledOn = new Thread[1];
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, x, y, oldX, oldY) -> scrolledOn[0] = Thread.currentThread());
        // The focus call runs on its own thread and is joined, so any scroll must have been handed
        // to the main looper, which the idle below then runs.
        Thread bridge = new Thread(() -> support.new JavaScriptInterface().onElementFocused(1800, 1850));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), scrolledOn[0]);
    }

    @Test
    public void anAlertWithADialogListenerTellsItTheUsersChoice() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        final String[] chosen = new String[1];
        // The listener records which button was chosen.
        support.showAlertDialog("Title", "Message", new BaseDialogFragment.OnDialogFragmentListener() {
            public void onPositiveButtonClick(BaseDialogFragment dialogFragment) {
                chosen[0] = "yes";
            }

            public void onNegativeButtonClick(BaseDialogFragment dialogFragment) {
                chosen[0] = "cancel";
            }
        });
        // The click's callback may be posted, so the looper is idled before checking the choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", chosen[0]);
    }
}
