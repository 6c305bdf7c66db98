package com.pelvizo.companion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

/**
 * Contains static async classes that query/insert/update the selected vehicle table with VIN
 * numbers for each user.
 */
public class SelectedVehicleDataTasks
{
	/**
	 * Fetches the selected vehicle for a user
	 */
	public static class Fetch extends AsyncTask<Void, Void, String>
	{
		// Parameters
		Context context; // App context
		String userId; // User ID
		PelvizoAsyncCallback<String, Exception> callback; // Callback

		/**
		 * Runs on an AsyncTask: the query happens off the main thread, and the callback methods
		 * run on the main thread.
		 */
		public Fetch(@NonNull final Context context, @NonNull final String userId, @Nullable final PelvizoAsyncCallback<String, Exception> callback)
		{
			this.context = context;
			this.userId = userId;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			if(callback != null) { callback.start(); }
		}

		@Override
		protected String doInBackground(final Void... voids)
		{
			// Make database query
			String vin = null;
			final PelvizoDatabaseManager manager = PelvizoDatabaseManager.getInstance(context);
			final SQLiteDatabase db = manager.openDatabase();
			// A null column list selects every column. The user ID is bound through "?" rather
			// than joined into the SQL.
			final Cursor c = db.query("selected_vehicle_table", null, "userid=?", new String[] { userId }, null, null, null);

			// Parse response
			if(c.moveToFirst())
			{
				// Only the first matching row is read, so if a user had several rows the extra
				// ones would be ignored.
				vin = c.getString(c.getColumnIndex("vin"));
			}

			// Close resources
			c.close();
			// The database is closed through the manager, not on db directly, because the manager
			// handed it out.
			manager.closeDatabase();

			return vin;
		}

		@Override
		protected void onPostExecute(final String vin)
		{
			// Success or failure depending on the VIN
			if(callback!= null)
			{
				// A null or empty VIN is reported as a failure, so success() always gets a
				// non-empty VIN.
				if(!TextUtils.isEmpty(vin)) { callback.success(vin); }
				else { callback.failure(new Exception("Failed to find selected vehicle for user " + userId)); }
				// complete() runs after either success or failure.
				callback.complete();
			}
		}
	}

	/**
	 * Inserts/updates the VIN stored in the database to represent the users currently selected
	 * vehicle.
	 */
	public static class Write extends AsyncTask<Void, Void, Boolean>
	{
		// Debugging
		public static final String TAG = Write.class.getName();

		// Parameters
		Context context; // App context
		String userId; // User ID
		String vin; // VIN number
		boolean delete; // If true, the VIN is to be removed from the database
		PelvizoAsyncCallback<Boolean, Exception> callback; // Callback

		/**
		 * When delete is true, vin is not used on the delete path.
		 */
		public Write(@NonNull final Context context, @NonNull final String userId, @NonNull final String vin, final boolean delete, @Nullable final PelvizoAsyncCallback<Boolean, Exception> callback)
		{
			this.context = context;
			this.userId = userId;
			this.vin = vin;
			this.delete = delete;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			if(callback != null) { callback.start(); }
		}

		@Override
		protected Boolean doInBackground(final Void... voids)
		{
			// Databases
			final PelvizoDatabaseManager manager = PelvizoDatabaseManager.getInstance(context);
			SQLiteDatabase db = manager.openDatabase();

			// Determine whether the user already has a row
			boolean update = false;
			final String[] args = new String[] { userId };
			// The table is expected to hold at most one row per user. This count decides between
			// update and insert, and whether a delete has anything to remove.
			Cursor cursor = db.query("selected_vehicle_table", null, "userid=?", args, null, null, null);
			if(cursor.getCount() > 0) { update = true; }
			cursor.close();
			int count;
			long rowId;

			// If there is already a VIN and delete is true
			if(update && delete)
			{
				// This removes every row for the user, but it counts as success only when exactly
				// one row was removed.
				count = db.delete("selected_vehicle_table", "userid=?", args);
				manager.closeDatabase();

				// If only 1 row was deleted then success. There should never be more than 1 VIN
				// per user.
				if(count == 1) { return true; }
				return false;
			}
			// If there isn't an entry and delete is true
			else if(!update && delete)
			{
				// Delete row not in table
				if(PelvizoApp.getInstance() != null) { PelvizoApp.getInstance().log(TAG, "Cannot delete selected vehicle VIN that does not exist in table"); }
				// Deleting a selection that does not exist is treated as a failure, not as a
				// no-op.
				manager.closeDatabase();
				return false;
			}

			// Setup database entry
			ContentValues values = new ContentValues();
			// The same values serve both insert and update, so the row is keyed by userid in
			// either case.
			values.put("vin", vin);
			values.put("userid", userId);

			// Update entry if there exists one
			if(update)
			{
				// Update entry
				count = db.update("selected_vehicle_table", values, "userid=?", args);
				manager.closeDatabase();

				// If only 1 row was updated then success. There should never be more than 1 VIN
				// per user.
				if(count == 1) { return true; }
			}
			else
			{
				// Insert new entry
				rowId = db.insert("selected_vehicle_table", null, values);
				// insert() returns -1 when the row could not be written.
				manager.closeDatabase();

				// If the row was inserted then success
				if(rowId != -1L) { return true; }
			}

			// Reaching here means the expected single-row change did not happen.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Success or failure depending on whether a new VIN was inserted or updated
			if(callback != null)
			{
				// doInBackground always returns a non-null Boolean, so unboxing here cannot hit
				// null.
				if(success) { callback.success(success); }
				else { callback.failure(new Exception("Failed to save selected vehicle update")); }
				callback.complete();
			}
		}
	}
}
