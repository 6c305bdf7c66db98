/*
 * Shares one SQLite connection across the app through a lazily created singleton that counts opens
 * against closes. Each openDatabase must be paired with one closeDatabase. The first open gets a
 * writable database from the helper, and the close that brings the count back to zero closes it.
 * The nested helper creates three tables when the database file is first made.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PelvizoDatabaseManager {
    private static PelvizoDatabaseHelper databaseHelper;
    private static PelvizoDatabaseManager instance;

    private SQLiteDatabase database;
    private int openCounter;

    /**
     * Being synchronized, concurrent first calls still build a single instance; on later calls the
     * context argument is ignored.
     */
    public static synchronized PelvizoDatabaseManager getInstance(Context context){
        if (instance == null) {
            instance = new PelvizoDatabaseManager();
            // The helper keeps the application context, not the caller's context.
            databaseHelper = new PelvizoDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        // Example: task A opens (count 1, connection opened), task B opens (count 2, same
        // connection), A closes (count 1, still open), B closes (count 0, closed).
        if (openCounter == 1) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter == 0) {
            database.close();
        }
    }

    private static class PelvizoDatabaseHelper extends SQLiteOpenHelper {
        static final String DATABASE_NAME = "mopardatabase.db";
        static final int DATABASE_VERSION = 1;

        PelvizoDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file does not yet exist.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table accident_report_table (userid text, date text, address text, latitude text, longitude text, locationtext text, drivertext text, driverimages text, damagetext text, damageimages text)");
            database.execSQL("create table selected_vehicle_table (userid text,vin text)");
            database.execSQL(MaintenanceChartSelection.CREATE_MAINTENANCE_CHART_SELECTION_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }
}
