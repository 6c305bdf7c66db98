/*
 * Inserts, updates or deletes one accident report row on a background thread and reports the
 * outcome to a callback. The row is found by the report's user id plus its date formatted with the
 * shared date format. An existing row is updated and a missing one is inserted; with the delete
 * flag, the row and its photo files are removed instead. Values are stored in the forms the fetch
 * task parses back: empty text as NULL, coordinates as Location.convert strings and image paths
 * joined with '|'.
 */
package com.pelvizo.companion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AccidentReportWriteTask extends AsyncTask<Void,Void,Boolean> {
    public static final String TAG = AccidentReportWriteTask.class.getName();

    Context context;
    AccidentReport report;
    /**
     * When true, the task deletes the matching row instead of writing it, and fails if no such row
     * exists.
     */
    boolean delete;
    PelvizoAsyncCallback<Boolean,Exception> callback;

    public AccidentReportWriteTask(Context context, AccidentReport report, boolean delete, PelvizoAsyncCallback<Boolean,Exception> callback) {
        super();

        this.context = context;
        this.report = report;
        this.delete = delete;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if(callback != null) {
            callback.start();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = false;

        // A report without a date or user id cannot be located in the table, so the task logs and
        // returns false without opening the database.
        if(report.getDate() != null && !TextUtils.isEmpty(report.getUserId())) {
            PelvizoDatabaseManager manager = PelvizoDatabaseManager.getInstance(context);
            SQLiteDatabase database = manager.openDatabase();

            String date = Util.getPelvizoDateFormat().format(report.getDate());

            if(!TextUtils.isEmpty(date)) {
                // The user id and formatted date are the only key, so two reports for one user
                // whose dates format to the same text share one row.
                String[] whereArgs = {report.getUserId(), date};

                Cursor cursor = database.query(AccidentReport.TABLE_NAME, null, AccidentReport.COL_USER_ID + "=? AND " + AccidentReport.COL_DATE + "=?", whereArgs, null, null, null);
                // Any number of matching rows above zero switches to update mode.
                boolean update = cursor.getCount() > 0;
                cursor.close();

                // Photo files are deleted before the row, so they are gone even if the delete then
                // removes zero or several rows. Success requires exactly one deleted row.
                if(update && delete) {
                    deleteInternalPhotos();
                    int deleted = database.delete(AccidentReport.TABLE_NAME, AccidentReport.COL_USER_ID + "=? AND " + AccidentReport.COL_DATE + "=?", whereArgs);
                    manager.closeDatabase();
                    if(deleted == 1) {
                        return true;
                    }
                    return false;
                } else if(!update && delete) {
                    if(PelvizoApp.getInstance() != null) {
                        PelvizoApp.getInstance().log(TAG, "Cannot delete Accident Report that does not exist in table");
                    }
                    manager.closeDatabase();
                    return false;
                }

                // Reached only when delete is false; from here the same values serve both insert
                // and update.
                ContentValues values = new ContentValues();
                values.put(AccidentReport.COL_USER_ID, report.getUserId());
                values.put(AccidentReport.COL_DATE, date);

                if(TextUtils.isEmpty(report.getAddress())) {
                    values.putNull(AccidentReport.COL_ADDRESS);
                } else {
                    values.put(AccidentReport.COL_ADDRESS, report.getAddress());
                }

                // Exactly 0,0 counts as no location and is stored as NULL in both columns. Any
                // other pair, even a latitude of 0 with a nonzero longitude, is written in
                // degrees:minutes:seconds form, which Location.convert(String) in the fetch task
                // parses back.
                if(report.getLatitude() == 0 && report.getLongitude() == 0) {
                    values.putNull(AccidentReport.COL_LATITUDE);
                    values.putNull(AccidentReport.COL_LONGITUDE);
                } else {
                    String latitude = Location.convert(report.getLatitude(), Location.FORMAT_SECONDS);
                    String longitude = Location.convert(report.getLongitude(), Location.FORMAT_SECONDS);

                    values.put(AccidentReport.COL_LATITUDE, latitude);
                    values.put(AccidentReport.COL_LONGITUDE, longitude);
                }

                if(TextUtils.isEmpty(report.getLocationInfo())) {
                    values.putNull(AccidentReport.COL_LOCATION_TEXT);
                } else {
                    values.put(AccidentReport.COL_LOCATION_TEXT, report.getLocationInfo());
                }

                if(TextUtils.isEmpty(report.getDriverInfo())) {
                    values.putNull(AccidentReport.COL_DRIVER_TEXT);
                } else {
                    values.put(AccidentReport.COL_DRIVER_TEXT, report.getDriverInfo());
                }

                // Null and empty lists are both stored as NULL, and createFilesString can still
                // return null when every path is empty.
                if(report.getDriverImages() == null || report.getDriverImages().size() == 0) {
                    values.putNull(AccidentReport.COL_DRIVER_IMAGE_FILES);
                } else {
                    values.put(AccidentReport.COL_DRIVER_IMAGE_FILES, createFilesString(report.getDriverImages()));
                }

                if(TextUtils.isEmpty(report.getDamageInfo())) {
                    values.putNull(AccidentReport.COL_DAMAGE_TEXT);
                } else {
                    values.put(AccidentReport.COL_DAMAGE_TEXT, report.getDamageInfo());
                }

                if(report.getDamageImages() == null || report.getDamageImages().size() == 0) {
                    values.putNull(AccidentReport.COL_DAMAGE_IMAGE_FILES);
                } else {
                    values.put(AccidentReport.COL_DAMAGE_IMAGE_FILES, createFilesString(report.getDamageImages()));
                }

                // An update succeeds only when exactly one row changed. An insert succeeds unless
                // it returns -1, the error value of SQLiteDatabase.insert.
                if(update) {
                    String[] args = { report.getUserId(), date };
                    int updated = database.update(AccidentReport.TABLE_NAME, values, AccidentReport.COL_USER_ID + "=? AND " + AccidentReport.COL_DATE + "=?", args);
                    manager.closeDatabase();
                    if(updated == 1) {
                        result = true;
                    }
                } else {
                    long id = database.insert(AccidentReport.TABLE_NAME, null, values);
                    manager.closeDatabase();
                    if(id != -1) {
                        result = true;
                    }
                }

            } else {
                if(PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Unable to write Accident Report, unable to parse Date");
                }
                manager.closeDatabase();
            }
        } else {
            if(PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Unable to write Accident Report, object missing data");
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(callback != null) {
            // doInBackground always returns a non-null Boolean, so unboxing here does not throw.
            if(result) {
                callback.success(result);
            } else {
                callback.failure(new Exception("Failed to write Accident Report"));
            }
            callback.complete();
        }
    }

    /**
     * Appends each non-empty path followed by '|', so [a.jpg, "", b.jpg] becomes "a.jpg|b.jpg|";
     * the fetch task's split drops the trailing separator again. Returns null when no path is
     * non-empty.
     */
    private String createFilesString(ArrayList<String> filePaths) {
        StringBuilder builder = new StringBuilder();

        Iterator<String> itr = filePaths.iterator();

        while(itr.hasNext()) {
            String text = itr.next();
            if(!TextUtils.isEmpty(text)) {
                builder.append(text);
                builder.append('|');
            }
        }

        if(builder.length() > 0) {
            return builder.toString();
        } else {
            if(PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Unable to write Accident Report images");
            }

            return null;
        }
    }

    /**
     * Paths come from the report passed in, not from the stored row. Each missing or undeletable
     * file is logged and skipped, and such failures do not stop the row delete.
     */
    private void deleteInternalPhotos() {
        ArrayList<String> paths = new ArrayList<>();
        if(report.getDriverImages() != null && report.getDriverImages().size() > 0) {
            paths.addAll(report.getDriverImages());
        }
        if(report.getDamageImages() != null && report.getDamageImages().size() > 0) {
            paths.addAll(report.getDamageImages());
        }

        for(String path : paths) {
            File file = new File(path);
            if(!file.exists() || !file.delete()) {
                if(PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Unable top delete file " + path);
                }
            }
        }
    }
}
