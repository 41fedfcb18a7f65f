/*
 * A process-wide singleton that fetches, caches and announces the current weather, either for the
 * device's location or for a city or coordinates kept in default SharedPreferences. updateWeather
 * and requestUpdateWeather decide whether a fetch is due. They either bind LocationService for one
 * fix or start a JSONWeatherTask right away. The task fetches the current weather, a time zone
 * offset and a forecast on a pool thread, and it may replace the city name. onPostExecute then
 * saves the result to preferences and Storage and notifies the registered observers. The location
 * array and the updateNameByLocation flag are shared between the main thread and the task's
 * background thread.
 */
package com.telvitor.dashlinq.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.dashlinq.ui.CitySettingActivity;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherHelper {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. This is both the minimum gap between timed fetches and the
     * age at which cached weather counts as stale.
     */
    public static final long WEATHER_UPLOADING_INTERVAL = 30 * 60 * 1000;
    private static WeatherHelper instance;
    /**
     * updateWeather compares this with the stored preference to detect a city change, and
     * onPostExecute overwrites it with the fetched city.
     */
    private String currentCity;
    /**
     * [0] is latitude and [1] is longitude, both as strings. They stay null until a fix or stored
     * coordinates are copied in. The background task also reads them for the city match.
     */
    private String[] location = new String[2];
    private boolean isAutoLocation = true;
    /**
     * When set, the next updateWeather fetches whatever the interval says. It is set by a settings
     * change and by each failure reported to observers.
     */
    private boolean needUpdate = false;
    private boolean weatherUpdating = false;
    /**
     * The time of the last fetch attempt, not of the last success. Resetting it to 0 makes the
     * next interval check pass.
     */
    private long lastUpdateTime = 0;
    /**
     * This tells the background task to check the city name against the city lookup. It is set
     * only after a new location fix and cleared in manual mode.
     */
    private boolean updateNameByLocation = false;
    private Weather currentWeather;

    /**
     * Every access also locks on the list itself. updateObservers loops over a copy, so an
     * observer that adds or removes itself during its callback does not disturb the loop.
     */
    private final List<WeatherObserver> weatherObservers = Collections
            .synchronizedList(new ArrayList<WeatherObserver>());
    private SharedPreferences mSP;

    /**
     * Cached weather comes from Storage. The city defaults to "San Francisco" and the mode to
     * automatic when the preferences are missing.
     */
    private WeatherHelper(Context context) {
        currentWeather = Storage.get(context).getWeather();
        mSP = PreferenceManager.getDefaultSharedPreferences(context);
        currentCity = mSP.getString("last_weather_location", "San Francisco");
        isAutoLocation = mSP.getBoolean("is_auto_location", true);
    }

    private void clearObservers() {
        synchronized (weatherObservers) {
            weatherObservers.clear();
        }
    }

    /**
     * Only the context of the first call is used. Later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized WeatherHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherHelper(context);
        }
        return instance;
    }

    private boolean mBoundLocationService;
    private LocationService mLocationService = null;
    private JSONWeatherTask mWeatherTask = null;
    /**
     * When true, a fix within 200 m of the stored coordinates still leads to a new fetch.
     */
    private boolean isRequestUpdateWeather = false;

    /**
     * Setting lastUpdateTime to 0 makes the next timed check in updateWeather pass. In manual mode
     * the city name comes before the stored coordinates, and location is the last resort.
     * updateWeather's manual branch uses the opposite order.
     */
    private void refreshWeather() {
        lastUpdateTime = 0;

        Long updateTime = 0L;
        if (currentWeather != null) {
            updateTime = currentWeather.getUpdateTime();
        }

        isAutoLocation = mSP.getBoolean("is_auto_location", true);
        if (isAutoLocation) {
            startMonitoringLocationForWeatherUpdate();
        } else {
            String cityName = mSP.getString("last_weather_location", "San Francisco");
            if (!cityName.isEmpty()) {
                startWeatherTask(cityName);
            } else {
                String lat = mSP.getString("last_weather_location_lat", "");
                String lon = mSP.getString("last_weather_location_long", "");
                if (!lat.isEmpty() && !lon.isEmpty()) {
                    location[0] = lat;
                    location[1] = lon;
                    startWeatherTask(location);
                } else {
                    startMonitoringLocationForWeatherUpdate();
                }
            }
        }
    }

    /**
     * The observers are cleared before the instance is dropped, so a task still running on the old
     * instance notifies nobody.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.clearObservers();
        }
        instance = null;
    }

    /**
     * Once bound, the service starts sending fixes to mListener. The flag lets onLocationUpdated
     * unbind only once.
     */
    private ServiceConnection mConnectionLocationService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mLocationService = ((LocationService.LocationServiceBinder) binder).getService();
            mLocationService.addLocationObserver(mListener);
            mBoundLocationService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLocationService = null;
            mBoundLocationService = false;
        }
    };

    /**
     * The first fix after binding detaches the observer and unbinds, so each monitoring request
     * yields one update.
     */
    private LocationService.LocationObserver mListener = new LocationService.LocationObserver() {
        @Override
        public void onLocationUpdated(Location location) {
            if (mBoundLocationService) {
                if (mLocationService != null) {
                    mLocationService.removeLocationObserver(mListener);
                }
                Context context = App.get();
                if (context != null) {
                    context.unbindService(mConnectionLocationService);
                }
                mBoundLocationService = false;
            }

            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // A latitude or longitude of exactly 0 counts as no fix. A fetch by currentCity
            // starts, and observers are told of a failure at once.
            if (lat != 0 && lon != 0) {
                try {
                    Location loc = new Location(location);

                    if (WeatherHelper.this.location[0] != null && WeatherHelper.this.location[1] != null) {
                        loc.setLatitude(Double.parseDouble(WeatherHelper.this.location[0]));
                        loc.setLongitude(Double.parseDouble(WeatherHelper.this.location[1]));

                        // A fix that has barely moved reuses the cached weather. For example, a
                        // fix 150 m from the stored point notifies observers with
                        // getCurrentWeather(), while one 250 m away, or any fix after
                        // requestUpdateWeather, starts a fetch.
                        if (location.distanceTo(loc) < 200 && !isRequestUpdateWeather) {
                            weatherUpdating = false;
                            updateObservers(getCurrentWeather(), true);
                            return;
                        }
                    }
                } catch (NumberFormatException e) {
                    // If the stored strings don't parse, the code falls through to a fresh fetch
                    // with the new coordinates.
                    Log.e("WeatherHelper", e.getMessage(), e);
                }

                // The new coordinates go into memory and preferences before the task starts,
                // because the task reads the same array on its thread.
                WeatherHelper.this.location[0] = String.valueOf(lat);
                WeatherHelper.this.location[1] = String.valueOf(lon);

                mSP.edit().putString("last_weather_location_lat", WeatherHelper.this.location[0]).apply();
                mSP.edit().putString("last_weather_location_long", WeatherHelper.this.location[1]).apply();
                updateNameByLocation = true;
                startWeatherTask(WeatherHelper.this.location);
                isRequestUpdateWeather = false;
            } else {
                startWeatherTask(currentCity);
                weatherUpdating = false;
                updateObservers(null, false);
            }
        }
    };

    /**
     * Nothing happens without location permission and enabled location services. The extra flags
     * the request as a weather one. The service is started in the foreground and then bound, and
     * any exception is only logged.
     */
    private void startMonitoringLocationForWeatherUpdate() {
        Context context = null;
        try {
            context = App.get();
            if (context == null) {
                return;
            }
            if (LocationService.hasLocationPermission(context) && LocationService.isLocationServicesEnabled(context)) {
                Intent intent = new Intent(context, LocationService.class);
                intent.putExtra("locationForWeather", true);
                ContextCompat.startForegroundService(context, intent);
                context.bindService(intent, mConnectionLocationService, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            Logger.e("WeatherHelper", e.getMessage(), e);
        }
    }

    /**
     * Cancelling the previous task makes its onPostExecute return early, so only the newest result
     * reaches observers.
     */
    private void startWeatherTask(String cityName) {
        if (mWeatherTask != null) {
            mWeatherTask.cancel(true);
        }
        mWeatherTask = new JSONWeatherTask();
        mWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cityName);
    }

    /**
     * The shared array itself becomes the varargs. Its two elements are how doInBackground
     * recognises a fetch by coordinates.
     */
    private void startWeatherTask(String[] location) {
        if (mWeatherTask != null) {
            mWeatherTask.cancel(true);
        }
        mWeatherTask = new JSONWeatherTask();
        mWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    /**
     * The copy is made under the lock. On failure needUpdate is set, so the next updateWeather
     * refetches whatever the interval says.
     */
    private void updateObservers(Weather weather, boolean noError) {
        synchronized (weatherObservers) {
            List<WeatherObserver> observers = new ArrayList<>(weatherObservers);
            if (noError) {
                for (WeatherObserver weatherObserver : observers) {
                    weatherObserver.onUpdate(weather);
                }
            } else {
                needUpdate = true;
                for (WeatherObserver weatherObserver : observers) {
                    weatherObserver.onFailureUpdate();
                }
            }
        }
    }

    /**
     * Removing before adding prevents duplicates, as judged by equals, and moves an observer that
     * is already registered to the end.
     */
    public void addWeatherObserver(WeatherObserver observer) {
        synchronized (weatherObservers) {
            if (observer != null) {
                weatherObservers.remove(observer);
                weatherObservers.add(observer);
            }
        }
    }

    public synchronized Weather getCurrentWeather() {
        return currentWeather;
    }

    public synchronized boolean isWeatherUpdating() {
        return weatherUpdating;
    }

    public void removeWeatherObserver(WeatherObserver observer) {
        synchronized (weatherObservers) {
            if (observer != null) {
                weatherObservers.remove(observer);
            }
        }
    }

    /**
     * If a fetch is already in progress, only the flag is set, and it forces the pending fix to
     * fetch even when it is close.
     */
    public void requestUpdateWeather() {
        isRequestUpdateWeather = true;
        if (!weatherUpdating) {
            refreshWeather();
        }
    }

    /**
     * First it notes changes to the automatic mode or the city in preferences. If either changed,
     * or a failure set needUpdate, it fetches now. Otherwise it fetches only when both the last
     * attempt and the cached weather are older than 30 minutes. Example: attempt at 10:00 and
     * check at 10:20 gives nothing; a check at 10:31 with weather cached 40 minutes ago fetches.
     */
    public void updateWeather() {
        boolean newLocation = mSP.getBoolean("is_auto_location", true);
        if (isAutoLocation != newLocation) {
            // This flip brings the field into line with newLocation, because the two differ here.
            isAutoLocation = !isAutoLocation;
            needUpdate = true;
        }

        String newCity = mSP.getString("last_weather_location", "San Francisco");

        if (!currentCity.equals(newCity)) {
            needUpdate = true;
            currentCity = newCity;
        }

        if (needUpdate) {
            weatherUpdating = true;
            needUpdate = false;
            if (isAutoLocation) {
                startMonitoringLocationForWeatherUpdate();
            } else {
                updateNameByLocation = false;
                String lat = mSP.getString("last_weather_location_lat", "");
                String lon = mSP.getString("last_weather_location_long", "");
                if (!lat.isEmpty() && !lon.isEmpty()) {
                    location[0] = lat;
                    location[1] = lon;
                    startWeatherTask(location);
                } else {
                    String cityName = mSP.getString("last_weather_location", "San Francisco");
                    if (!cityName.isEmpty()) {
                        startWeatherTask(cityName);
                    }
                }
            }
            // The attempt time is recorded even when no fetch was started, such as in manual mode
            // with no coordinates and an empty city.
            lastUpdateTime = System.currentTimeMillis();
        } else {
            if (lastUpdateTime + WEATHER_UPLOADING_INTERVAL < System.currentTimeMillis()) {
                if (currentWeather == null || currentWeather.getUpdateTime() + WEATHER_UPLOADING_INTERVAL < System.currentTimeMillis()) {
                    weatherUpdating = true;
                    String lat = mSP.getString("last_weather_location_lat", "");
                    String lon = mSP.getString("last_weather_location_long", "");
                    if (!lat.isEmpty() && !lon.isEmpty()) {
                        location[0] = lat;
                        location[1] = lon;
                        startWeatherTask(location);
                    } else {
                        String cityName = mSP.getString("last_weather_location", "San Francisco");
                        if (!cityName.isEmpty()) {
                            startWeatherTask(cityName);
                        }
                    }
                    // In automatic mode a fetch from stored data starts at once, and so does
                    // location monitoring. A later fix that leads to a fetch cancels that first
                    // task.
                    if (isAutoLocation) {
                        startMonitoringLocationForWeatherUpdate();
                    }
                    lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * onUpdate follows a successful fetch or a nearby fix that reuses the cache. onFailureUpdate
     * follows a failed download or a fix with zero coordinates.
     */
    public interface WeatherObserver {
        /**
         * Called when the weather is updated
         */
        void onUpdate(final Weather weather);

        void onFailureUpdate();
    }

    private synchronized void setCurrentWeather(Weather currentWeather) {
        this.currentWeather = currentWeather;
    }

    private class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread when the task starts.
            weatherUpdating = true;
        }

        @Override
        protected Weather doInBackground(String... contentString) {
            WeatherHttpClient httpClient = new WeatherHttpClient();
            String data;
            // Two arguments are latitude and longitude. One argument is a city name.
            if (contentString.length == 2) {
                data = httpClient.getWeatherData(contentString[0], contentString[1]);
            } else {
                data = httpClient.getWeatherData(contentString[0]);
            }
            // A failed download returns null, which onPostExecute reports as a failure. A JSON
            // error instead returns an empty Weather, which is handled as a success.
            if (data == null) {
                return null;
            }
            Weather weather;
            try {
                weather = JSONWeatherParser.getWeather(data);
                // The time zone is looked up at the coordinates in the service's answer, so a fetch
                // by city name gets that city's zone. Without them, or with an offset of -1, it
                // falls back to the device's current offset, daylight saving included.
                JSONObject coord = new JSONObject(data).optJSONObject("coord");
                String timeZoneName = coord == null ? null : httpClient.getTimeOffsetForCity(coord.optString("lat"), coord.optString("lon"), String.valueOf(System.currentTimeMillis() / 1000));
                int offset = JSONWeatherParser.getTimeOffset(timeZoneName);

                if (offset == -1) {
                    weather.setTimeOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                } else {
                    weather.setTimeOffset(offset);
                }

                // The forecast is fetched for the city and country named in the weather response,
                // with each space written as %20.
                String dataWeatherForecast = httpClient.getWeatherForecast(weather.getCity().replaceAll(" ", "%20"), weather.getCountry());
                weather.setForecasts(JSONWeatherParser.getForecast(dataWeatherForecast));

                // This looks up candidate cities by the returned name. With no coordinates in
                // memory it takes the first candidate's name. Otherwise it keeps the last
                // candidate whose truncated latitude and longitude match: 37.77, -122.42 truncates
                // to 37, -122, which matches a candidate at 37.9, -122.1. Each candidate costs one
                // more request.
                if (updateNameByLocation && weather.getCity() != null) {

                    ArrayList<String> names = CitySettingActivity.parseCitiesParse(CitySettingActivity.makeCall(CitySettingActivity.citiesRequest() + weather.getCity()));
                    if (location[0] == null && location[1] == null) {
                        if (names.size() > 0 && names.get(0).length() > 2) {
                            weather.setCity(CitySettingActivity.parseDetailsParse(CitySettingActivity.makeCall(CitySettingActivity.cityDetailsRequest() + names.get(0))).mName);
                        }
                    } else {
                        weather.setLatitude(Float.valueOf(location[0]));
                        weather.setLongitude(Float.valueOf(location[1]));

                        if (names.size() > 0 && names.get(0).length() > 2) {
                            for (String s : names) {
                                CitySettingActivity.City city = CitySettingActivity.parseDetailsParse(CitySettingActivity.makeCall(CitySettingActivity.cityDetailsRequest() + s));
                                if ((int) city.mLatitude == (int) weather.getLatitude() && (int) city.mLongitude == (int) weather.getLongitude()) {
                                    weather.setCity(city.mName);
                                }
                            }
                        }

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new Weather();
            }
            return weather;
        }

        @Override
        protected void onPostExecute(final Weather weather) {
            // The flag is cleared before the cancellation check, so a cancelled task resets it
            // too. The cancelled task's result is then dropped without touching any other state.
            weatherUpdating = false;
            if (isCancelled()) {
                return;
            }

            if (weather == null) {
                updateObservers(null, false);
            } else {
                // Saving the city to the preference that updateWeather compares, and to
                // currentCity, keeps the next updateWeather from treating it as a city change.
                if (weather.getCity() != null) {
                    mSP.edit().putString("last_weather_location", weather.getCity()).apply();
                    currentCity = weather.getCity();
                }

                Long updateTime = System.currentTimeMillis();

                try {
                    Context context = App.get().getApplicationContext();
                    if (context != null) {

                        // Storage is written only when the result differs from the stored weather.
                        // The in-memory copy gets the new update time either way.
                        if (!weather.equals(Storage.get(context).getWeather())) {
                            weather.setUpdateTime(updateTime);
                            Storage.get(context).saveWeather(weather);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure here is only logged, and the in-memory update and notification
                    // still go ahead.
                    Log.e("JSONWeatherTask", e.getMessage(), e);
                }

                weather.setUpdateTime(updateTime);
                setCurrentWeather(weather);
                updateObservers(weather, true);
            }
        }
    }
}
