/*
 * Renders a home-screen widget that shows the current temperature and a weather-condition icon,
 * and sends taps to StreamService. Weather comes from the WeatherHelper singleton. When that
 * reading is null or has no city, the copy held in Storage is used instead. A static observer is
 * registered on enable, on the start action, or when no current weather exists; it answers each
 * weather update or failure by broadcasting ACTION_UPDATE_WEATHER_SMALL_WIDGET. onReceive turns
 * that action into a redraw of every placed instance, and onDisabled unregisters the observer.
 */
package com.telvitor.dashlinq.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.dashlinq.utils.WeatherMetricUtils;
import com.telvitor.utils.BitmapUtils;
import com.telvitor.utils.Logger;

import java.util.Arrays;

public class WeatherSmallWidget extends AppWidgetProvider {
    /**
     * Action that onReceive handles by registering the weather observer, requesting a fresh
     * reading and redrawing all instances.
     */
    public static final String ACTION_WEATHER_SMALL_WIDGET_ON_START = "com.telvitor.dashlinq." +
            "action.WEATHER_SMALL_WIDGET_ON_START";
    /**
     * Action sent by the shared observer after each weather update or failure; onReceive answers
     * it by redrawing every placed instance.
     */
    public static final String ACTION_UPDATE_WEATHER_SMALL_WIDGET = "com.telvitor.dashlinq." +
            "action.UPDATE_WEATHER_SMALL_WIDGET";
    private static final String TAG = "Widget";

    /**
     * Lower bounds of the condition-id bands tested in getWeatherIconRes; 800 and 801 are matched
     * exactly, and ids above 801 form their own band.
     */
    private static final int CONDITION_THUNDERSTORM = 200;
    private static final int CONDITION_DRIZZLE = 300;
    private static final int CONDITION_RAIN = 500;
    private static final int CONDITION_SNOW = 600;
    private static final int CONDITION_ATMOSPHERE = 700;
    private static final int CONDITION_CLOUDS = 801;
    private static final int CONDITION_SUN = 800;

    // Метод для формирования PendingIntent который будет стартовать действие в сервисе
    private static PendingIntent getPendingClickIntent(Context context) {
        // The explicit component routes this custom action to StreamService, and request code 0
        // with the same intent means every instance shares one PendingIntent.
        Intent intentClick = new Intent("com.telvitor.ACTION_START_WEATHER_ACTIVITY");
        intentClick.setComponent(new ComponentName(context, StreamService.class));
        return PendingIntent.getService(context, 0, intentClick, 0);
    }

    /**
     * Calculate temperature with current unit.
     *
     * @param context   context
     * @param temp      current temp in Kelvin.
     * @param withSpace set true to use the full unit label.
     * @return string temperature with current unit, if temp <= 200 K
     * returns the no-data string
     */
    public static String getTemperature(Context context, float temp, boolean withSpace) {
        // The unit comes from the boolean "temperature" preference: true gives Celsius, while a
        // missing or false value gives Fahrenheit.
        SharedPreferences preferences = WeatherMetricUtils.getWeatherPreferences(context);
        boolean isCelsius = preferences.getBoolean("temperature", false);

        // Readings at or below 200 K count as absent, so a zero or unset temperature yields the
        // no-data string rather than a value near absolute zero.
        if (temp <= 200) {
            return WeatherMetricUtils.getNoDataWeather(context, withSpace, isCelsius);
        }

        long tempUnit;
        String units;

        Resources r;

        if (isCelsius) {
            r = context.getResources();
            units = (withSpace ? r.getString(R.string.degree_c_big) : r.getString(R.string.degree));
            // Kelvin to Celsius, rounded to the nearest whole degree: 293.15 K gives 20.
            tempUnit = Math.round(temp - 273.15);
        } else {
            r = context.getResources();
            units = (withSpace ? r.getString(R.string.degree_f_big) : r.getString(R.string.degree));
            // Kelvin to Fahrenheit via Celsius: 293.15 K gives 20 * 9 / 5 + 32 = 68.
            tempUnit = Math.round((((temp - 273.15) * 9) / 5) + 32);
        }

        // Positive values get an explicit plus sign, negatives keep the minus from String.valueOf,
        // and zero has no sign: 20 with the short label becomes "+20" followed by the degree
        // string.
        return (tempUnit > 0 ? "+" : "") + String.valueOf(tempUnit) + units;
    }

    /**
     * Converts the drawable to a bitmap and draws it back over itself through a
     * LightingColorFilter. The filter multiplies by the colour of the top-left pixel and adds
     * white, so the colour channels of the drawn layer saturate to full intensity while alpha
     * follows the source.
     */
    private static Bitmap getWeatherIconBitmap(Context context, int weatherIconRes) {

        Bitmap bitmap = BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(context,
                weatherIconRes));

        // A Canvas can only draw into a mutable bitmap, so an immutable result is first copied
        // into an ARGB_8888 one.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(bitmap);

        int pixel = bitmap.getPixel(0, 0);

        LightingColorFilter filter =
                new LightingColorFilter(pixel, Color.WHITE);

        Paint paint = new Paint();

