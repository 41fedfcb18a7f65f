/*
 * Shows the messages settings screen and narrows its supported-apps multi-select to apps found on
 * the device. The activity sets its title and supplies a fragment. The fragment inflates the
 * preference XML and builds a fixed list of notification parsers. It then collects installed
 * package names and passes code 0, plus the code of each parser whose package is installed, to the
 * list preference as its enabled values.
 */
package com.telvitor.dashlinq.ui.preference.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.preference.DisabledMultiSelectListPreference;
import com.telvitor.dashlinq.ui.preference.fragment.BasePreferenceFragment;
import com.telvitor.dashlinq.uiplugin.messages.parser.FacebookMessengerParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.NotificationParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.SlackParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.TelegramParser;
import com.telvitor.dashlinq.uiplugin.messages.parser.WhatsAppParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MessagesPreferenceActivity extends AppCompatPreferenceActivity {

    private static final String SUPPORTED_APPS_KEY = "supported_apps_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pref_more_options);
    }

    /**
     * Returns a new fragment on each call, so no fragment instance is reused.
     */
    @Override
    protected BasePreferenceFragment instantiateFragment() {
        return new MessagesPreferenceFragment();
    }

    public static class MessagesPreferenceFragment extends BasePreferenceFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_messages);

            // The cast expects the XML to declare this key as a DisabledMultiSelectListPreference;
            // if the key is absent, the null check skips all filtering.
            DisabledMultiSelectListPreference preference = (DisabledMultiSelectListPreference) findPreference(SUPPORTED_APPS_KEY);
            if (preference != null) {
                // A LinkedHashSet keeps insertion order and drops duplicates, so two parsers
                // sharing a code add a single value.
                final Set<String> enabledApps = new LinkedHashSet<>();

                List<NotificationParser> supportedApps = new ArrayList<>();
                supportedApps.add(new FacebookMessengerParser(App.get()));
                supportedApps.add(new WhatsAppParser(App.get()));
                supportedApps.add(new TelegramParser(App.get()));
                supportedApps.add(new SlackParser(App.get()));

                final Set<String> installedApps = new LinkedHashSet<>();
                // GET_META_DATA only widens what each ApplicationInfo carries; just packageName is
                // read below.
                List<ApplicationInfo> packages = App.get().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    installedApps.add(packageInfo.packageName);
                }

                // Value 0 is always enabled, independent of installed apps
                enabledApps.add(Integer.toString(0));

                // For example, if only WhatsApp's package is installed, the set ends as "0" plus
                // WhatsAppParser's code as a string.
                for (NotificationParser parser : supportedApps) {
                    if (installedApps.contains(parser.getPackage())) {
                        enabledApps.add(Integer.toString(parser.getCode()));
                    }
                }

                // Passes the collected codes as decimal strings, produced by Integer.toString
                // above.
                preference.setEnabledValues(enabledApps);
            }
        }
    }
}
