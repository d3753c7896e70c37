/*
 * Stores alert records in one SQLite table and converts between its rows and DataAlert objects.
 * onCreate builds the table on first open. Each read or write method then opens its own database
 * handle, does one query or change, and closes the handle before returning, so callers never hold
 * a connection. Rows are keyed by the autoincrement idpk, which getAlert, updateAlertRecord and
 * deleteAlert use to find a row. Dates are written as local-time text from one shared formatter,
 * and numeric fields come back by parsing the column text.
 */
package info.selmevia.autotask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelperAlert extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the next open.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "alert";
	public static final String TABLE_ALERT = "alert";
	/**
	 * Log tag taken from the runtime class name.
	 */
	private String logTag = this.getClass().getName();
	public static final String TABLE_ALERT_IDPK = "idpk";
	public static final String TABLE_ALERT_NAME = "name";
	public static final String TABLE_ALERT_CONTENT = "content";
	public static final String TABLE_ALERT_LONGITUDE = "longitude";   
	public static final String TABLE_ALERT_LATITUDE = "latitude";
	public static final String TABLE_ALERT_STATE = "state";
	public static final String TABLE_ALERT_PLACENAME = "placeName";
	public static final String TABLE_ALERT_PLACEUUID = "placeUUID";     
	public static final String TABLE_ALERT_ACCURACYNUM = "accuracyNum";
	public static final String TABLE_ALERT_LOCATIONTIMENUM = "locationTimeNum";
	public static final String TABLE_ALERT_CREATEDATE = "createDate";
	public static final String TABLE_ALERT_MODIFYDATE = "modifyDate";	

	/**
	 * Year-month-day and 24-hour time, so stored dates sort in time order as plain text.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

		
	public DBHelperAlert(Context context) {
		// Nothing is opened here; SQLiteOpenHelper creates or opens the database on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Longitude and latitude are TEXT, so they come back as the exact strings given.
		// createDate has a database default, but addAlertRecord always writes its own value;
		// modifyDate has no default.
		String createQuery = "CREATE TABLE " + TABLE_ALERT + " (" +
				TABLE_ALERT_IDPK 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_ALERT_NAME  	+ " TEXT, " +
				TABLE_ALERT_CONTENT		+ " TEXT, " +
				TABLE_ALERT_LONGITUDE   + " TEXT, " +
				TABLE_ALERT_LATITUDE    + " TEXT, " +
				TABLE_ALERT_PLACENAME       + " TEXT, " +
				TABLE_ALERT_PLACEUUID       + " TEXT, " +
				TABLE_ALERT_STATE     + " TEXT, " +	
				TABLE_ALERT_ACCURACYNUM     + " INTEGER, " +		
				TABLE_ALERT_LOCATIONTIMENUM     + " INTEGER, " +	
				TABLE_ALERT_CREATEDATE  + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                TABLE_ALERT_MODIFYDATE + " TIMESTAMP " +
				");";
		db.execSQL(createQuery);

		Log.d(logTag, "Creating DB...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs: the table is left as it is when DB_VERSION grows.
		Log.d(logTag, "Upgrade DB from v" + oldVersion +" to v"+ newVersion);
	}

	/**
	 * Counts by fetching every row and reading the cursor's size; an empty table gives 0.
	 */
	public int getAlertCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_ALERT, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}	

	/**
	 * Both dates get the same local time, taken once, so a new record's createDate equals its
	 * modifyDate. The idpk held by item is not written. Returns the new idpk, or -1 if SQLite
	 * rejects the insert.
	 */
	public long addAlertRecord(DataAlert item) {
		Date now = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TABLE_ALERT_NAME, 		item.getName());	        
		values.put(TABLE_ALERT_CONTENT, 	item.getContent());
		values.put(TABLE_ALERT_LONGITUDE, 	item.getLongitude());	       
		values.put(TABLE_ALERT_LATITUDE, 	item.getLatitude());
		values.put(TABLE_ALERT_PLACENAME, 	item.getPlacename());
		values.put(TABLE_ALERT_PLACEUUID, 	item.getPlaceuuid());
		values.put(TABLE_ALERT_STATE, 		item.getState());
		values.put(TABLE_ALERT_ACCURACYNUM, item.getAccuracynum());
		values.put(TABLE_ALERT_LOCATIONTIMENUM, item.getLocationtimenum());
        values.put(TABLE_ALERT_MODIFYDATE, dateFormat.format(now));
		values.put(TABLE_ALERT_CREATEDATE, dateFormat.format(now));

		long id = db.insert(TABLE_ALERT, null, values);
		db.close();
		return id;
	}

	/**
	 * Returns the row whose idpk equals id, or null when none matches.
	 */
	public DataAlert getAlert(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_ALERT, 
				new String[] { 
		                 TABLE_ALERT_IDPK,
						 TABLE_ALERT_NAME,
						 TABLE_ALERT_CONTENT,
						 TABLE_ALERT_LONGITUDE,
						 TABLE_ALERT_LATITUDE, 
						 TABLE_ALERT_PLACENAME,
						 TABLE_ALERT_PLACEUUID,
						 TABLE_ALERT_STATE,
						 TABLE_ALERT_ACCURACYNUM,
						 TABLE_ALERT_LOCATIONTIMENUM,
						 TABLE_ALERT_CREATEDATE,
						 TABLE_ALERT_MODIFYDATE
		             }, 
		             TABLE_ALERT_IDPK + "=?",
		             new String[] { String.valueOf(id) }, 
		             null,
		             null, 
		             null, 
		             null);

		if (cursor != null)
		{
			// No first row means the id matched nothing; cursor and database are closed on both
			// paths before returning.
			if (cursor.moveToFirst()) {
				int col_idpk 	                = cursor.getColumnIndex(TABLE_ALERT_IDPK);
				int col_name 	                = cursor.getColumnIndex(TABLE_ALERT_NAME);
				int col_content 	            = cursor.getColumnIndex(TABLE_ALERT_CONTENT);
				int col_longitude               = cursor.getColumnIndex(TABLE_ALERT_LONGITUDE);
				int col_latitude	            = cursor.getColumnIndex(TABLE_ALERT_LATITUDE);
				int col_placename               = cursor.getColumnIndex(TABLE_ALERT_PLACENAME);        
				int col_placeuuid	            = cursor.getColumnIndex(TABLE_ALERT_PLACEUUID);
				int col_state                   = cursor.getColumnIndex(TABLE_ALERT_STATE);			        
				int col_accuracynum             = cursor.getColumnIndex(TABLE_ALERT_ACCURACYNUM);
				int col_locationtimenum         = cursor.getColumnIndex(TABLE_ALERT_LOCATIONTIMENUM);
				int col_createDate              = cursor.getColumnIndex(TABLE_ALERT_CREATEDATE);
				int col_modifyDate              = cursor.getColumnIndex(TABLE_ALERT_MODIFYDATE);

				// Every column is read as text and parsed. accuracyNum and locationTimeNum must be
				// non-null, since parsing a null string throws NumberFormatException.
				int idpk                        = Integer.parseInt(cursor.getString(col_idpk));
				String name 	                = cursor.getString(col_name);
				String content 	                = cursor.getString(col_content);
				String longitude               = cursor.getString(col_longitude);
				String latitude	                = cursor.getString(col_latitude);
				String placename               = cursor.getString(col_placename);        
				String placeuuid	                = cursor.getString(col_placeuuid);
				String state                   	= cursor.getString(col_state);
				long accuracynum             = Long.parseLong(cursor.getString(col_accuracynum));
				long locationtimenum         = Long.parseLong(cursor.getString(col_locationtimenum));
				String createDate               = cursor.getString(col_createDate);
				String modifyDate               = cursor.getString(col_modifyDate);

				DataAlert item = new DataAlert(idpk, name, content, 
						longitude, latitude, placename, placeuuid, state, 
						accuracynum, locationtimenum, createDate, modifyDate);

				cursor.close();
				db.close();
				return item;
			}
			else {
				cursor.close();
				db.close();
				return null;
			}
		}

		db.close();
		return null;
	}

	/**
	 * Returns all rows in ascending idpk order, which with AUTOINCREMENT is insertion order; an
	 * empty table gives an empty list, never null.
	 */
	public List<DataAlert> getAllAlert() {
		List<DataAlert> listRecords = new ArrayList<DataAlert>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ALERT + " ORDER BY "+TABLE_ALERT_IDPK + " ASC", null);

		if (cursor.moveToFirst()) {
			do {
				// Column indexes are looked up again for each row, though they are the same for
				// every row of this query.
				int col_idpk 	                = cursor.getColumnIndex(TABLE_ALERT_IDPK);
				int col_name 	                = cursor.getColumnIndex(TABLE_ALERT_NAME);
				int col_content 	            = cursor.getColumnIndex(TABLE_ALERT_CONTENT);
				int col_longitude               = cursor.getColumnIndex(TABLE_ALERT_LONGITUDE);
				int col_latitude	            = cursor.getColumnIndex(TABLE_ALERT_LATITUDE);
				int col_placename               = cursor.getColumnIndex(TABLE_ALERT_PLACENAME);        
				int col_placeuuid	            = cursor.getColumnIndex(TABLE_ALERT_PLACEUUID);
				int col_state                   = cursor.getColumnIndex(TABLE_ALERT_STATE);			        
				int col_accuracynum             = cursor.getColumnIndex(TABLE_ALERT_ACCURACYNUM);
				int col_locationtimenum         = cursor.getColumnIndex(TABLE_ALERT_LOCATIONTIMENUM);
				int col_createDate              = cursor.getColumnIndex(TABLE_ALERT_CREATEDATE);
				int col_modifyDate              = cursor.getColumnIndex(TABLE_ALERT_MODIFYDATE);

				int idpk                        = Integer.parseInt(cursor.getString(col_idpk));
				String name 	                = cursor.getString(col_name);
				String content 	                = cursor.getString(col_content);
				String longitude              = cursor.getString(col_longitude);
				String latitude	               = cursor.getString(col_latitude);
				String placename               = cursor.getString(col_placename);        
				String placeuuid	            = cursor.getString(col_placeuuid);
				String state                   	= cursor.getString(col_state);
				long accuracynum            = Long.parseLong(cursor.getString(col_accuracynum));
				long locationtimenum      = Long.parseLong(cursor.getString(col_locationtimenum));
				String createDate               = cursor.getString(col_createDate);
				String modifyDate               = cursor.getString(col_modifyDate);

				// Filled through setters rather than the full constructor used by getAlert; both
				// paths copy the same twelve columns.
				DataAlert item = new DataAlert();
				item.setIdpk(idpk);
				item.setName(name);
				item.setContent(content);
				item.setLongitude(longitude);
				item.setLatitude(latitude);
				item.setPlacename(placename);
				item.setPlaceuuid(placeuuid);
				item.setState(state);
				item.setAccuracynum(accuracynum);
				item.setLocationtimenum(locationtimenum);
				item.setCreatedate(createDate);
				item.setModifydate(modifyDate);
				listRecords.add(item);

			} while (cursor.moveToNext());
		}

		// Closed after the loop, also when the table is empty and the loop never ran.
		cursor.close();
		db.close();
		return listRecords;
	}
	
	/**
	 * Rewrites every field except idpk and createDate in the row matching item's idpk, and stamps
	 * modifyDate with the current local time. Returns the number of rows changed: 1 for an
	 * existing id, 0 when none matches.
	 */
	public int updateAlertRecord(DataAlert item) {
		Date now = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TABLE_ALERT_NAME, 		item.getName());	        
		values.put(TABLE_ALERT_CONTENT, 	item.getContent());
		values.put(TABLE_ALERT_LONGITUDE, 	item.getLongitude());	       
		values.put(TABLE_ALERT_LATITUDE, 	item.getLatitude());
		values.put(TABLE_ALERT_PLACENAME, 	item.getPlacename());
		values.put(TABLE_ALERT_PLACEUUID, 	item.getPlaceuuid());
		values.put(TABLE_ALERT_STATE, 		item.getState());
		values.put(TABLE_ALERT_ACCURACYNUM,	item.getAccuracynum());
		values.put(TABLE_ALERT_LOCATIONTIMENUM, item.getLocationtimenum());
        values.put(TABLE_ALERT_MODIFYDATE, dateFormat.format(now));


		int result = db.update(TABLE_ALERT, values, TABLE_ALERT_IDPK + "=?", 
				new String[] { String.valueOf(item.getIdpk()) });
		db.close();
		return result;
	}

	
	
	/**
	 * Removes the row with item's idpk; an id with no row changes nothing, and no count is
	 * returned.
	 */
	public void deleteAlert(DataAlert item) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ALERT, TABLE_ALERT_IDPK+"=?", 
				new String[] { String.valueOf(item.getIdpk()) });
		db.close();
	}	
	
	/**
	 * Opens its own writable handle for the delete and closes it afterward, like the other
	 * writers.
	 */
	public void clearAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ALERT, "", null);
		db.close();		
	}	
}
