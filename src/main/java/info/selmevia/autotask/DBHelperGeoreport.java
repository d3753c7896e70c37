/*
 * Keeps report entries in one SQLite table of their own private database: a name, a location with
 * accuracy, provider and time, an address, content and a singleUpdateNum value. The helper creates
 * the table on first open. Each method opens a handle, runs one statement and closes the handle
 * before returning, so calls need no set order. Rows are mapped to and from DataGeoreport column
 * by column, and numeric columns are read as strings and parsed to int or long.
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

public class DBHelperGeoreport extends SQLiteOpenHelper {

	/**
	 * Log tag from the runtime class name, used by onCreate and onUpgrade.
	 */
	private String logTag = this.getClass().getName();

	// =========start of definition
	public static final String DB_NAME = "geo_record_menu";
	/**
	 * Version handed to SQLiteOpenHelper; a value higher than the file's own makes onUpgrade run,
	 * which here only logs.
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * The table and the database share one name; the column constants below drive onCreate and
	 * every query, so one rename affects both together.
	 */
	public static final String TABLE_GEOREPORT = "geo_record_menu";
	public static final String TABLE_GEOREPORT_IDPK = "idpk";
	public static final String TABLE_GEOREPORT_NAME = "name";
	public static final String TABLE_GEOREPORT_LONGITUDE = "longitude";
	public static final String TABLE_GEOREPORT_LATITUDE = "latitude";
	public static final String TABLE_GEOREPORT_ACCURACYNUM = "accuracyNum";
	public static final String TABLE_GEOREPORT_PROVIDER = "provider";
	public static final String TABLE_GEOREPORT_TIMENUM = "timeNum";
	public static final String TABLE_GEOREPORT_ADDRESS = "address";
	public static final String TABLE_GEOREPORT_CONTENT = "content";
	public static final String TABLE_GEOREPORT_SINGLEUPDATENUM = "singleUpdateNum";
	public static final String TABLE_GEOREPORT_CREATEDATE = "createDate";
	public static final String TABLE_GEOREPORT_MODIFYDATE = "modifyDate";
	// =========end of definition

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The database file is DB_NAME with the default cursor factory; it is opened lazily by the
	 * first get...Database call.
	 */
	public DBHelperGeoreport(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no schema. singleUpdateNum is an INTEGER column alongside
		// accuracy and time. createDate defaults to CURRENT_TIMESTAMP, but addGeoreportRecord sets
		// it itself.
		db.execSQL("CREATE TABLE "
				+ TABLE_GEOREPORT
				+ " ("
				+ TABLE_GEOREPORT_IDPK
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TABLE_GEOREPORT_NAME
				+ " TEXT, "
				+ TABLE_GEOREPORT_LONGITUDE
				+ " TEXT, "
				+ TABLE_GEOREPORT_LATITUDE
				+ " TEXT, "
				+ TABLE_GEOREPORT_ACCURACYNUM
				+ " INTEGER, "
				+ TABLE_GEOREPORT_PROVIDER
				+ " TEXT, "
				+ TABLE_GEOREPORT_TIMENUM
				+ " INTEGER, "
				+ TABLE_GEOREPORT_ADDRESS
				+ " TEXT, "
				+ TABLE_GEOREPORT_CONTENT
				+ " TEXT, "
				+ TABLE_GEOREPORT_SINGLEUPDATENUM
				+ " INTEGER, "
				+ TABLE_GEOREPORT_CREATEDATE
				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ TABLE_GEOREPORT_MODIFYDATE + " TIMESTAMP );");
		Log.d(logTag, "Creating DB...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The schema is never migrated: raising DB_VERSION only produces this log line.
		Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
	}

	public int getGeoreportCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts by loading every row into a cursor; an empty table gives 0.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GEOREPORT, null);
		int cnt = cursor.getCount();
		cursor.close();
		db.close();
		return cnt;
	}

	/**
	 * Inserts a row from the record and leaves idpk to AUTOINCREMENT. Returns the new row id, or
	 * -1 when the insert fails.
	 */
	public long addGeoreportRecord(DataGeoreport record) {
		// A single Date stamps both createDate and modifyDate, so both hold the same local time in
		// yyyy-MM-dd HH:mm:ss form.
		Date curDate = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TABLE_GEOREPORT_NAME, record.getName());
		values.put(TABLE_GEOREPORT_LONGITUDE, record.getLongitude());
		values.put(TABLE_GEOREPORT_LATITUDE, record.getLatitude());
		values.put(TABLE_GEOREPORT_ACCURACYNUM, record.getAccuracynum());
		values.put(TABLE_GEOREPORT_PROVIDER, record.getProvider());
		values.put(TABLE_GEOREPORT_TIMENUM, record.getTimenum());
		values.put(TABLE_GEOREPORT_ADDRESS, record.getAddress());
		values.put(TABLE_GEOREPORT_CONTENT, record.getContent());
		values.put(TABLE_GEOREPORT_SINGLEUPDATENUM, record.getSingleupdatenum());
		values.put(TABLE_GEOREPORT_MODIFYDATE, dateFormat.format(curDate));
		values.put(TABLE_GEOREPORT_CREATEDATE, dateFormat.format(curDate));
		long id = db.insert(TABLE_GEOREPORT, null, values);
		db.close();
		return id;
	}

	/**
	 * Returns the row with the given idpk as a DataGeoreport, or null if there is none; each exit
	 * path closes the cursor and the handle it opened.
	 */
	public DataGeoreport getGeoreport(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GEOREPORT, new String[] {
				TABLE_GEOREPORT_IDPK, TABLE_GEOREPORT_NAME, TABLE_GEOREPORT_LONGITUDE,
				TABLE_GEOREPORT_LATITUDE, TABLE_GEOREPORT_ACCURACYNUM,
				TABLE_GEOREPORT_PROVIDER, TABLE_GEOREPORT_TIMENUM,
				TABLE_GEOREPORT_ADDRESS, TABLE_GEOREPORT_CONTENT, 
				TABLE_GEOREPORT_SINGLEUPDATENUM, TABLE_GEOREPORT_CREATEDATE,
				TABLE_GEOREPORT_MODIFYDATE }, 
				TABLE_GEOREPORT_IDPK + "=?", new String[] { String.valueOf(id) },
				null, null, null, null);
		
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				db.close();
				return null;
			}
		} else {
			db.close();
			return null;
		}

		// Column indexes come from names, not positions, so the projection order above can change
		// freely.
		int i_idpk = cursor.getColumnIndex(TABLE_GEOREPORT_IDPK);
		int i_name = cursor.getColumnIndex(TABLE_GEOREPORT_NAME);
		int i_longitude = cursor.getColumnIndex(TABLE_GEOREPORT_LONGITUDE);
		int i_latitude = cursor.getColumnIndex(TABLE_GEOREPORT_LATITUDE);
		int i_accuracyNum = cursor.getColumnIndex(TABLE_GEOREPORT_ACCURACYNUM);
		int i_provider = cursor.getColumnIndex(TABLE_GEOREPORT_PROVIDER);
		int i_timeNum = cursor.getColumnIndex(TABLE_GEOREPORT_TIMENUM);
		int i_address = cursor.getColumnIndex(TABLE_GEOREPORT_ADDRESS);
		int i_content = cursor.getColumnIndex(TABLE_GEOREPORT_CONTENT);
		int i_singleUpdateNum = cursor.getColumnIndex(TABLE_GEOREPORT_SINGLEUPDATENUM);
		int i_createDate = cursor.getColumnIndex(TABLE_GEOREPORT_CREATEDATE);
		int i_modifyDate = cursor.getColumnIndex(TABLE_GEOREPORT_MODIFYDATE);

		// idpk is parsed to int; accuracyNum, timeNum and singleUpdateNum are parsed from their
		// string form to long.
		int idpk = Integer.parseInt(cursor.getString(i_idpk));
		String name = cursor.getString(i_name);
		String longitude = cursor.getString(i_longitude);
		String latitude = cursor.getString(i_latitude);
		long accuracyNum = Long.parseLong(cursor.getString(i_accuracyNum));
		String provider = cursor.getString(i_provider);
		long timeNum = Long.parseLong(cursor.getString(i_timeNum));
		String address = cursor.getString(i_address);
		String content = cursor.getString(i_content);
		long singleUpdateNum = Long.parseLong(cursor.getString(i_singleUpdateNum));
		String createDate = cursor.getString(i_createDate);
		String modifyDate = cursor.getString(i_modifyDate);

		// Constructor arguments follow the table's column order from idpk to modifyDate.
		DataGeoreport record = new DataGeoreport(idpk, name, longitude, 
				latitude, accuracyNum, provider, timeNum, address, 
				content, singleUpdateNum, createDate, modifyDate);

		cursor.close();
		db.close();
		return record;
	}

	/**
	 * Returns all rows sorted by idpk ascending, or an empty list for an empty table.
	 */
	public List<DataGeoreport> getAllGeoreport() {
		List<DataGeoreport> recordList = new ArrayList<DataGeoreport>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GEOREPORT + " ORDER BY " + TABLE_GEOREPORT_IDPK + " ASC", null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// Runs once per row; the indexes are looked up again on each pass and give the same
			// results, since the columns do not change.
			do {
				int i_idpk = cursor.getColumnIndex(TABLE_GEOREPORT_IDPK);
				int i_name = cursor.getColumnIndex(TABLE_GEOREPORT_NAME);
				int i_longitude = cursor.getColumnIndex(TABLE_GEOREPORT_LONGITUDE);
				int i_latitude = cursor.getColumnIndex(TABLE_GEOREPORT_LATITUDE);
				int i_accuracyNum = cursor.getColumnIndex(TABLE_GEOREPORT_ACCURACYNUM);
				int i_provider = cursor.getColumnIndex(TABLE_GEOREPORT_PROVIDER);
				int i_timeNum = cursor.getColumnIndex(TABLE_GEOREPORT_TIMENUM);
				int i_address = cursor.getColumnIndex(TABLE_GEOREPORT_ADDRESS);
				int i_content = cursor.getColumnIndex(TABLE_GEOREPORT_CONTENT);
				int i_singleUpdateNum = cursor.getColumnIndex(TABLE_GEOREPORT_SINGLEUPDATENUM);
				int i_createDate = cursor.getColumnIndex(TABLE_GEOREPORT_CREATEDATE);
				int i_modifyDate = cursor.getColumnIndex(TABLE_GEOREPORT_MODIFYDATE);

				int idpk = Integer.parseInt(cursor.getString(i_idpk));
				String name = cursor.getString(i_name);
				String longitude = cursor.getString(i_longitude);
				String latitude = cursor.getString(i_latitude);
				long accuracyNum = Long.parseLong(cursor.getString(i_accuracyNum));
				String provider = cursor.getString(i_provider);
				long timeNum = Long.parseLong(cursor.getString(i_timeNum));
				String address = cursor.getString(i_address);
				String content = cursor.getString(i_content);
				long singleUpdateNum = Long.parseLong(cursor.getString(i_singleUpdateNum));
				String createDate = cursor.getString(i_createDate);
				String modifyDate = cursor.getString(i_modifyDate);

				// Filled by setters with the same fields that the full constructor in getGeoreport
				// receives.
				DataGeoreport record = new DataGeoreport();
				record.setIdpk(idpk);
				record.setName(name);
				record.setLongitude(longitude);
				record.setLatitude(latitude);
				record.setAccuracynum(accuracyNum);
				record.setProvider(provider);
				record.setTimenum(timeNum);
				record.setAddress(address);
				record.setContent(content);
				record.setSingleupdatenum(singleUpdateNum);
				record.setCreatedate(createDate);
				record.setModifydate(modifyDate);

				// Adding to list
				recordList.add(record);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return recordList;
	}

	/**
	 * Rewrites the data columns of the row matching record.getIdpk() and stamps modifyDate,
	 * leaving createDate unchanged. Returns 1 when the row exists and 0 when it does not.
	 */
	public int updateGeoreportRecord(DataGeoreport record) {
		Date curDate = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TABLE_GEOREPORT_NAME, record.getName());
		values.put(TABLE_GEOREPORT_LONGITUDE, record.getLongitude());
		values.put(TABLE_GEOREPORT_LATITUDE, record.getLatitude());
		values.put(TABLE_GEOREPORT_ACCURACYNUM, record.getAccuracynum());
		values.put(TABLE_GEOREPORT_PROVIDER, record.getProvider());
		values.put(TABLE_GEOREPORT_TIMENUM, record.getTimenum());
		values.put(TABLE_GEOREPORT_ADDRESS, record.getAddress());
		values.put(TABLE_GEOREPORT_CONTENT, record.getContent());
		values.put(TABLE_GEOREPORT_SINGLEUPDATENUM, record.getSingleupdatenum());
		values.put(TABLE_GEOREPORT_MODIFYDATE, dateFormat.format(curDate));

		int rows = db.update(TABLE_GEOREPORT, values, TABLE_GEOREPORT_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });
		db.close();
		return rows;
	}

	/**
	 * Only the record's idpk selects the row; a missing id deletes nothing, and nothing is
	 * returned either way.
	 */
	public void deleteGeoreport(DataGeoreport record) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_GEOREPORT, TABLE_GEOREPORT_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });
		db.close();
	}
	
	public void clearAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The delete runs with no selection arguments, on a handle opened and closed within this
		// method.
		db.delete(TABLE_GEOREPORT, "", null);
		db.close();
	}

}
