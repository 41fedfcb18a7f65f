/*
 * Displays either a bundled about.html asset or a URL passed in an intent inside a WebView, with
 * scrolling driven by a separate scroller view instead of the WebView itself. On VLine builds, a
 * VIEW intent may also set the status bar title, and tapping that title acts as back. Once each
 * page finishes loading, setupScroller attaches the scroller to the surrounding NestedScrollView.
 * The toolbar is installed as the action bar only as a container, with all of its display features
 * turned off.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.views.ScrollViewScroller;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.utils.FileUtils;

import java.nio.charset.Charset;

public class AboutActivity extends BaseStatusBarActivity {
    /**
     * The action is honoured only when Config.isVLine() is true; other builds ignore the intent's
     * extras and always show the asset page.
     */
    private static final String ACTION_VIEW = "vline.intent.action.VIEW";
    public static final String EXTRA_URL = "vline.intent.EXTRA_URL";
    private ScrollViewScroller mScrollViewScroller;
    private WebView mWebView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        initStatusBar((StatusBar) findViewById(R.id.status_bar));

        mWebView = (WebView) findViewById(R.id.aboutview);

        // url remains null unless a VLine VIEW intent carries EXTRA_URL, and null later selects
        // the bundled about.html.
        String url = null;
        Intent intent = getIntent();
        if (Config.isVLine() && intent != null && ACTION_VIEW.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_TITLE)) {
                mStatusBar.setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
                mStatusBar.setTitleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            if (intent.hasExtra(EXTRA_URL)) {
                url = intent.getStringExtra(EXTRA_URL);
            }
        }

        int backgroundColor = ContextCompat.getColor(this, R.color.transparent);
        mWebView.setBackgroundColor(backgroundColor);
        // The hardware layer is skipped on the lite configuration.
        if (!Config.isVLineLite()) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mWebView.setScrollContainer(false);

        // Swallow move events so the WebView does not scroll by itself; the scroller handles scrolling
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE returns true; down and up return false, so taps and link clicks
                // still reach the WebView.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The scroller is set up 120 ms after the page finishes; because onPageFinished
                // fires for each page loaded, setupScroller can run more than once.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupScroller();
                    }
                }, 120);
            }
        });

        if (url == null) {
            // With a null base URL, the asset HTML's encoding is declared as the platform default
            // charset name.
            mWebView.loadDataWithBaseURL(null, FileUtils.readFileFromAssets(this, "about.html"),
                    "text/html", Charset.defaultCharset().toString(), null);
        } else {
            mWebView.loadUrl(url);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar_view);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up, home and title are all disabled, so the toolbar shows none of the action bar's
            // standard items.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        if (Config.isVLine() && mStatusBar != null) {
            mStatusBar.madeTitleFocusable();
        }
    }

    /**
     * Looks up both views on every call; if the layout has no scroller, nothing happens, and on
     * VLine the scroll buttons are made focusable so they can be reached by key navigation.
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

    @Override
    public boolean onSearchRequested() {
        // Returning false declines the search request.
        return false;
    }

}
