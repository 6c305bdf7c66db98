/*
 * Loads a user's accident reports from the SQLite table on a background thread and hands them to a
 * callback. onPreExecute calls start, and doInBackground queries the table and turns each row into
 * an AccidentReport. onPostExecute then reports success with the list, or failure when nothing
 * usable was found, and calls complete in either case. Rows are read back in the forms the write
 * task stores: coordinates as Location.convert strings and image paths joined with '|'.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccidentReportFetchTask extends AsyncTask<Void,Void,ArrayList<AccidentReport>> {
    public static final String TAG = AccidentReportFetchTask.class.getName();

    Context context;
    String userId;
    /**
     * When true, rows saved under a fixed guest user id are returned along with the given user's
     * rows.
     */
    boolean includeGuest;
    PelvizoAsyncCallback<ArrayList<AccidentReport>,Exception> callback;

    public AccidentReportFetchTask(Context context, String userId, boolean includeGuest, PelvizoAsyncCallback<ArrayList<AccidentReport>,Exception> callback) {
        super();

        this.context = context;
        this.userId = userId;
        this.includeGuest = includeGuest;
        this.callback = callback;
    }

    /**
     * Runs on the main thread before doInBackground, so callback.start happens before any database
     * work.
     */
    @Override
    protected void onPreExecute() {
        if(callback != null) {
            callback.start();
        }
    }

    @Override
    protected ArrayList<AccidentReport> doInBackground(Void... voids) {
        // Stays null when the query matches no rows, which onPostExecute treats as failure.
        ArrayList<AccidentReport> result = null;

        PelvizoDatabaseManager manager = PelvizoDatabaseManager.getInstance(context);
        // The database is opened here and closed through the manager after the cursor is closed.
        SQLiteDatabase database = manager.openDatabase();

        String[] whereArgs;
        String whereClause;

        if(includeGuest) {
            whereArgs = new String[]{userId, "moparguestuser"};
            whereClause = AccidentReport.COL_USER_ID + "=? OR " + AccidentReport.COL_USER_ID + "=?";
        } else {
            whereArgs = new String[]{userId};
            whereClause = AccidentReport.COL_USER_ID + "=?";
        }

        // Rows come back sorted by the date column's text in descending order; passing null as the
        // column list selects every column.
        Cursor cursor = database.query(AccidentReport.TABLE_NAME, null, whereClause, whereArgs, null, null, AccidentReport.COL_DATE + " DESC");

        // moveToFirst returns false for an empty result, which leaves result null.
        if(cursor.moveToFirst()) {
            result = new ArrayList<>();

            SimpleDateFormat dateFormat = Util.getPelvizoDateFormat();

            // A row is converted only if its date text parses. Rows with a null or unparseable
            // date are logged and skipped, so the list can end up empty even though rows matched.
            do {
                Date date = null;
                if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_DATE))) {
                    try {
                        date = dateFormat.parse(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_DATE)));
                    } catch(ParseException e) {
                        if(PelvizoApp.getInstance() != null) {
                            PelvizoApp.getInstance().stacktrace(TAG, "Unable to parse Accident Report: " + e.getMessage(), e);
                        }

                        date = null;
                    }
                } else {
                    if(PelvizoApp.getInstance() != null) {
                        PelvizoApp.getInstance().log(TAG, "Unable to parse Accident Report: date column is null");
                    }

                    date = null;
                }

                if(date != null) {
                    AccidentReport report = new AccidentReport();
                    report.setDate(date);
                    report.setUserId(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_USER_ID)));

                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_LATITUDE)) && !cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_LONGITUDE))) {
                        // Location.convert parses the strings the write task produced. If either
                        // coordinate fails to parse, or both equal 0, neither is set.
                        double latitude = 0;
                        double longitude = 0;

                        try {
                            latitude = Location.convert(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_LATITUDE)));
                            longitude = Location.convert(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_LONGITUDE)));
                        } catch(Exception e) {
                            if(PelvizoApp.getInstance() != null) {
                                PelvizoApp.getInstance().stacktrace(TAG, "Unable to parse Accident Report coordinates", e);
                            }

                            latitude = 0;
                            longitude = 0;
                        }

                        // A pair is kept when at least one value is nonzero, so a latitude of 0
                        // with a longitude of 12.5 still sets both. Only 0,0, which the write task
                        // stores as no location, stays unset.
                        if(latitude != 0 || longitude != 0) {
                            report.setLatitude(latitude);
                            report.setLongitude(longitude);
                        }
                    }

                    // Nullable text columns are copied only when present, so absent values stay
                    // null on the report.
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_ADDRESS))) {
                        report.setAddress(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_ADDRESS)));
                    }
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_LOCATION_TEXT))) {
                        report.setLocationInfo(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_LOCATION_TEXT)));
                    }
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_DRIVER_TEXT))) {
                        report.setDriverInfo(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_DRIVER_TEXT)));
                    }
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_DRIVER_IMAGE_FILES))) {
                        report.setDriverImages(parseImages(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_DRIVER_IMAGE_FILES))));
                    }
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_DAMAGE_TEXT))) {
                        report.setDamageInfo(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_DAMAGE_TEXT)));
                    }
                    if(!cursor.isNull(cursor.getColumnIndex(AccidentReport.COL_DAMAGE_IMAGE_FILES))) {
                        report.setDamageImages(parseImages(cursor.getString(cursor.getColumnIndex(AccidentReport.COL_DAMAGE_IMAGE_FILES))));
                    }

                    result.add(report);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();
        manager.closeDatabase();

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<AccidentReport> reports) {
        if(callback != null) {
            // An empty list, possible when every row lacked a usable date, is reported as a
            // failure just like null.
            if(reports != null && reports.size() > 0) {
                callback.success(reports);
            } else {
                callback.failure(new Exception("Failed to fetch Accident Reports"));
            }
            // complete runs after either success or failure.
            callback.complete();
        }
    }

    /**
     * Splits the stored string on '|', escaped because split takes a regex, and drops empty
     * pieces, so "a.jpg||b.jpg|" gives [a.jpg, b.jpg]. Returns null instead of an empty list when
     * no path remains, matching the write task, which treats null and empty lists alike.
     */
    private ArrayList<String> parseImages(String text) {
        ArrayList<String> result = new ArrayList<>();

        String[] parts = text.split("\\|");
        for(String part : parts) {
            if(!TextUtils.isEmpty(part)) {
                result.add(part);
            }
        }

        if(result.size() > 0) {
            return result;
        } else {
            if(PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Unable to parse Accident Report images");
            }

            return null;
        }
    }
}
