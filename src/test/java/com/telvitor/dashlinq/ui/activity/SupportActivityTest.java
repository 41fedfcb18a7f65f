/*
 * Checks the support page's content. SupportActivity loads a page into its WebView. The test takes
 * the last URL loaded there, reads the file at that URL's path, and checks that the text holds the
 * build ID and the device serial.
 */
package com.telvitor.dashlinq.ui.activity;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.telvitor.dashlinq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SupportActivityTest {

    @Test
    public void supportPageShowsTheBuildAndTheSerialNumber() throws Exception {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The shadow records the URL handed to the WebView; only its path is used below, so the
        // page must be a file on disk.
        String url = shadowOf((WebView) support.findViewById(R.id.webview)).getLastLoadedUrl();
        String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
        // The whole page is the failure message, so a failed check shows what the page said
        // instead.
        assertTrue(page, page.contains("Version: " + Build.ID));
        assertTrue(page, page.contains("Serial number: " + Build.getSerial()));
    }
}
