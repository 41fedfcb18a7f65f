/*
 * Renders a home-screen widget with the time, an AM/PM marker in 12-hour mode, the temperature and
 * a condition icon, and sends taps to StreamService. A ticker redraws all instances at each whole
 * minute. The static flag mIsTimeReceiverRegister makes checkTimeWidget start that ticker and
 * register the weather observer only once per process, and onDisabled stops the ticker and clears
 * the flag. Weather updates arrive as the ACTION_UPDATE_WEATHER_TIME_WIDGET broadcast from the
 * shared observer. onReceive turns it into a redraw, or into a full start when the flag is false.
 */
package com.telvitor.dashlinq.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.storage.Storage;
import com.telvitor.dashlinq.utils.WeatherHelper;
import com.telvitor.dashlinq.utils.WeatherMetricUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Widget showing the clock, an AM/PM marker, the temperature and a condition icon. The clock ticks
 * through a main-looper handler shared by all instances.
 */
public class WeatherTimeWidgetProvider extends AppWidgetProvider {
    /**
     * Action that onReceive handles by starting the ticker and observer if they are not running,
     * then redrawing all instances.
     */
    public static final String ACTION_WEATHER_TIME_WIDGET_ON_START = "com.telvitor.dashlinq." +
            "action.WEATHER_TIME_WIDGET_ON_START";
    /**
     * Action sent by the shared observer after each weather update or failure.
     */
    public static final String ACTION_UPDATE_WEATHER_TIME_WIDGET = "com.telvitor.dashlinq." +
            "action.UPDATE_WEATHER_TIME_WIDGET";

    private static final String TAG = "Widget";

    /**
     * Lower bounds of the condition-id bands tested in getWeatherIconRes; 800 and 801 are matched
     * exactly.
     */
    private static final int CONDITION_THUNDERSTORM = 200;
    private static final int CONDITION_DRIZZLE = 300;
    private static final int CONDITION_RAIN = 500;
    private static final int CONDITION_SNOW = 600;
    private static final int CONDITION_ATMOSPHERE = 700;
    private static final int CONDITION_CLOUDS = 801;
    private static final int CONDITION_SUN = 800;

