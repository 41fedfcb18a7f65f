/*
 * Shows the current weather and a four-slot forecast, and lets the user ask for a fresh update.
 * Data comes from the shared WeatherHelper singleton. The screen reads its cached weather in
 * onCreate, registers as an observer in onResume and unregisters in onPause, and between those
 * calls onUpdate and onFailureUpdate redraw it. updateWeather fills the views: setWeatherIcon maps
 * a condition id and size to a drawable, and setWeatherForDayPart fills one forecast slot. The
 * rotating update indicator tracks the helper's updating flag, and tapping it first passes through
 * a location-permission check.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.entity.WeatherHourlyForecast;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.preference.activity.AppPreferencesActivity;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.dashlinq.utils.WeatherMetricUtils;
import com.telvitor.utils.PermissionsUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WeatherActivity extends BaseStatusBarActivity implements WeatherHelper.WeatherObserver {

    /**
     * Condition ids used as range bounds in setWeatherIcon, where each branch tests a lower bound
     * in descending order.
     */
    public static final int CONDITION_SUN = 800;
    public static final int CONDITION_CLOUDS = 801;
    public static final int CONDITION_RAIN = 500;
    public static final int CONDITION_THUNDERSTORM = 200;
    public static final int CONDITION_SNOW = 600;
    public static final int CONDITION_ATMOSPHERE = 700;
    public static final int CONDITION_DRIZZLE = 300;
    private TextView mDateTextView;
    private TextView mLocationTextView;
    private ImageView mMainWeatherIcon;
    private TextView mMainWeatherDegrees;
    private TextView mWindTextView;
    private TextView mRainTextView;
    private android.view.animation.Animation mAnimationRotate;
    /**
     * Must hold at least four children, read by index 0 to 3 in updateWeather as the forecast
     * slots.
     */
    private LinearLayout mDaysWeatherLayout;
    /**
     * Spins with mAnimationRotate while an update is in flight and also acts as the manual refresh
     * button.
     */
    private View mUpdateIndicator;

    /**
     * Must run after setContentView, since every lookup searches the inflated weather_activity
     * layout.
     */
    private void initViews() {
        mLocationTextView = (TextView) findViewById(R.id.location);
        mDateTextView = (TextView) findViewById(R.id.date);
        mMainWeatherIcon = (ImageView) findViewById(R.id.main_weather_icon);
        mMainWeatherDegrees = (TextView) findViewById(R.id.main_weather_degrees);
        mWindTextView = (TextView) findViewById(R.id.weather_wind);
        mRainTextView = (TextView) findViewById(R.id.weather_rain);
        mDaysWeatherLayout = (LinearLayout) findViewById(R.id.days_weather_layout);
        mUpdateIndicator = findViewById(R.id.updateIndicator);
    }

    /**
     * The isWeatherUpdating guard stops a second request while one is pending, so repeated taps
     * neither restart the spin nor queue duplicate work. The spin starts before the request, so
     * the indicator is already moving when the helper reports back through onUpdate or
     * onFailureUpdate.
     */
    private void requestUpdateWeather() {
        if (!WeatherHelper.getInstance(this).isWeatherUpdating()) {
            mUpdateIndicator.startAnimation(mAnimationRotate);
            WeatherHelper.getInstance(this).requestUpdateWeather();
        }
    }

    /**
     * Fills one forecast slot from its title and forecast. Day or night artwork is chosen from the
     * title rather than the clock: morning and day titles get day icons, evening and night titles
     * get night icons. A null forecast falls back to the CONDITION_CLOUDS icon and the helper's
     * no-data text, so a slot never keeps stale values.
     */
    private void setWeatherForDayPart(View layout, int dayTitleResourceId, WeatherHourlyForecast hourlyForecast) {
        ((TextView) layout.findViewById(R.id.title)).setText(dayTitleResourceId);

        boolean isDay = dayTitleResourceId == R.string.weather_morning
                || dayTitleResourceId == R.string.weather_day;

        if (hourlyForecast != null) {
            setWeatherIcon((ImageView) layout.findViewById(R.id.image), hourlyForecast.weatherId, ICON_SIZE.SIZE_MIDDLE, isDay);
            ((TextView) layout.findViewById(R.id.temperature)).setText(WeatherMetricUtils.getTemperature(this, hourlyForecast.temp, false));
        } else {
            setWeatherIcon((ImageView) layout.findViewById(R.id.image), CONDITION_CLOUDS, ICON_SIZE.SIZE_MIDDLE, isDay);
            ((TextView) layout.findViewById(R.id.temperature)).setText(WeatherMetricUtils.getNoDataWeather(this, false));
        }
    }

    /**
     * Picks the drawable by testing ranges from high to low, so each ">=" branch only catches ids
     * that failed every earlier test. Examples: 804 gives the plain cloud icon, 801 gives
     * sun-with-cloud, 800 gives sun, 741 gives the clouds icon, and 520 fails the 700 and 600
     * tests and lands on rain. Drizzle covers 300 to 499, because rain takes 500 and up first.
     */
    private static void setWeatherIcon(ImageView iconView, int conditionId, ICON_SIZE iconSize,
                                       boolean isDay) {
        int weatherIconResource = R.drawable.weather_condition_middle_clouds;

        // Ids above 801 ignore isDay and have no night variant.
        if (conditionId > CONDITION_CLOUDS) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ? R.drawable.weather_condition_big_cloud :
                    iconSize == ICON_SIZE.SIZE_MIDDLE ? R.drawable.weather_condition_middle_cloud :
                            R.drawable.weather_condition_small_cloud;
        } else if (conditionId == CONDITION_CLOUDS) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_sun_cloud : R.drawable.weather_condition_big_sun_cloud_night):
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_sun_cloud : R.drawable.weather_condition_middle_sun_cloud_night) :
                            (isDay ? R.drawable.weather_condition_small_sun_cloud : R.drawable.weather_condition_small_sun_cloud_night);
        } else if (conditionId == CONDITION_SUN) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_sun : R.drawable.weather_condition_big_sun_night):
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_sun : R.drawable.weather_condition_middle_sun_night) :
                            (isDay ? R.drawable.weather_condition_small_sun : R.drawable.weather_condition_small_sun_night);
        } else if (conditionId >= CONDITION_ATMOSPHERE) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    R.drawable.weather_condition_big_clouds :
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            R.drawable.weather_condition_middle_clouds :
                            R.drawable.weather_condition_small_clouds;
        } else if (conditionId >= CONDITION_SNOW) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_snow : R.drawable.weather_condition_big_snow_night) :
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_snow : R.drawable.weather_condition_middle_snow_night) :
                            (isDay ? R.drawable.weather_condition_small_snow : R.drawable.weather_condition_small_snow_night);
        } else if (conditionId >= CONDITION_RAIN) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_rain : R.drawable.weather_condition_big_rain_night):
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_rain : R.drawable.weather_condition_middle_rain_night) :
                            (isDay ? R.drawable.weather_condition_small_rain : R.drawable.weather_condition_small_rain_night);
        } else if (conditionId >= CONDITION_DRIZZLE) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_drizzle : R.drawable.weather_condition_big_drizzle_night) :
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_drizzle : R.drawable.weather_condition_middle_drizzle_night) :
                            (isDay ? R.drawable.weather_condition_small_drizzle : R.drawable.weather_condition_small_drizzle_night);
        } else if (conditionId >= CONDITION_THUNDERSTORM) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_BIG ?
                    (isDay ? R.drawable.weather_condition_big_thunderstorm : R.drawable.weather_condition_big_thunderstorm_night) :
                    iconSize == ICON_SIZE.SIZE_MIDDLE ?
                            (isDay ? R.drawable.weather_condition_middle_thunderstorm : R.drawable.weather_condition_middle_thunderstorm_night) :
                            (isDay ? R.drawable.weather_condition_small_thunderstorm : R.drawable.weather_condition_small_thunderstorm_night);
        } else if (conditionId < CONDITION_THUNDERSTORM && iconSize != ICON_SIZE.SIZE_BIG) {
            weatherIconResource = iconSize == ICON_SIZE.SIZE_MIDDLE ?
                    R.drawable.weather_condition_middle_clouds :
                    R.drawable.weather_condition_small_clouds;
        } else {
            weatherIconResource = R.drawable.weather_condition_big_clouds;
        }
        iconView.setImageResource(weatherIconResource);
    }

    /**
     * Redraws the whole screen from one Weather snapshot. The indicator is synced with the
     * helper's flag first, so a call from onFailureUpdate stops the spin even when the data is
     * unchanged. A null snapshot only replaces the main temperature with no-data text and leaves
     * the other views as they were.
     */
    private void updateWeather(Weather weather) {
        if (!WeatherHelper.getInstance(this).isWeatherUpdating()) {
            mUpdateIndicator.clearAnimation();
        } else {
            mUpdateIndicator.startAnimation(mAnimationRotate);
        }
        if (weather != null) {
            // The location label is read from default shared preferences rather than from the
            // Weather object.
            mLocationTextView.setText(PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString("last_weather_location", "San Francisco, CA"));
            mMainWeatherDegrees.setText(WeatherMetricUtils.getTemperature(this, weather.getTemp(), true));
            int timeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Day means hours 7 through 20 inclusive, so 6:00 and 21:00 both get night icons.
            // These bounds differ from the slot boundaries below, which split at 6, 12 and 18.
            boolean isDay = timeHour > 6 && timeHour < 21;
            setWeatherIcon(mMainWeatherIcon, weather.getWeatherId(), ICON_SIZE.SIZE_BIG, isDay);
            mWindTextView.setText(WeatherMetricUtils.getWindSpeed(this, weather.getSpeed()));
            // Humidity is truncated by the int cast, for example 67.9 shows as "67%".
            mRainTextView.setText(String.valueOf((int) weather.getHumidity()) + "%");
            if (weather.getForecasts() != null) {
                View firstLayout, secondLayout, thirdLayout, fourthLayout;
                firstLayout = mDaysWeatherLayout.getChildAt(0);
                secondLayout = mDaysWeatherLayout.getChildAt(1);
                thirdLayout = mDaysWeatherLayout.getChildAt(2);
                fourthLayout = mDaysWeatherLayout.getChildAt(3);
                // The four slots start at the current part of the day and run forward, using the
                // _NEXT parts once the sequence wraps past midnight. At 14:00, for example, the
                // order is day, evening, next night, next morning.
                if (timeHour < 6) { //night
                    setWeatherForDayPart(firstLayout, R.string.weather_night, weather.getForecast(Weather.DAY_PART.DAY_PART_NIGHT));
                    setWeatherForDayPart(secondLayout, R.string.weather_morning, weather.getForecast(Weather.DAY_PART.DAY_PART_MORNING));
                    setWeatherForDayPart(thirdLayout, R.string.weather_day, weather.getForecast(Weather.DAY_PART.DAY_PART_DAY));
                    setWeatherForDayPart(fourthLayout, R.string.weather_evening, weather.getForecast(Weather.DAY_PART.DAY_PART_EVENING));
                } else if (timeHour < 12) { //morning
                    setWeatherForDayPart(firstLayout, R.string.weather_morning, weather.getForecast(Weather.DAY_PART.DAY_PART_MORNING));
                    setWeatherForDayPart(secondLayout, R.string.weather_day, weather.getForecast(Weather.DAY_PART.DAY_PART_DAY));
                    setWeatherForDayPart(thirdLayout, R.string.weather_evening, weather.getForecast(Weather.DAY_PART.DAY_PART_EVENING));
                    setWeatherForDayPart(fourthLayout, R.string.weather_night, weather.getForecast(Weather.DAY_PART.DAY_PART_NIGHT_NEXT));
                } else if (timeHour < 18) { //day
                    setWeatherForDayPart(firstLayout, R.string.weather_day, weather.getForecast(Weather.DAY_PART.DAY_PART_DAY));
                    setWeatherForDayPart(secondLayout, R.string.weather_evening, weather.getForecast(Weather.DAY_PART.DAY_PART_EVENING));
                    setWeatherForDayPart(thirdLayout, R.string.weather_night, weather.getForecast(Weather.DAY_PART.DAY_PART_NIGHT_NEXT));
                    setWeatherForDayPart(fourthLayout, R.string.weather_morning, weather.getForecast(Weather.DAY_PART.DAY_PART_MORNING_NEXT));
                } else { // evening
                    setWeatherForDayPart(firstLayout, R.string.weather_evening, weather.getForecast(Weather.DAY_PART.DAY_PART_EVENING));
                    setWeatherForDayPart(secondLayout, R.string.weather_night, weather.getForecast(Weather.DAY_PART.DAY_PART_NIGHT_NEXT));
                    setWeatherForDayPart(thirdLayout, R.string.weather_morning, weather.getForecast(Weather.DAY_PART.DAY_PART_MORNING_NEXT));
                    setWeatherForDayPart(fourthLayout, R.string.weather_day, weather.getForecast(Weather.DAY_PART.DAY_PART_DAY_NEXT));
                }
            }
        } else {
            mMainWeatherDegrees.setText(WeatherMetricUtils.getNoDataWeather(this, true));
        }
    }

    @Override
    protected SidePanelHelper.PanelMode getPanelMode() {
        return SidePanelHelper.PanelMode.WEATHER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_activity);
        initStatusBar((StatusBar) findViewById(R.id.status_bar));
        initViews();
        // Date order follows the temperature unit: Celsius gives day/month, otherwise month/day,
        // with the weekday name from the default locale.
        SimpleDateFormat dateFormat;
        if (AppPreferencesActivity.isCelsiusTemperature()) {
            dateFormat = new SimpleDateFormat("EEEE, dd/MM", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("EEEE, MM/dd", Locale.getDefault());
        }
        mDateTextView.setText(dateFormat.format(Calendar.getInstance().getTime()));

        // Loaded before the first startAnimation and before updateWeather, which both use this
        // field.
        mAnimationRotate = AnimationUtils.loadAnimation(this, R.anim.update_anim);
        mUpdateIndicator.startAnimation(mAnimationRotate);
        // The update only runs through the Runnable once location access is fulfilled. If a
        // permission dialog is needed instead, the update resumes in onRequestPermissionsResult.
        mUpdateIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQUEST_CODE_ASK_PERMISSIONS must match the case in onRequestPermissionsResult. Otherwise a granted
                // permission never triggers the update.
                PermissionsUtils.fulfillForLocationOrRequestPermissions(WeatherActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        requestUpdateWeather();
                    }
                }, Constants.REQUEST_CODE_ASK_PERMISSIONS);
            }
        });
        // Draws whatever the helper already has cached, so the screen is filled before any
        // observer callback arrives.
        updateWeather(WeatherHelper.getInstance(this).getCurrentWeather());
        // Tapping the location label opens the city settings screen. The new city appears only
        // when this activity redraws, via onResume or an observer callback.
        mLocationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WeatherActivity.this, CitySettingActivity.class));
            }
        });
    }

    /**
     * Redraws from the cached weather so the indicator is re-synced and the last known data stays
     * on screen after a failed update.
     */
    @Override
    public void onFailureUpdate() {
        updateWeather(WeatherHelper.getInstance(this).getCurrentWeather());
    }

    @Override
    public void onPanelButtonClicked(int item) {
        // The weather button is swallowed here, and every other panel button goes to the base
        // class.
        if (item == SidePanelHelper.BUTTON_WEATHER) {
            return;
        }
        super.onPanelButtonClicked(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addWeatherObserver in onResume, so callbacks only reach this activity while
        // it is in the foreground.
        WeatherHelper.getInstance(this).removeWeatherObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each permission name to its grant result so fine location can be looked up
        // directly.
        HashMap<String, Integer> mapPermission = PermissionsUtils.getPermission(permissions, grantResults);

        switch (requestCode) {
            case Constants.REQUEST_CODE_ASK_PERMISSIONS: {
                // Only fine location is checked. The orientation unlock below runs whether or not
                // it was granted.
                if (PermissionsUtils.isGranted(mapPermission, Manifest.permission.ACCESS_FINE_LOCATION))
                    requestUpdateWeather();
                App.unlockScreenOrientation(this);
                break;
            }
            default:
                // Request codes this screen does not own go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers before calling updateWeather, so an update that finishes during this call is
        // still delivered to onUpdate.
        WeatherHelper.getInstance(this).addWeatherObserver(this);
        WeatherHelper.getInstance(this).updateWeather();
        // The flag is read after updateWeather, so the indicator spins if that call started an
        // update.
        if (WeatherHelper.getInstance(this).isWeatherUpdating()) {
            mUpdateIndicator.startAnimation(mAnimationRotate);
        } else {
            mUpdateIndicator.clearAnimation();
        }
    }

    /**
     * Observer callback from WeatherHelper with the newly fetched weather.
     */
    @Override
    public void onUpdate(Weather weather) {
        updateWeather(weather);
    }

    /**
     * The big size is used only for the main icon and the middle size for forecast slots, which is
     * why setWeatherIcon's small branches are chosen only when neither matches.
     */
    private enum ICON_SIZE {
        SIZE_BIG, SIZE_MIDDLE
    }
}
