/*
 * Formats weather readings for display. Temperatures arrive in kelvin and wind speeds in metres
 * per second. Each public formatter reads a boolean unit choice from the default shared
 * preferences, then takes its unit suffix from string resources. getWeatherPreferences caches the
 * preferences object in a static field, so every call after the first reuses the object found
 * through the first context. Temperatures of 200 K or less count as missing and fall through to
 * the no-data text, which keeps the same unit suffix.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.telvitor.dashlinq.R;

public class WeatherMetricUtils {
    /**
     * Cached default preferences; volatile so the double-checked lock in getWeatherPreferences
     * hands other threads a fully built reference.
     */
    private static volatile SharedPreferences sWeatherSharedPreferences;

    public static String getNoDataWeather(Context context, final boolean bigFontSize) {
        // The "temperature" key picks Celsius when true and Fahrenheit when false or absent.
        final boolean temperature = getWeatherPreferences(context).getBoolean("temperature", false);
        return getNoDataWeather(context, bigFontSize, temperature);
    }

    public static String getTemperature(Context context, final float tempKelven, final boolean bigFontSize) {
        final boolean temperature = getWeatherPreferences(context).getBoolean("temperature", false);
        final String strTemp;
        // A reading at or below 200 K is taken as no reading; for example, 0 gives the no-data
        // string.
        if (tempKelven > 200) {
            if (temperature) {
                final Resources resources = context.getResources();
                String strDegree = bigFontSize ? resources.getString(R.string.degree_c_big)
                                               : resources.getString(R.string.degree);
                // Example: 293.65 K minus 273.15 is 20.5, which Math.round takes to 21, shown as
                // "+21" with the degree suffix.
                long round = Math.round(tempKelven - 273.15);
                // Only values above zero get a plus sign; zero shows as "0" and negatives keep
                // their own minus.
                String plus = round > 0 ? "+" : "";
                strTemp = plus + String.valueOf(round) + strDegree;
            } else {
                final Resources resources = context.getResources();
                String strDegree = bigFontSize ? resources.getString(R.string.degree_f_big)
                                               : resources.getString(R.string.degree);
                // The Fahrenheit branch adds no plus sign, unlike the Celsius branch.
                strTemp = getFahrenheitFormat(tempKelven) + strDegree;
            }
        } else {
            return getNoDataWeather(context, bigFontSize, temperature);
        }
        return strTemp;
    }

    public static SharedPreferences getWeatherPreferences(final Context context) {
        // Double-checked locking: the volatile field is read once without the lock, then read
        // again under the class lock, so the preferences lookup runs once. Later calls ignore the
        // context they pass.
        SharedPreferences preferences = sWeatherSharedPreferences;
        if (preferences == null) {
            synchronized (WeatherMetricUtils.class) {
                preferences = sWeatherSharedPreferences;
                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    sWeatherSharedPreferences = preferences;
                }
            }
        }
        return preferences;
    }

    public static String getWindSpeed(final Context context, final float metrs_per_second) {
        // "speed_metric_system" true means km/h; false or missing means miles per hour.
        final boolean speed_metric_system = getWeatherPreferences(context).getBoolean("speed_metric_system", false);
        String str;
        if (speed_metric_system) {
            str = String.valueOf(getMetsPerSecToKm(metrs_per_second)) + " "
                                                                 + context.getResources()
                                                                          .getString(R.string.weather_wind_km);
        } else {
            str = String.valueOf(getMetsPerSecToMile(metrs_per_second)) + " "
                                                                  + context.getResources()
                                                                           .getString(R.string.weather_wind_miles);
        }
        return str;
    }

    /**
     * cFormat true chooses the Celsius large suffix and false the Fahrenheit one; at the small
     * size both units use the same plain degree string.
     */
    public static String getNoDataWeather(Context context, boolean bigFontSize, boolean cFormat) {
        final String strDegree;
        final Resources resources = context.getResources();
        if (cFormat) {
            strDegree = bigFontSize ? resources.getString(R.string.degree_c_big)
                                    : resources.getString(R.string.degree);
        } else {
            strDegree = bigFontSize ? resources.getString(R.string.degree_f_big)
                                    : resources.getString(R.string.degree);
        }
        return resources.getString(R.string.weather_no_data) + strDegree;
    }

    private static long getMetsPerSecToKm(final float metrsPerSecond) {
        // Example: 10 m/s times 3.6 is 36 km/h.
        final double perSecondToKmPerHour = metrsPerSecond * 3.6;
        return Math.round(perSecondToKmPerHour);
    }

    private static long getMetsPerSecToMile(final float metrsPerSecond) {
        final double perSecondToKmPerHour = metrsPerSecond * 3.6;
        // Example: 10 m/s becomes 36 km/h, and 36 times 0.621371192 is about 22.37, rounded to 22.
        final double perSecondToMilePerHour = perSecondToKmPerHour * 0.621371192;
        return Math.round(perSecondToMilePerHour);
    }

    private static long getFahrenheitFormat(final float temperatureInKelvin) {
        // Example: 300 K minus 273.15 is 26.85; times 1.8 plus 32 gives 80.33, rounded to 80.
        final double kelvinToFahrenheit = (temperatureInKelvin - 273.15) * 1.8 + 32;
        return Math.round(kelvinToFahrenheit);
    }
}
