/*
 * Single process-wide access point to the launcher database, wrapping one writable connection in a
 * Cupboard DatabaseCompartment for app entries and weather. get() creates the instance lazily with
 * double-checked locking. Building the helper first also runs its static Cupboard setup before
 * cupboard() is called here.
 */
package com.telvitor.dashlinq.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.utils.Logger;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public final class Storage {

    private final DatabaseCompartment mDatabaseCompartment;

    /**
     * volatile so that a thread seeing a non-null value also sees the fully built instance.
     */
    private static volatile Storage sInstance;

    private Storage(Context context) {
        SQLiteOpenHelper helper = new LauncherSQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        mDatabaseCompartment = CupboardFactory.cupboard().withDatabase(db);
    }

    public static Storage get(Context context) {
        Storage localInstance = sInstance;
        if (localInstance == null) {
            synchronized (Storage.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    if (Logger.DEBUG) {
                        Logger.d("Storage: ", "create instance");
                    }
                    // The application context is kept, so an Activity passed in is not held by the
                    // singleton.
                    sInstance = localInstance = new Storage(context.getApplicationContext());
                }
            }
        }

        return localInstance;
    }

    public static synchronized void release() {

        if (sInstance != null) {
            // The next get() builds a new instance with a new helper.
            sInstance = null;
        }
    }

    public boolean deleteApp(AppDetail app) {
        return mDatabaseCompartment.delete(app);
    }

    public List<AppDetail> getApps() {
        DatabaseCompartment.QueryBuilder<AppDetail> builder = mDatabaseCompartment.query(AppDetail.class);
        // Apps are returned sorted by their position column.
        builder.orderBy("position");

        return builder.list();
    }

    public Weather getWeather() {
        // Returns the first weather row, or null when none is stored.
        return mDatabaseCompartment.query(Weather.class).get();
    }

    public long putApp(AppDetail app) {
        return mDatabaseCompartment.put(app);
    }

    public Long saveWeather(Weather weather) {
        // All weather rows are deleted before the insert, so only the newest one is kept for
        // getWeather.
        mDatabaseCompartment.delete(Weather.class, null, new String[0]);
        return mDatabaseCompartment.put(weather);
    }
}