    /**
     * Static, so it lasts for the process and is shared by every provider object; checkTimeWidget
     * sets it and onDisabled clears it.
     */
    private static boolean mIsTimeReceiverRegister = false;
    /**
     * Per-object timestamp of the last framework onUpdate pass; every new provider object,
     * including the one the ticker creates each minute, starts it at 0.
     */
    private long mLastWidgetUpdateTime;

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each tick redraws every instance through a throwaway provider object, then reschedules
     * itself for the next minute boundary: at 42,500 ms past the minute the delay is 60,000 -
     * 42,500 = 17,500 ms, and exactly on the boundary it is a full 60,000 ms.
     */
    private static final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            new WeatherTimeWidgetProvider().onTimeChanged();
            long now = System.currentTimeMillis();
            long nextMinute = 60000L - now % 60000L;
            // Clearing the queue first keeps at most one tick pending, even when run() is called
            // directly from checkTimeWidget while a tick is already scheduled.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(mTicker, nextMinute);
        }
    };

    /**
     * The flag is set before the first tick, so later calls do nothing. The first call redraws at
     * once on the caller's thread and then schedules the following ticks.
     */
    private void checkTimeWidget(Context context) {
        if (!mIsTimeReceiverRegister) {
            mIsTimeReceiverRegister = true;
            mTicker.run();
            initWeatherListener(context);
        }
    }

    // Метод для формирования PendingIntent который будет стартовать действие в сервисе
    private static PendingIntent getPendingClickIntent(Context context) {
        // The explicit component routes this custom action to StreamService, and request code 0
        // with the same intent means every instance shares one PendingIntent.
        Intent intentClick = new Intent("com.telvitor.ACTION_START_WEATHER_ACTIVITY");
        intentClick.setComponent(new ComponentName(context, StreamService.class));
        return PendingIntent.getService(context, 0, intentClick, 0);
    }

    private static String getTimeMarkerStringForWidget() {
        Date curTime = new Date();
        Context context = App.get();

        // The "a" pattern with Locale.US gives an English marker such as "PM" regardless of device
        // language; in 24-hour mode null is returned, which leaves the marker view empty.
        if (!DateFormat.is24HourFormat(context)) {
            return new SimpleDateFormat("a", Locale.US).format(curTime);
        }

        return null;
    }

    private static String getTimeStringForWidget() {
        String format = "hh:mm";

        // The pattern follows the system 12/24-hour setting: "hh" for 12-hour with a leading zero,
        // "HH" for 24-hour.
        if (DateFormat.is24HourFormat(App.get())) {
            format = "HH:mm";
        }

        return Utils.getCurrentTime(format);
    }

    /**
     * Bands are checked from highest to lowest: 803 gives cloud, 801 sun with cloud, 800 sun, 721
     * clouds, 650 snow, 520 rain, 300 to 499 drizzle, 211 thunderstorm and below 200 clouds. It
     * returns -1 only for a null weather.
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
     * Weather without a city gives the no-data string; otherwise WeatherMetricUtils formats the
     * Kelvin value with the short unit label.
     */
    private static String getWeatherTemp(Weather weather) {
        if (isEmpty(weather)) {
            return WeatherMetricUtils.getNoDataWeather(App.get(), false);
        }

        return WeatherMetricUtils.getTemperature(App.get(), weather.getTemp(), false);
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
     * The observer is static so that onDisabled removes the same object that was added; both
     * callbacks broadcast the refresh action, so a failed fetch still triggers a redraw.
     */
    private static WeatherHelper.WeatherObserver mListener =
            new WeatherHelper.WeatherObserver() {

                @Override
                public void onUpdate(Weather weather) {
                    App.get().sendBroadcast(new Intent(ACTION_UPDATE_WEATHER_TIME_WIDGET));
                }

                @Override
                public void onFailureUpdate() {
                    App.get().sendBroadcast(new Intent(ACTION_UPDATE_WEATHER_TIME_WIDGET));
                }
            };

    /**
     * Starts the ticker and observer if they are not running, then redraws all instances with the
     * application context.
     */
    private void onStart(Context context) {
        checkTimeWidget(context);
        onUpdate(App.get().getApplicationContext());
    }

    /**
     * Called by the ticker on a fresh object; it goes through the private overload, so the
     * timestamp check in the framework onUpdate is not involved.
     */
    private void onTimeChanged() {
        onUpdate(App.get().getApplicationContext());
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        // Fresh RemoteViews each time: the time and marker are always set, while the weather text
        // and icon are set only when some weather exists.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_time_weather_layout);

        // Home Screen Widget
        final String time = getTimeStringForWidget();
        final String timeMarker = getTimeMarkerStringForWidget();

        views.setTextViewText(R.id.time, time);
        views.setTextViewText(R.id.time_marker, timeMarker);

        Weather weather = WeatherHelper.getInstance(context).getCurrentWeather();

        // Live weather without a city is replaced by the stored copy; a null stored copy skips the
        // weather views.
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
                // The icon is sent as a resource id, so no bitmap is built for this widget.
                views.setImageViewResource(R.id.weather_icon, iconID);
            }
        }

        views.setOnClickPendingIntent(R.id.time_widget_layout, getPendingClickIntent(context));

        // A failure to push one instance is logged and does not stop the loop over the remaining
        // ids.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage(), t);
        }

        if (Logger.DEBUG) {
            Logger.v(TAG, "WeatherTime:" +
                    " update widgetId= " + appWidgetId +
                    " time= " + time +
                    timeMarker +
                    " temp= " + degree +
                    " iconID= " + iconID +
                    " ids= " + Arrays.toString(appWidgetManager
                    .getAppWidgetIds(new ComponentName(context.getPackageName(),
                            WeatherTimeWidgetProvider.class.getName()))));
        }
    }

    @Override
    public void onDisabled(Context context) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "WeatherTime: onDisabled");
        }
        // Drops pending ticks and clears the flag, so the next onEnabled or update action starts
        // the ticker again.
        if (mIsTimeReceiverRegister) {
            mHandler.removeCallbacksAndMessages(null);
            mIsTimeReceiverRegister = false;
        }
        WeatherHelper.getInstance(context).removeWeatherObserver(mListener);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Logger.DEBUG) {
            Logger.d(TAG, "WeatherTime: onEnabled");
        }
        onStart(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) {
            Logger.w(TAG, "WeatherTime: onReceive, action= " + intent.getAction());
        }
        String action = intent.getAction();

        if (action != null)
            switch (action) {
                case ACTION_WEATHER_TIME_WIDGET_ON_START:
                    onStart(context);
                    break;
                case ACTION_UPDATE_WEATHER_TIME_WIDGET:
                    // A false flag means the ticker is not running in this process, so the full
                    // start runs, which includes the redraw; otherwise only the redraw runs.
                    if (!mIsTimeReceiverRegister) {
                        onStart(context);
                    } else {
                        onUpdate(context);
                    }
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
        if (Logger.DEBUG) {
            Logger.v(TAG + " hashCode=" + hashCode(), "WeatherTime: onUpdate ids=" +
                    Arrays.toString(appWidgetIds));
        }

        // A null current weather means no reading has arrived yet, so the observer is registered
        // and a reading requested.
        if (WeatherHelper.getInstance(context).getCurrentWeather() == null) {
            initWeatherListener(context);
        }

        long currentTimeMillis = System.currentTimeMillis();

        // The early return happens only when the stored time is more than one second later than
        // the current clock.
        if (mLastWidgetUpdateTime - currentTimeMillis > 1000) {
            return;
        }

        mLastWidgetUpdateTime = currentTimeMillis;

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        // Ensures the ticker and observer are running after any framework-driven update.
        checkTimeWidget(context);
    }

    /**
     * Looks up every placed instance of this provider and redraws each; the ticker, the update
     * action and onStart all reach the widgets through this path.
     */
    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.get());
        ComponentName weatherWidgetName = new ComponentName(context.getPackageName(),
                WeatherTimeWidgetProvider.class.getName());

        try {
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(weatherWidgetName);
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }

        } catch (Exception e) {
            // Failures while refreshing the widgets are ignored
        }
    }
}
