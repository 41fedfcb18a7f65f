/*
 * End-to-end tests of the weather screens against two local HTTP servers, WeatherServer and
 * PlacesServer, which serve rows from TSV files written into a temporary folder. setUp points the
 * app's service preferences at the servers' addresses, turns off automatic location with Paris as
 * the saved city, and drops the cached WeatherHelper so each test fetches anew. Fetches are
 * asynchronous, so tests wait through PluginTests.settleUntil before reading views. tearDown stops
 * both servers and resets the default time zone that tests change.
 */
package com.telvitor.dashlinq.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telvitor.dashlinq.ui.customElements.CustomSearchView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.plugin.PluginTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import server.PlacesServer;
import server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class WeatherActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WeatherServer mWeather;
    private PlacesServer mPlaces;

    /**
     * Lines are joined with "\n" with no trailing newline and written as UTF-8.
     */
    static void write(File folder, String name, String... lines) throws Exception {
        Files.write(new File(folder, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        File data = folder.getRoot();
        // Seconds since the epoch, the unit of the forecast rows' time column.
        long now = System.currentTimeMillis() / 1000;
        // Temperatures are in kelvin: Paris 293.15 K is 20 °C, or 68 °F; Oslo 268.15 K is -5 °C,
        // or 23 °F. Paris's humidity of 40 is what the screen later shows as "40%".
        write(data, "cities.tsv",
                "# name region country code lat lon rawOffset dstOffset timeZoneId sunrise sunset id main description icon temp temp_min temp_max humidity pressure wind_speed wind_deg clouds",
                "Paris\tIle-de-France\tFrance\tFR\t48.8566\t2.3522\t3600\t0\tEurope/Paris\t0\t0\t800\tClear\tclear sky\t01d\t293.15\t290\t295\t40\t1015\t5\t200\t0",
                "Oslo\tOslo\tNorway\tNO\t59.91\t10.75\t3600\t0\tEurope/Oslo\t0\t0\t600\tSnow\tsnow\t13d\t268.15\t265\t270\t80\t1000\t2\t90\t90");
        StringBuilder forecast = new StringBuilder();
        // h runs 0, 3, … 45, giving 16 three-hourly Paris rows from now on, each 283.15 K (10 °C,
        // 50 °F).
        for (int h = 0; h < 48; h += 3) {
            forecast.append("Paris\t").append(now + h * 3600).append("\t500\tRain\tlight rain\t283.15\t282\t284\t70\t1010\t4\t180\t75\n");
        }
        write(data, "forecast.tsv", forecast.toString());
        mWeather = new WeatherServer(data);
        mWeather.start(0);
        mPlaces = new PlacesServer(data);
        mPlaces.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Both geobytes lookups and the maps lookup go to the places server; only the weather
        // service goes to WeatherServer.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_openweathermap", mWeather.address())
                .putString("server_google_maps", mPlaces.address())
                .putString("server_geobytes_autocomplete", mPlaces.address())
                .putString("server_geobytes_details", mPlaces.address())
                .putBoolean("is_auto_location", false)
                .putString("last_weather_location", "Paris")
                .commit();
        // WeatherHelper is a process-wide singleton; releasing it makes the next getInstance build
        // one that reads the preferences just written.
        WeatherHelper.release();
    }

    @After
    public void tearDown() {
        mWeather.stop();
        mPlaces.stop();
        // setDefault(null) returns the JVM to its own default zone, so a zone a test set does not
        // reach later tests.
        TimeZone.setDefault(null);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        PluginTests.settleUntil(done);
    }

    @Test
    public void weatherScreenShowsTheServiceAnswerForTheChosenCity() throws Exception {
        // the device is in Paris's zone, so the screen's day parts and the forecast's agree
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        // setup() runs the activity up to resumed; the weather arrives later, so the degrees are
        // read through waitFor.
        final WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final TextView degrees = activity.findViewById(R.id.main_weather_degrees);
        waitFor(() -> degrees.getText().toString().contains("68"));
        assertTrue(degrees.getText().toString(), degrees.getText().toString().contains("68"));
        assertEquals("Paris", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals("40%", ((TextView) activity.findViewById(R.id.weather_rain)).getText().toString());
        // the forecast slots show the forecast's 283.15 K (50 F)
        TextView slot = activity.findViewById(R.id.days_weather_layout).findViewById(R.id.temperature);
        // findViewById on the forecast layout returns its first temperature view, the first
        // forecast slot.
        assertTrue(slot.getText().toString(), slot.getText().toString().contains("50"));

        // the location opens the city search; choosing a city found by the search shows its weather
        activity.findViewById(R.id.location).performClick();
        // Robolectric records the started activity instead of running it, so the test builds it
        // from the recorded intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CitySettingActivity.class.getName(), next.getComponent().getClassName());
        CitySettingActivity cities = Robolectric.buildActivity(CitySettingActivity.class, next).setup().get();
        CustomSearchView search = cities.findViewById(R.id.search_view);
        // "Os" is sent to the autocomplete service without submitting; the places server's only
        // match is Oslo.
        search.setQuery("Os", false);
        final AutoCompleteTextView field = search.getSearchAutoComplete();
        waitFor(() -> field.getAdapter().getCount() > 0);
        assertEquals("Oslo", field.getAdapter().getItem(0));
        // Choosing position 0 picks the first suggestion, Oslo, and the search screen then
        // finishes.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(cities.isFinishing());

        // A new weather screen picks up the newly chosen city; 23 is Oslo's -5 °C in Fahrenheit.
        final WeatherActivity again = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final TextView now = again.findViewById(R.id.main_weather_degrees);
        waitFor(() -> now.getText().toString().contains("23"));
        assertTrue(now.getText().toString(), now.getText().toString().contains("23"));
        assertEquals("Oslo", ((TextView) again.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void aFetchByCityNameTakesThatCitysTimeOffset() throws Exception {
        // With the device in GMT, a 3600 s offset can only come from the city's time-zone data.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        final WeatherHelper helper = WeatherHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.requestUpdateWeather();
        // Waits until the fetched weather is Paris's, since the helper may still hold nothing.
        waitFor(() -> helper.getCurrentWeather() != null && "Paris".equals(helper.getCurrentWeather().getCity()));
        // Paris's rawOffset 3600 s + dstOffset 0 from the time-zone service
        assertEquals(3600 * 1000, helper.getCurrentWeather().getTimeOffset());
    }
}