        paint.setColorFilter(filter);

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Checks the bands from highest to lowest, so each test needs only a lower bound: 803 gives
     * cloud, 801 sun with cloud, 800 sun, 721 clouds, 650 snow, 520 rain, any id from 300 to 499
     * drizzle, 211 thunderstorm and anything below 200 clouds. It returns -1 only for a null
     * weather.
     */
    private static int getWeatherIconRes(Weather weather) {
        if (weather != null) {
            final int id = weather.getWeatherId();
            if (id > CONDITION_CLOUDS) {
                return R.drawable.weather_condition_widget_cloud;
            } else if (id == CONDITION_CLOUDS) {
                return R.drawable.weather_condition_widget_sun_cloud;
            } else if (id == CONDITION_SUN) {
                return R.drawable.weather_condition_widget_sun;
            } else if (id >= CONDITION_ATMOSPHERE) {
                return R.drawable.weather_condition_widget_clouds;
            } else if (id >= CONDITION_SNOW) {
                return R.drawable.weather_condition_widget_snow;
            } else if (id >= CONDITION_RAIN) {
                return R.drawable.weather_condition_widget_rain;
            } else if (id >= CONDITION_DRIZZLE) {
                return R.drawable.weather_condition_widget_drizzile;
            } else if (id >= CONDITION_THUNDERSTORM) {
                return R.drawable.weather_condition_widget_thunderstorm;
            } else if (id < CONDITION_THUNDERSTORM) {
                return R.drawable.weather_condition_widget_clouds;
            }
        }
        return -1;
    }

    /**
     * A weather object without a city gives the no-data string even if it carries a temperature;
     * otherwise the temperature is formatted with the short unit label.
     */
    private static String getWeatherTemp(Weather weather) {
        if (isEmpty(weather)) {
            return WeatherMetricUtils.getNoDataWeather(App.get(), false);
        }

        return getTemperature(App.get(), weather.getTemp(), false);
    }

    /**
     * A weather object counts as empty when it is null or its city is null or an empty string.
     */
    private static boolean isEmpty(final Weather weather) {
        return weather == null || weather.getCity() == null || weather.getCity().isEmpty();
    }

    /**
     * Registers the shared observer before requesting a reading, so a reading passed to observers
     * reaches this widget.
     */
    private static void initWeatherListener(Context context) {
        WeatherHelper.getInstance(context).addWeatherObserver(mListener);
        WeatherHelper.getInstance(context).updateWeather();
    }

    /**
     * The observer is static so that onDisabled removes the same object that was added. Both
     * callbacks broadcast the refresh action, so a failed fetch still redraws with whatever
     * weather is available.
     */
    private static WeatherHelper.WeatherObserver mListener =
            new WeatherHelper.WeatherObserver() {

                @Override
                public void onUpdate(Weather weather) {
                    App.get().sendBroadcast(new Intent(ACTION_UPDATE_WEATHER_SMALL_WIDGET));
                }

                @Override
                public void onFailureUpdate() {
                    App.get().sendBroadcast(new Intent(ACTION_UPDATE_WEATHER_SMALL_WIDGET));
                }
            };

    /**
     * The redraw uses the application context rather than the receiver's context.
     */
    private void onStart(Context context) {
        initWeatherListener(context);
        onUpdate(App.get().getApplicationContext());
    }

    /**
     * Builds fresh RemoteViews for each instance, so anything not set here shows the layout
     * defaults; with no weather at all, neither the text nor the icon is set.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.small_widget_weather_layout);

        Weather weather = WeatherHelper.getInstance(context).getCurrentWeather();

        // Live weather without a city is replaced by the stored copy; that copy may be null, which
        // skips both the text and the icon.
        if (isEmpty(weather)) {
            weather = Storage.get(context).getWeather();
        }

        String degree = null;
        int iconID = -1;

        if (weather != null) {
            degree = getWeatherTemp(weather);
            iconID = getWeatherIconRes(weather);

            // Home Screen Widget
            views.setTextViewText(R.id.weather_degrees, degree);

            if (iconID != -1) {
                // The icon is recoloured by getWeatherIconBitmap, given 75% alpha by BitmapUtils,
                // and then sent as a bitmap.
                views.setImageViewBitmap(R.id.weather_icon, BitmapUtils
                        .setAlphaIntoBitmap(getWeatherIconBitmap(context, iconID), 0.75f));
            }
        }

        // The tap target is set on every update, whether or not weather is known.
        views.setOnClickPendingIntent(R.id.time_widget_layout, getPendingClickIntent(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);

        if (Logger.DEBUG) {
            Logger.v(TAG, "WeatherSmallWidget:" + " ids= " + Arrays.toString(appWidgetManager
                    .getAppWidgetIds(new ComponentName(context.getPackageName(),
                            WeatherSmallWidget.class.getName()))) + " update widgetId= " +
                    appWidgetId + " temp= " + degree + " iconID= " + iconID);
        }
    }

    @Override
    public void onDisabled(Context context) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "WeatherSmallWidget: onDisabled");
        }
        // Removing the shared observer when the last instance is removed stops weather updates
        // from rebroadcasting the refresh action.
        WeatherHelper.getInstance(context).removeWeatherObserver(mListener);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Logger.DEBUG) {
            Logger.d(TAG, "WeatherSmallWidget: onEnabled");
        }
        onStart(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) {
            Logger.w(TAG, "WeatherSmallWidget: onReceive, action= " + intent.getAction());
        }
        String action = intent.getAction();

        // Only the two custom actions are handled here; every other action, and a missing one,
        // goes to AppWidgetProvider so the standard enable, disable and update callbacks still
        // run.
        if (action != null)
            switch (action) {
                case ACTION_WEATHER_SMALL_WIDGET_ON_START:
                    onStart(context);
                    break;
                case ACTION_UPDATE_WEATHER_SMALL_WIDGET:
                    onUpdate(context);
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        else
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null current weather means no reading has arrived yet, so the observer is registered
        // and a reading requested before drawing from the stored fallback.
        if (WeatherHelper.getInstance(context).getCurrentWeather() == null) {
            initWeatherListener(context);
        }

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Redraws every instance of this provider found by AppWidgetManager, for callers that have no
     * id list; unlike the framework callback, it does not check for missing weather.
     */
    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.get());
        ComponentName weatherWidgetName = new ComponentName(context.getPackageName(),
                WeatherSmallWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(weatherWidgetName);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
