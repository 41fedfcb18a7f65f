/*
 * Shows the bundled support page in a WebView inside a NestedScrollView. When started with
 * ACTION_PICK, it only sets up a launcher shortcut and finishes. The page is copied per build from
 * assets into app storage with the version and serial placeholders filled in, then loaded from
 * that copy. Page scripts call the JavaScriptInterface bridge to open settings screens and to
 * report focused elements, which scrolls the outer view. A scroller widget is attached 120 ms
 * after each page load finishes.
 */
package com.telvitor.dashlinq.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.views.ScrollViewScroller;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.ShortcutUtil;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.io.IOException;

public class SupportActivity extends BaseStatusBarActivity {
    /**
     * Placeholders in the support.html asset, replaced with Build.ID and the device serial before
     * the page is saved.
     */
    private static final String VERSION = "<!--version-->";
    private static final String SN = "<!--serial-->";

    private ScrollViewScroller mScrollViewScroller;
    private WebView mWebView;

    /**
     * Shortcut entry that opens this activity, with the help icon and the support label.
     */
    public static ShortcutInfo createShortcut(Context context) {
        return ShortcutUtil.createShortcut(context, SupportActivity.class.getSimpleName(),
            SupportActivity.class, R.drawable.ic_help_white, R.string.support);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);
        String action = getIntent().getAction();
        if (Intent.ACTION_PICK.equals(action)) { // This is a shortcut selection
            setupShortcut();
            finish();
            return;
        }

        mWebView = (WebView) findViewById(R.id.webview);

        StatusBar statusBar = (StatusBar) findViewById(R.id.status_bar);
        initStatusBar(statusBar);

        if (mWebView != null) {
            Object jsi = new JavaScriptInterface();
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Exposed to page scripts as window.JSInterface; only the @JavascriptInterface methods
            // can be called from the page.
            mWebView.addJavascriptInterface(jsi, "JSInterface");

            @ColorInt int color = ContextCompat.getColor(this, R.color.transparent);
            mWebView.setBackgroundColor(color);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            mWebView.setScrollContainer(false);

            // Returning true for ACTION_MOVE consumes drags, so the WebView does not scroll
            // itself; scrolling is left to the enclosing view and the scroller.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every page finish, including back navigation, with a 120 ms delay
                    // before the scroller is set up.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            setupScroller();
                        }
                    }, 120);
                }
            });
            // The file name starts with Build.ID, so each build gets its own copy. An existing
            // non-empty copy is reused without reading the asset again.
            String htmlFileName = Build.ID + "support.html";
            final File htmlFile = new File(getFilesDir(), htmlFileName);

            if (!htmlFile.exists() || (htmlFile.length() == 0)) {
                String html = FileUtils.readFileFromAssets(this, "support.html");
                final String readyHtml = html.replace(VERSION, Build.ID).replace(SN, Build.getSerial());
                try {
                    FileUtils.writeStringToFile(htmlFile, readyHtml);
                } catch (IOException ignored) {
                }
            }
            // Loads the copied file rather than the asset, so the substituted values appear in the
            // page.
            mWebView.loadUrl("file:///" + htmlFile.getAbsolutePath());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar_view);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        // In VLine mode the status bar title becomes focusable, current focus is cleared, and the
        // WebView is made focusable so key focus can move between them.
        if (Config.isVLine()) {
            if (mStatusBar != null) {
                mStatusBar.madeTitleFocusable();
            }
            ViewUtils.clearFocus(this);
            mWebView.setFocusable(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only from the first
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge called from page scripts; the settings methods start activities by action from this
     * activity.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void openWifiSettings() {
            Intent rebootIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(rebootIntent);
        }

        @JavascriptInterface
        public void openBluetoothSettings() {
            Intent rebootIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(rebootIntent);
        }

        @JavascriptInterface
        public void openSettings() {
            Intent rebootIntent = new Intent("com.telvitor.vline.VLINE_SYSTEM_UPDATE");
            startActivity(rebootIntent);
        }

        /**
         * Scrolls only when endY lies outside the visible band [scrollY, scrollY + height], to dY =
         * 2*startY - endY: startY 800, endY 900 gives 700.
         */
        @JavascriptInterface
        public void onElementFocused(final int startY, final int endY) {
            // Bridge methods are called on a WebView background thread, so the view lookup and
            // scrolling are posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
            NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
            final int scrollY = scrollView.getScrollY();
            int height = scrollView.getHeight();

            if (scrollY > endY || (scrollY + height) < endY) {
                int dY = startY - (endY - startY);
                scrollView.smoothScrollTo(0, dY);
            }
            Logger.d("BaseStatusBarActivity", "onElementFocused(): " + startY + " " + endY);
                }
            });
        }
    }

    /**
     * Used for ACTION_PICK launches, just before the activity finishes.
     */
    void setupShortcut() {
        ShortcutUtil.setupShortcut(this, SupportActivity.class, R.drawable.ic_help_white, R.string.support);
    }

    /**
     * Runs after the page has loaded. Binds the scroller to the NestedScrollView, applies its
     * VLine defaults and, in VLine mode, makes its scroll buttons focusable. Does nothing if the
     * layout has no scroller.
     */
    void setupScroller() {
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        mScrollViewScroller = (ScrollViewScroller) findViewById(R.id.scroller);

        if (mScrollViewScroller != null) {
            mScrollViewScroller.attachScrollView(scrollView);
            mScrollViewScroller.defaultConfigByVLine(Config.isVLine());

            if (Config.isVLine()) {
                mScrollViewScroller.enableFocusForScrollButtons();
            }
        }
    }

}
