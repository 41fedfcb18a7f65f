/*
 * Checks the two home-screen widgets. The weather widget fetches from a local WeatherServer that
 * is fed a one-row city table and pointed to through preferences. A tap on that widget goes to
 * StreamService, which then starts the weather screen. The navigation widget starts whichever app
 * the NAVIGATION_ENABLED broadcast last reported. The server is started inside the weather test
 * and stopped in tearDown.
 */
package com.telvitor.dashlinq.ui.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.WeatherActivity;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.plugin.PluginTests;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in the navigation test, which is why tearDown checks it before stopping.
     */
    private WeatherServer mWeather;

    @After
    public void tearDown() {
        if (mWeather != null) {
            mWeather.stop();
        }
    }

    @Test
    public void weatherWidgetShowsTheTemperatureAndOpensTheWeatherScreen() throws Exception {
        File data = folder.getRoot();
        // A single tab-separated row for the city the preferences name below; the server answers
        // weather requests from it.
        Files.write(new File(data, "cities.tsv").toPath(), ("Rome\tLazio\tItaly\tIT\t41.9\t12.5\t3600\t0\tEurope/Rome\t0\t0"
                + "\t800\tClear\tclear sky\t01d\t300.15\t299\t301\t30\t1012\t2\t90\t0\n").getBytes(StandardCharsets.UTF_8));
        mWeather = new WeatherServer(data);
        mWeather.start(0);
        // The app is pointed at the local server, automatic location is off and the last location
        // is the table's city, so the widget asks for that city directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_openweathermap", mWeather.address())
                .putBoolean("is_auto_location", false).putString("last_weather_location", "Rome").commit();
        // Weather state held from an earlier use is released, so the next request is built from
        // the preferences just written.
        WeatherHelper.release();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAllowedToBindAppWidgets(true);
        // Binding is allowed first, otherwise createWidget cannot place the widget. The widget
        // fills in its temperature asynchronously, so the text is polled.
        int id = widgets.createWidget(WeatherSmallWidget.class, R.layout.small_widget_weather_layout);
        // 300.15 K is 81 F
        PluginTests.settleUntil("81 F", () -> ((TextView) widgets.getViewFor(id).findViewById(R.id.weather_degrees))
                .getText().toString().contains("81"));

        // a tap goes to the stream service, which opens the weather screen
        widgets.getViewFor(id).performClick();
        // The click starts a service, not an activity. The service is built from that intent and
        // its start command is run by hand, and only then is the weather activity started.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(StreamService.class, start).create().startCommand(0, 1);
        assertEquals(WeatherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void navigationWidgetOpensTheNavigationAppInUse() {
        // A launchable activity is registered under the package the broadcast will name, so the
        // widget's start can resolve to it.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(NaviWidgetProvider.class, R.layout.widget_navi_layout);
        // the notification listener reports the navigation app that is running
        app.sendBroadcast(new Intent("com.telvitor.dashlinq.NAVIGATION_ENABLED")
                .putExtra("enabled", true).putExtra("navigation.app.pkg", "com.example.maps"));
        // Idling runs the receiver before the click, and the second idle runs what the click
        // posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(id);
        widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
