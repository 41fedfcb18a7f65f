/*
 * Manages the single YouTube account through AccountsDialog's callbacks. Adding an account first
 * fetches the home page on a worker thread to find the sign-in address, then loads it in the
 * WebView. Each site page finished after that starts a worker that reads the home page with the
 * WebView's cookie and, once a channel name appears, selects that name on the UI thread. Selecting
 * an account or logging out writes selected_user and tells the plugin through onUserChanged.
 */
package com.telvitor.plugin.youtube.ui;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.OkHttpHelper;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.generic.AccountsDialog;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.api.YoutubeNetworkService;
import com.telvitor.plugin.youtube.utils.AndroidBug5497Workaround;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.utils.ViewUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Account of the YouTube plugin: the signed-in user, kept as "selected_user" in the plugin's
 * global preferences (Plugin keys its per-user preferences by it). Adding an account signs in to
 * the site in a WebView: the session is the site's cookie in CookieManager, and the user is the
 * channel name the site shows once its pages report the user as logged in.
 */
public class UsersDialog extends AccountsDialog {

    private static final String TAG = UsersDialog.class.getSimpleName();

    private final PluginPreferences preferences = new PluginPreferences(PluginID.YOUTUBE,
            IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    private final YoutubeNetworkService networkService = new YoutubeNetworkService();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Written by the worker thread and read on the UI thread and in onPageFinished; volatile makes
     * the write visible there.
     */
    private volatile String signInUrl;

    @Override
    public String[] loadAccounts() {
        String user = getSelectedAccount();
        // At most one account: the stored user, or an empty array when no one is signed in.
        return user == null ? new String[0] : new String[]{user};
    }

    @Override
    public String getSelectedAccount() {
        return preferences.getString("selected_user", null);
    }

    @Override
    public void onAddAccount() {
        setContentView(R.layout.youtube_sign_in);
        AndroidBug5497Workaround.apply(this);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Back on the site's own pages after signing in: ask the site who is logged in.
                if (signInUrl != null && !url.startsWith(signInUrl) && url.startsWith(YoutubeNetworkService.site())) {
                    // A network read cannot run on the UI thread, where WebView callbacks arrive,
                    // so it moves to a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readSignedInUser();
                        }
                    }).start();
                }
            }
        });
        // The sign-in address is the site's own sign-in button on its home page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If reading the home page fails, signInUrl stays null and the dialog closes
                    // below with a no-network toast.
                    signInUrl = networkService.getSignInUrl(OkHttpHelper.makeRequest(client, YoutubeNetworkService.site() + "/"));
                } catch (IOException e) {
                    YoutubeLogger.error(TAG, "Sign-in page: " + e.getMessage());
                }
                // The WebView and toasts must be touched on the UI thread, hence the hand-off.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (signInUrl == null) {
                            ViewUtils.showToast(UsersDialog.this, R.string.no_network_connection_available);
                            finish();
                        } else {
                            webView.loadUrl(signInUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the site's home page with the WebView's cookie; getChannelName answers only when the
     * page reports a logged-in user.
     */
    private void readSignedInUser() {
        String cookie = CookieManager.getInstance().getCookie(YoutubeNetworkService.site() + "/");
        // No cookie means no session yet, so nothing is asked.
        if (cookie == null) {
            return;
        }
        Request request = new Request.Builder().url(YoutubeNetworkService.site() + "/").header("Cookie", cookie).build();
        try (Response response = client.newCall(request).execute()) {
            final String name = networkService.getChannelName(response.body().string());
            // A null name selects nobody; the next finished page tries again.
            if (name != null) {
                // Back on the UI thread, since onAccountSelected saves the user, notifies the
                // plugin and finishes the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAccountSelected(name);
                    }
                });
            }
        } catch (IOException e) {
            YoutubeLogger.error(TAG, "Signed-in user: " + e.getMessage());
        }
    }

    @Override
    public void onLogoutAccount(String user) {
        preferences.applyRemoveKey("selected_user");
        // Clears every WebView cookie of the app, not only the site's, so the next sign-in starts
        // without a session.
        CookieManager.getInstance().removeAllCookies(null);
        onUserChanged();
        refreshViewsOnly();
        finish();
    }

    @Override
    public void onAccountSelected(String user) {
        // Saved before notifying, so the plugin reads the new user when onUserChanged reaches it.
        preferences.applyString("selected_user", user);
        onUserChanged();
        finish();
    }

    private void onUserChanged() {
        // A MediaDBException is only logged; the preference change already made stays.
        try {
            PluginUtils.getPlugin().onUserChanged();
        } catch (MediaDBException e) {
            YoutubeLogger.error(TAG, "Plugin not loaded: " + e.getMessage());
        }
    }
}
