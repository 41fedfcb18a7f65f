/*
 * Collects GPS and network location fixes, passes them to bound observers, and stores the latest
 * fix. In a remember-car-position mode it also saves where the car stands and then stops itself.
 * Fixes arrive through onLocationChanged, which writes them to default shared preferences, keeps a
 * short history per provider and decides whether observers hear about them. Start intents pick car
 * or weather mode and move the service to the foreground. Binding through LocationServiceBinder
 * gives clients addLocationObserver and removeLocationObserver. Static helpers answer
 * last-known-location and enabled-state questions without a running service, falling back from
 * stored preferences to provider caches.
 */
package com.telvitor.dashlinq.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.Logger;
import com.telvitor.utils.NotificationManagerUtils;
import com.telvitor.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationService extends Service implements LocationListener {

    private static final String TAG = "LocationService";

    /**
     * Boolean intent extra. When it is true on a start, the service enters car mode, goes to the
     * foreground and schedules the timed car-position save.
     */
    public static final String REMEMBER_CAR_POSITION = "rememberCarPosition";
    /**
     * Boolean intent extra that only moves the service to the foreground with the weather
     * notification text; it changes no location logic.
     */
    public static final String LOCATION_FOR_WEATHER = "locationForWeather";

    /**
     * GPS fixes count as settled once the GPS history holds more than this many points, that is
     * from the third GPS fix on. Below that, network fixes are forwarded to observers instead.
     */
    private static final int MIN_POINTS_FOR_PROVIDER = 2;
    /**
     * Caps each provider history (see addPointToCollection). It is also the number of fixes after
     * which car mode saves and stops.
     */
    private static final int ACCURACY_POINTS = 15;

    /**
     * Provider name tried first in getLastPossibleLocation, and the provider given to Locations
     * rebuilt from stored coordinates.
     */
    private static final String FUSED_PROVIDER = "fused";

    /**
     * Update requests use a 1000 ms interval with no minimum distance, so every fix the provider
     * produces is delivered.
     */
    private static final int PROVIDER_DISTANCE_UPDATES = 0;

    /**
     * Delay in ms for each of the two waiting stages in requestMyCarLocation, so car mode waits
     * about 60 seconds at most.
     */
    private static final int PROVIDER_TIMEOUT = 30000;

    private static final int PROVIDER_TIME_UPDATES = 1000;

    /**
     * Returned from every onBind call; its getService gives bound clients this instance.
     */
    private final IBinder mBinder = new LocationServiceBinder();

    private Handler mHandler;
    private LocationManager mLM;
    private SharedPreferences mSP;

    /**
     * Fixes counted since the current car-mode start; reset in onStartCommand.
     */
    private int mCurrentSessionPoints = 0;

    /**
     * Per-provider histories with the newest fix last. Only onLocationChanged fills them, and
     * getAvailableLocation reads them.
     */
    private List<Location> mGpsPoints = new ArrayList<>();
    private List<Location> mNetWorkPoints = new ArrayList<>();

    /**
     * Synchronized set of observers. onLocationChanged iterates over a copy, so an observer may
     * add or remove observers from its callback.
     */
    private Set<LocationObserver> mLocationObservers = Collections.synchronizedSet(new HashSet<LocationObserver>());

    /**
     * Car-mode flag. It is set from the start intent, cleared once a car position is saved or the
     * wait runs out, and checked by saveMyCarLocation before any write.
     */
    private boolean mIsSaveLocationForMyCar = false;

    /**
     * Drops the oldest point when the list already holds more than 15, then appends. A list
     * therefore settles at 16 entries: at size 16 one is removed and one added, leaving 16 again.
     */
    private static void addPointToCollection(List<Location> collection, Location location) {
        if (collection.size() > ACCURACY_POINTS) {
            collection.remove(0);
        }

        collection.add(location);
    }

    /**
     * Returns the newest fix of whichever provider has more points in its history. On a tie,
     * including two full histories of 16, the GPS fix wins; null only when both are empty.
     */
    private Location getAvailableLocation() {
        int networkPointsCount = mNetWorkPoints.size();
        int gpsPointsCount = mGpsPoints.size();

        if (gpsPointsCount == 0 && networkPointsCount == 0) {
            return null;
        }

        return (networkPointsCount > gpsPointsCount)
                ? mNetWorkPoints.get(networkPointsCount - 1)
                : mGpsPoints.get(gpsPointsCount - 1);
    }

    /**
     * Instance wrapper that yields null once onDestroy has cleared the manager.
     */
    private Location getLastKnownLocation() {
        if (mLM == null) {
            return null;
        }

        return getLastKnownLocation(this, mLM);
    }

    /**
     * Resolves a position without a running service and stops at the first hit: the last fix
     * stored by onLocationChanged, then the saved car position, then the cached fixes of the
     * fused, GPS, network and passive providers. Float.MIN_VALUE marks a missing stored value, so
     * a missing coordinate moves on to the next source.
     */
    public static Location getLastPossibleLocation(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        float sesLatitude = sp.getFloat("last_lat", Float.MIN_VALUE);
        float sesLongitude = sp.getFloat("last_lon", Float.MIN_VALUE);

        if (sesLatitude != Float.MIN_VALUE && sesLongitude != Float.MIN_VALUE) {
            Location res = new Location(FUSED_PROVIDER);
            res.setLatitude(sesLatitude);
            res.setLongitude(sesLongitude);

            return res;
        }

        // The car position is stored as strings (saveMyCarLocation).
        sesLatitude = Float.parseFloat(sp.getString("last_location_latitude", String.valueOf(Float.MIN_VALUE)));
        sesLongitude = Float.parseFloat(sp.getString("last_location_longitude", String.valueOf(Float.MIN_VALUE)));

        if (sesLatitude != Float.MIN_VALUE && sesLongitude != Float.MIN_VALUE) {
            Location res = new Location(FUSED_PROVIDER);
            res.setLatitude(sesLatitude);
            res.setLongitude(sesLongitude);

            return res;
        }

        Location res = null;
        // The result stays null when PermissionsUtils reports location unavailable, no manager
        // exists, no provider has a cached fix, or a SecurityException is raised.
        if (PermissionsUtils.isAvailableLocation(context)) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                try {
                    res = tryLocation(lm, FUSED_PROVIDER);

                    if (res == null) {
                        res = tryLocation(lm, LocationManager.GPS_PROVIDER);
                    }

                    if (res == null) {
                        res = tryLocation(lm, LocationManager.NETWORK_PROVIDER);
                    }

                    if (res == null) {
                        //noinspection MissingPermission
                        res = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                } catch (SecurityException e) {
                    // ignore
                }
            }
        }

        return res;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the airplane-mode setting reads non-zero; an absent setting counts as off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * This check and the network check below treat a failing provider query as disabled, so
     * callers never see the exception.
     */
    private static boolean isGPSProviderEnabled(LocationManager locationManager) {
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNetworkProviderEnabled(LocationManager locationManager) {
        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Schedules the car-mode save in two stages of 30 s each. After the first stage, a GPS history
     * of at least three points means its newest fix is saved. Otherwise, after a second wait, the
     * newest fix from getAvailableLocation is saved, or failing that the cached last-known
     * location if fine permission is held. Each path clears car mode and stops the service, but
     * onLocationChanged may save and stop earlier.
     */
    private void requestMyCarLocation() {
        if (null == mLM) {
            return;
        }

        // With neither provider enabled, car mode is cleared and a stop is requested, so any later
        // save attempt writes nothing.
        if (!isGPSProviderEnabled(mLM) && !isNetworkProviderEnabled(mLM)) {
            mIsSaveLocationForMyCar = false;
            stopSelf();
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGpsPoints.size() > MIN_POINTS_FOR_PROVIDER) {
                    Location l = mGpsPoints.get(mGpsPoints.size() - 1);
                    saveMyCarLocation(l);

                    mIsSaveLocationForMyCar = false;
                    stopSelf();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Location l = getAvailableLocation();
                            if (l != null) {
                                saveMyCarLocation(l);
                            } else {
                                l = getLastKnownLocation();
                                if (l != null && hasLocationPermission(LocationService.this)) {
                                    saveMyCarLocation(l);
                                }
                            }

                            mIsSaveLocationForMyCar = false;
                            stopSelf();
                        }
                    }, PROVIDER_TIMEOUT);
                }
            }
        }, PROVIDER_TIMEOUT);
    }

    /**
     * Written on every fix regardless of mode, with coordinates narrowed to float;
     * getLastPossibleLocation reads these keys first.
     */
    private void saveLastPossibleLocation(Location location) {
        SharedPreferences.Editor sp = mSP.edit();
        sp.putFloat("last_lat", (float) location.getLatitude());
        sp.putFloat("last_lon", (float) location.getLongitude());
        sp.apply();
    }

    /**
     * Writes only while car mode is on. Coordinates are stored as decimal strings of the full
     * double, under the keys getLastPossibleLocation reads second.
     */
    private void saveMyCarLocation(Location location) {
        if (!mIsSaveLocationForMyCar) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        SharedPreferences.Editor sp = mSP.edit();
        sp.putString("last_location_latitude", String.valueOf(latitude));
        sp.putString("last_location_longitude", String.valueOf(longitude));
        sp.apply();

        if (Logger.DEBUG) {
            Logger.i(TAG, "[save] " + location);
        }
    }

    /**
     * Goes to the foreground only on Android O and later, with a silent, ongoing, minimum-priority
     * notification. Every call uses notification id 1, so a later call replaces the text of an
     * earlier one.
     */
    private void startForegroundAndNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = NotificationManagerUtils.createNotificationCompatBuilder(this);

            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setSmallIcon(R.drawable.ic_logo_icon_white);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(text);

            builder.setOngoing(true);

            builder.setSound(null);

            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    /**
     * Reads a provider's cached fix and turns any throwable into null, so getLastPossibleLocation
     * can try the next provider.
     */
    @SuppressLint("MissingPermission")
    private static Location tryLocation(LocationManager lm, String provider) {
        try {
            //noinspection MissingPermission
            return lm.getLastKnownLocation(provider);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Registers the observer and immediately delivers the cached last-known location, if one
     * exists, so a new observer need not wait for the next settled fix. Null observers are
     * ignored.
     */
    public void addLocationObserver(LocationObserver observer) {
        if (null == observer) {
            return;
        }

        mLocationObservers.add(observer);

        Location location = getLastKnownLocation();
        if (location != null) {
            observer.onLocationUpdated(location);
        }
    }

    /**
     * False after onDestroy has cleared the manager.
     */
    public boolean isLocationServicesEnabled() {
        return isLocationServicesEnabled(this, mLM);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.i(TAG, "onBind");
        }
        return mBinder;
    }

    /**
     * Requests GPS and network updates only if fine-location permission is held and each provider
     * is enabled at creation; each provider is checked only once here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.DEBUG) {
            Logger.i(TAG, "onCreate");
        }

        // The Handler binds to the creating thread's looper and runs the delayed car-mode checks.
        mHandler = new Handler();
        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mSP = PreferenceManager.getDefaultSharedPreferences(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLM != null) {
                if (isGPSProviderEnabled(mLM)) {
                    //noinspection MissingPermission
                    mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, PROVIDER_TIME_UPDATES, PROVIDER_DISTANCE_UPDATES, this);
                }

                if (isNetworkProviderEnabled(mLM)) {
                    //noinspection MissingPermission
                    mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, PROVIDER_TIME_UPDATES, PROVIDER_DISTANCE_UPDATES, this);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Logger.DEBUG) {
            Logger.i(TAG, "onDestroy");
        }

        stopForeground(true);
        // Queued car-mode checks are dropped here, so they cannot run after the service is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mLM != null) {
            //noinspection MissingPermission
            mLM.removeUpdates(this);
            mLM = null;
        }

        mLocationObservers.clear();
        mGpsPoints.clear();
        mNetWorkPoints.clear();
        mHandler = null;
    }

    /**
     * Each fix is stored, filed by provider, and passed to observers only when it comes from the
     * trusted provider: GPS once its history holds at least three points, network until then. For
     * example, the first two GPS fixes reach no observer while network fixes in between do; from
     * the third GPS fix on, only GPS fixes are forwarded. Fixes from other providers are stored
     * but never forwarded.
     */
    @Override
    public void onLocationChanged(Location location) {
        String provider = location.getProvider();
        if (null == provider) {
            return;
        }

        saveLastPossibleLocation(location);

        boolean isGPSProviderReceived = false;
        boolean isNetworkProviderReceived = false;

        switch (provider) {
            case LocationManager.GPS_PROVIDER:
                isGPSProviderReceived = true;
                addPointToCollection(mGpsPoints, location);
                break;

            case LocationManager.NETWORK_PROVIDER:
                isNetworkProviderReceived = true;
                addPointToCollection(mNetWorkPoints, location);
                break;
        }

        int gpsPointsCount = mGpsPoints.size();

        boolean isGPSProviderUsing = gpsPointsCount > MIN_POINTS_FOR_PROVIDER && isGPSProviderReceived;
        boolean isNetworkProviderUsing = gpsPointsCount <= MIN_POINTS_FOR_PROVIDER && isNetworkProviderReceived;

        if (isGPSProviderUsing || isNetworkProviderUsing) {
            // Iterating a copy keeps the loop stable if an observer adds or removes observers from
            // its callback.
            Set<LocationObserver> observers = new HashSet<>(mLocationObservers);
            for (LocationObserver observer : observers) {
                observer.onLocationUpdated(location);
            }
        }

        // In car mode every fix counts toward the 15-fix limit. On the 15th fix that fix is saved
        // and the mode ends, which makes the save just below write nothing. Before that, each GPS
        // or network fix overwrites the stored car position with the newest fix from
        // getAvailableLocation.
        if (mIsSaveLocationForMyCar) {
            mCurrentSessionPoints += 1;

            if (mCurrentSessionPoints >= ACCURACY_POINTS) {
                saveMyCarLocation(location);
                mIsSaveLocationForMyCar = false;
                stopSelf();
            }

            if (isGPSProviderReceived || isNetworkProviderReceived) {
                Location l = getAvailableLocation();
                saveMyCarLocation(l != null ? l : location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Each start intent sets car mode from its extra, so a start without the extra switches car
     * mode off; a null intent leaves the mode as it was.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.DEBUG) {
            Logger.i(TAG, "onStartCommand flags= " + flags + " startId= " + startId + " intent= " + (null == intent ? "intent is null" : intent.toString()));
        }

        if (null != intent) {
            mIsSaveLocationForMyCar = intent.getBooleanExtra(REMEMBER_CAR_POSITION, false);
            if (mIsSaveLocationForMyCar) {
                mCurrentSessionPoints = 0;
                startForegroundAndNotification(getString(R.string.request_my_car_location_notification_text));

                requestMyCarLocation();
            }

            boolean isLocationForWeather = intent.getBooleanExtra(LOCATION_FOR_WEATHER, false);
            if (isLocationForWeather) {
                startForegroundAndNotification(getString(R.string.weather_location_notification_text));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The service stops itself once the last observer leaves, unless a car-mode save is still
     * pending.
     */
    public void removeLocationObserver(LocationObserver observer) {
        if (null == observer) {
            return;
        }

        mLocationObservers.remove(observer);

        if (mLocationObservers.size() == 0 && !mIsSaveLocationForMyCar) {
            stopSelf();
        }
    }

    /**
     * Location counts as enabled when airplane mode is off and GPS or network is enabled; a
     * missing manager means disabled.
     */
    private static boolean isLocationServicesEnabled(Context context, LocationManager locationManager) {
        if (locationManager == null) {
            return false;
        }

        return !isAirplaneModeOn(context)
                && (
                isGPSProviderEnabled(locationManager)
                        || isNetworkProviderEnabled(locationManager)
        );
    }

    /**
     * Static form for callers without a bound service; null when no location manager is available.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }

        return getLastKnownLocation(context, lm);
    }

    public static boolean isLocationServicesEnabled(Context context) {
        return isLocationServicesEnabled(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Takes the cached fixes of the enabled GPS and network providers and returns the newer one by
     * fix time, with network winning a tie; null when neither has one. Without fine-location
     * permission it returns a new GPS-provider Location carrying no fix, instead of null.
     */
    private static Location getLastKnownLocation(Context context, LocationManager locationManager) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new Location(LocationManager.GPS_PROVIDER);
        }

        Location gpsLastLocation = isGPSProviderEnabled(locationManager)
                ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                : null;

        Location networkLastLocation = isNetworkProviderEnabled(locationManager)
                ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                : null;

        if (gpsLastLocation != null && networkLastLocation != null) {
            long gpsTime = gpsLastLocation.getTime();
            long networkTime = networkLastLocation.getTime();

            return gpsTime > networkTime ? gpsLastLocation : networkLastLocation;
        }

        if (gpsLastLocation != null) {
            return gpsLastLocation;
        }

        if (networkLastLocation != null) {
            return networkLastLocation;
        }

        return null;
    }

    /**
     * Handed out by onBind; getService returns the running instance so clients can add and remove
     * observers directly.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Callback for forwarded fixes. onLocationChanged calls it for settled fixes, and
     * addLocationObserver calls it once with the cached location.
     */
    public interface LocationObserver {
        void onLocationUpdated(Location location);
    }
}
