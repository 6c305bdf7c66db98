/*
 * Keeps one maintenance chart title per user id and VIN in a SQLite table, and reads and writes it
 * through background tasks. Fetch queries the row matching the user and vehicle and hands its
 * chart title to the callback on the main thread. Write deletes, updates or inserts the row,
 * depending on its delete flag and on whether a matching row already exists. Both tasks borrow the
 * shared connection from PelvizoDatabaseManager and give it back on every path out of
 * doInBackground. Callbacks get success or failure, then complete.
 */
package com.pelvizo.companion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

public class MaintenanceChartSelection {
    public static final String TABLE_NAME = "maintenance_chart_selection_table";

    public static final String COL_USER_ID = "userid";
    public static final String COL_VIN = "vin";
    public static final String COL_CHART = "chart";

    /**
     * The database helper's onCreate runs this schema; with no key or unique constraint, several
     * rows can share the same user id and VIN.
     */
    public static final String CREATE_MAINTENANCE_CHART_SELECTION_TABLE = "create table " +
            TABLE_NAME + " (" +
            COL_USER_ID + " text, " +
            COL_VIN + " text, " +
            COL_CHART + " text)";

    public static class Fetch extends AsyncTask<Void, Void, String> {
        Context context;
        String userId;
        String VIN;
        PelvizoAsyncCallback<String, Exception> callback;

        public Fetch(Context context, String userId, String VIN,
                     PelvizoAsyncCallback<String, Exception> callback) {
            this.context = context;
            this.userId = userId;
            this.VIN = VIN;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            PelvizoDatabaseManager db = PelvizoDatabaseManager.getInstance(context);

            SQLiteDatabase database = db.openDatabase();
            // A null column list selects every column, and userId and VIN fill the two
            // placeholders in that order.
            Cursor c = database.query(TABLE_NAME, null, COL_USER_ID + "=? AND " + COL_VIN + "=?",
                    new String[]{userId, VIN}, null, null, null);
            String chartTitle = null;
            // Only the first matching row is read; with no match, chartTitle stays null.
            if (c.moveToFirst()) {
                chartTitle = c.getString(c.getColumnIndex(COL_CHART));
            }
            c.close();
            // This releases only this task's share of the connection; it stays open while another
            // task still holds it.
            db.closeDatabase();

            return chartTitle;
        }

        @Override
        protected void onPostExecute(String chartTitle) {
            if (callback != null) {
                // A null title and an empty title are both reported as failure, so a missing row
                // reaches the callback as an exception rather than as success.
                if (!TextUtils.isEmpty(chartTitle)) {
                    callback.success(chartTitle);
                } else {
                    callback.failure(new Exception("Failed to find selected maintenance for user " +
                            userId + " and vehicle " + VIN));
                }

                // complete follows either outcome, but only when a callback was supplied.
                callback.complete();
            }
        }
    }

    public static class Write extends AsyncTask<Void, Void, Boolean> {
        /**
         * The tag is the outer class's full name, a dollar sign, then "Write", e.g.
         * "com.pelvizo.companion.data.MaintenanceChartSelection$Write".
         */
        public final static String TAG = MaintenanceChartSelection.class.getName() + "$" +
                Write.class.getSimpleName();

        Context context;
        boolean delete;
        String userId;
        String VIN;
        String selectedChartTitle;
        PelvizoAsyncCallback<Boolean, Exception> callback;

        public Write(Context context, boolean delete, String userId, String VIN,
                     String selectedChartTitle, PelvizoAsyncCallback<Boolean, Exception> callback) {
            this.context = context;
            this.delete = delete;
            this.userId = userId;
            this.VIN = VIN;
            this.selectedChartTitle = selectedChartTitle;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the main thread before doInBackground, so start comes before success or
            // failure and complete.
            if (callback != null) {
                callback.start();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            PelvizoDatabaseManager db = PelvizoDatabaseManager.getInstance(context);
            SQLiteDatabase database = db.openDatabase();
            Cursor c = database.query(TABLE_NAME, null, COL_USER_ID + "=? AND " + COL_VIN + "=?",
                    new String[]{userId, VIN}, null, null, null);

            // This existence check picks the branch below: delete, update or insert.
            boolean dataExists = c.getCount() > 0;

            c.close();

            // Delete mode ignores selectedChartTitle. It succeeds only when exactly one row goes;
            // if two duplicate rows matched, numRowsDeleted is 2 and the result is false even
            // though both rows were removed.
            if (dataExists && delete) {
                int numRowsDeleted = database.delete(TABLE_NAME, COL_USER_ID + "=? AND " +
                        COL_VIN + "=?", new String[]{userId, VIN});
                db.closeDatabase();
                if (numRowsDeleted == 1) {
                    return true;
                }
                return false;
            } else if (!dataExists && delete) {
                // Shouldn't delete something from the table that doesn't exist
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Cannot delete maintenance chart selection that does not exist in table");
                }
                db.closeDatabase();
                return false;
            }

            // The title is checked only after the delete branches have returned, because deleting
            // needs no title.
            if (TextUtils.isEmpty(selectedChartTitle)) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Cannot update maintenance chart selection with empty chart title");
                }
                db.closeDatabase();
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COL_VIN, VIN);
            values.put(COL_USER_ID, userId);
            values.put(COL_CHART, selectedChartTitle);

            if (dataExists) {
                int numRowsUpdated = database.update(TABLE_NAME, values, COL_USER_ID + "=? AND " +
                        COL_VIN + "=?", new String[]{userId, VIN});
                db.closeDatabase();
                // As with delete, success needs exactly one changed row, so zero or several
                // matches fall through to false.
                if (numRowsUpdated == 1) {
                    return true;
                }
            } else {
                long newInsertId = database.insert(TABLE_NAME, null, values);
                db.closeDatabase();
                // insert returns -1 on error and the new row id otherwise.
                if (newInsertId != -1) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (callback != null) {
                // doInBackground returns true or false on every path, so unboxing isSuccess here
                // does not meet a null.
                if (isSuccess) {
                    callback.success(isSuccess);
                } else {
                    callback.failure(new Exception("Failed to save selected maintenance chart"));
                }

                callback.complete();
            }
        }
    }
}
