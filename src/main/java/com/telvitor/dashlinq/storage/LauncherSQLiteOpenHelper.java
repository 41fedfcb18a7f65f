/*
 * Owns the SQLite database behind the launcher's stored apps and weather, and sets up the Cupboard
 * object mapper that the rest of the storage code uses. The static block installs a Cupboard with
 * JSON field converters and registers the three entity classes before any instance exists.
 * onCreate builds tables from those registrations. onUpgrade first lets Cupboard add missing
 * tables and columns, then runs row migrations chosen by the stored version, so older AppDetail
 * rows are rewritten into the current shape.
 */
package com.telvitor.dashlinq.storage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.entity.WeatherHourlyForecast;
import com.telvitor.dashlinq.storage.convert.GenericFieldConverterFactory;
import com.telvitor.dashlinq.storage.convert.JsonConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

class LauncherSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes Android call onUpgrade with the stored number as old; each migration
     * below is keyed to the version that introduced it.
     */
    private static final int DB_VERSION = 11;

    private static final String DB_NAME = "dashlinq.db";

    private static final String GOOGLE_NAVIGATION_OLD_PARAMETERS = "/?free=1&";
    private static final Pattern REMOVE_OLD_PARAMETERS_PATTERN;

    static {
        CupboardBuilder builder = new CupboardBuilder();
        builder.registerFieldConverter(Weather.class, new JsonConverter<>(Weather.class));
        builder.registerFieldConverterFactory(new GenericFieldConverterFactory());
        // The custom Cupboard must be installed before the registrations below, because register()
        // acts on whatever instance cupboard() returns at that moment.
        nl.qbusict.cupboard.CupboardFactory.setCupboard(builder.build());

        nl.qbusict.cupboard.CupboardFactory.cupboard().register(AppDetail.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Weather.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(WeatherHourlyForecast.class);

        // LITERAL keeps the '?' in the string from acting as a regex quantifier, so the text is
        // matched exactly as written.
        REMOVE_OLD_PARAMETERS_PATTERN = Pattern.compile(GOOGLE_NAVIGATION_OLD_PARAMETERS, Pattern.LITERAL);
    }

    LauncherSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Deletes every AppDetail row; the table name is the entity's simple class name, which is how
     * Cupboard names its tables.
     */
    private static void clearAllAppDetailData(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DELETE FROM " + AppDetail.class.getSimpleName());
    }

    /**
     * Blanks the stored icon of every plugin row and writes it back; put() updates the existing
     * row because each entity keeps its _id from the cursor.
     */
    private static void update10(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(AppDetail.class).getCursor();

        try {
            for (AppDetail appDetail : CupboardFactory.cupboard().withCursor(cursor).iterate(AppDetail.class)) {

                if (appDetail.getType() == TYPE.TYPE_PLUGIN) {
                    appDetail.setIcon((Bitmap) null);
                    CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(appDetail);
                }
            }
        } finally {
            // Closed in finally so an exception during iteration still releases the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every literal occurrence of the old navigation parameter string from shortcut
     * intents; rows that do not contain it are not rewritten.
     */
    private static void update11FixedOpenGoogleMaps(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(AppDetail.class).getCursor();

        try {
            for (AppDetail appDetail : CupboardFactory.cupboard().withCursor(cursor).iterate(AppDetail.class)) {

                if (appDetail.getType() == TYPE.TYPE_SHORTCUT) {
                    String intentString = appDetail.getIntent();
                    if (intentString.contains(GOOGLE_NAVIGATION_OLD_PARAMETERS)) {
                        intentString = REMOVE_OLD_PARAMETERS_PATTERN.matcher(intentString)
                                .replaceAll(Matcher.quoteReplacement(""));

                        appDetail.setIntent(intentString);
                        CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(appDetail);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Migrates rows to the typed layout: a row with no icon, package or intent holds nothing
     * usable and is deleted, and every other row gets a type from update7changeAppDetail and is
     * saved back.
     */
    private static void update7(SQLiteDatabase sqLiteDatabase) {

        Cursor cursor = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(AppDetail.class).getCursor();

        try {
            for (AppDetail appDetail : CupboardFactory.cupboard().withCursor(cursor).iterate(AppDetail.class)) {
                if (appDetail.getIcon() == null &&
                        TextUtils.isEmpty(appDetail.getPkg()) &&
                        TextUtils.isEmpty(appDetail.getIntent())) {
                    CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(appDetail);
                } else {
                    appDetail = update7changeAppDetail(appDetail);
                    CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(appDetail);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Derives the type from which of package and intent are set: package only gives APP, package
     * plus intent gives SHORTCUT, intent only gives PLUGIN, and neither stays EMPTY. For a plugin,
     * the name is replaced by the EXTRA_PLUGIN_PACKAGE extra of the parsed intent; if parsing
     * throws, the old name is kept but the type is still PLUGIN.
     */
    private static AppDetail update7changeAppDetail(AppDetail appDetail) {
        TYPE type = TYPE.TYPE_EMPTY;
        if (!TextUtils.isEmpty(appDetail.getPkg())) {
            if (TextUtils.isEmpty(appDetail.getIntent())) {
                type = TYPE.TYPE_APP;
            } else {
                type = TYPE.TYPE_SHORTCUT;
            }
        } else if (!TextUtils.isEmpty(appDetail.getIntent())) {
            type = TYPE.TYPE_PLUGIN;
            try {
                Intent intent = Intent.parseUri(appDetail.getIntent(), 0);
                String plugin = intent.getStringExtra("EXTRA_PLUGIN_PACKAGE");
                appDetail.setName(plugin);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        appDetail.setType(type);

        return appDetail;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creates a table for each entity registered in the static block.
        CupboardFactory.cupboard().withDatabase(sqLiteDatabase).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old, int current) {
        // Runs first so that every column the current entities declare exists before the
        // migrations below read or write rows.
        CupboardFactory.cupboard().withDatabase(sqLiteDatabase).upgradeTables();

        // Rows from before version 6 are cleared; newer rows take every step after their version.
        if (old < 6) { // Old table
            clearAllAppDetailData(sqLiteDatabase);
        } else {
            // Example: old = 6 runs update7 and then update10, old = 8 runs only update10, and old
            // = 3 only clears the table.
            if (old < 7) {
                update7(sqLiteDatabase);
            }
            if (old < 10) {
                update10(sqLiteDatabase);
            }
        }

        // Depends only on the target version, so any upgrade ending at 11 runs it, including one
        // from 10 or one where the table was just cleared.
        if (current == 11) {
            update11FixedOpenGoogleMaps(sqLiteDatabase);
        }
    }
}
