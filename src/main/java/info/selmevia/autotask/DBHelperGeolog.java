/*
 * Stores location log entries in one SQLite table of a private database and moves that database
 * file to and from external storage. The helper builds the table on first open. Each read or write
 * method opens its own handle, runs one query, insert, update or delete, and closes the handle
 * before returning, so callers need no open or close order. Rows map to DataGeolog objects column
 * by column, and numbers stored as text or integers are parsed back to int or long. importDB and
 * exportDB close the helper first, then copy the whole database file with Util.copyFile.
 */
package info.selmevia.autotask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelperGeolog extends SQLiteOpenHelper {

	/**
	 * Tag for Log.d; getClass() gives the runtime class, so a subclass would log under its own
	 * name.
	 */
	private String logTag = this.getClass().getName();

	// =========start of definition
	public static final String DB_NAME = "geolog";
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade runs when this number is above the version stored in
	 * an existing file, and here it only logs.
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * The table shares the database's name; the column constants below feed onCreate and every
	 * query, so one rename affects both at once.
	 */
	public static final String TABLE_GEOLOG = "geolog";
	public static final String TABLE_GEOLOG_IDPK = "idpk";
	public static final String TABLE_GEOLOG_EVENTTYPE = "eventType";
	public static final String TABLE_GEOLOG_NAME = "name";
	public static final String TABLE_GEOLOG_LONGITUDE = "longitude";
	public static final String TABLE_GEOLOG_LATITUDE = "latitude";
	public static final String TABLE_GEOLOG_ACCURACYNUM = "accuracyNum";
	public static final String TABLE_GEOLOG_PROVIDER = "provider";
	public static final String TABLE_GEOLOG_TIMENUM = "timeNum";
	public static final String TABLE_GEOLOG_ADDRESS = "address";
	public static final String TABLE_GEOLOG_CONTENT = "content";
	public static final String TABLE_GEOLOG_EVENTID = "eventId";
	public static final String TABLE_GEOLOG_TAG = "tag";
	public static final String TABLE_GEOLOG_CREATEDATE = "createDate";
	public static final String TABLE_GEOLOG_MODIFYDATE = "modifyDate";
	// =========end of definition

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Names the database file DB_NAME and uses the default cursor factory; nothing is opened until
	 * the first get...Database call.
	 */
	public DBHelperGeolog(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once when the file has no schema yet. idpk gets AUTOINCREMENT ids, coordinates are
		// stored as TEXT and accuracy and time as INTEGER. createDate has a CURRENT_TIMESTAMP
		// default, but addGeologRecord always writes it itself.
		db.execSQL("CREATE TABLE "
				+ TABLE_GEOLOG
				+ " ("
				+ TABLE_GEOLOG_IDPK
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TABLE_GEOLOG_EVENTTYPE
				+ " TEXT, "
				+ TABLE_GEOLOG_NAME
				+ " TEXT, "
				+ TABLE_GEOLOG_LONGITUDE
				+ " TEXT, "
				+ TABLE_GEOLOG_LATITUDE
				+ " TEXT, "
				+ TABLE_GEOLOG_ACCURACYNUM
				+ " INTEGER, "
				+ TABLE_GEOLOG_PROVIDER
				+ " TEXT, "
				+ TABLE_GEOLOG_TIMENUM
				+ " INTEGER, "
				+ TABLE_GEOLOG_ADDRESS
				+ " TEXT, "
				+ TABLE_GEOLOG_CONTENT
				+ " TEXT, "
				+ TABLE_GEOLOG_EVENTID
				+ " TEXT, "
				+ TABLE_GEOLOG_TAG
				+ " TEXT, "
				+ TABLE_GEOLOG_CREATEDATE
				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ TABLE_GEOLOG_MODIFYDATE + " TIMESTAMP );");
		Log.d(logTag, "Creating DB...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs: no table is altered or dropped, so raising DB_VERSION leaves the existing
		// schema as it was.
		Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
	}

	public int getGeologCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts by pulling every row into a cursor and reading getCount; an empty table gives 0.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GEOLOG, null);
		int cnt = cursor.getCount();
		cursor.close();
		db.close();
		return cnt;
	}

	/**
	 * Inserts one row from the record's fields and leaves out its idpk, so SQLite picks the next
	 * id. Returns that id, or -1 if the insert fails.
	 */
	public long addGeologRecord(DataGeolog record) {
		// One Date feeds both timestamps, so a new row starts with createDate equal to modifyDate,
		// both as local time in the yyyy-MM-dd HH:mm:ss pattern.
		Date curDate = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TABLE_GEOLOG_EVENTTYPE, record.getEventtype());
		values.put(TABLE_GEOLOG_NAME, record.getName());
		values.put(TABLE_GEOLOG_LONGITUDE, record.getLongitude());
		values.put(TABLE_GEOLOG_LATITUDE, record.getLatitude());
		values.put(TABLE_GEOLOG_ACCURACYNUM, record.getAccuracynum());
		values.put(TABLE_GEOLOG_PROVIDER, record.getProvider());
		values.put(TABLE_GEOLOG_TIMENUM, record.getTimenum());
		values.put(TABLE_GEOLOG_ADDRESS, record.getAddress());
		values.put(TABLE_GEOLOG_CONTENT, record.getContent());
		values.put(TABLE_GEOLOG_EVENTID, record.getEventid());
		values.put(TABLE_GEOLOG_TAG, record.getTag());
		values.put(TABLE_GEOLOG_MODIFYDATE, dateFormat.format(curDate));
		values.put(TABLE_GEOLOG_CREATEDATE, dateFormat.format(curDate));
		long id = db.insert(TABLE_GEOLOG, null, values);
		db.close();
		return id;
	}

	/**
	 * Looks up one row by primary key and returns it as a DataGeolog, or null when no row has that
	 * id. For example, getGeolog(7) runs the selection idpk=? with the argument "7".
	 */
	public DataGeolog getGeolog(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GEOLOG, new String[] {
				TABLE_GEOLOG_IDPK, TABLE_GEOLOG_EVENTTYPE, 
				TABLE_GEOLOG_NAME, TABLE_GEOLOG_LONGITUDE,
				TABLE_GEOLOG_LATITUDE, TABLE_GEOLOG_ACCURACYNUM,
				TABLE_GEOLOG_PROVIDER, TABLE_GEOLOG_TIMENUM,
				TABLE_GEOLOG_ADDRESS, TABLE_GEOLOG_CONTENT, 
				TABLE_GEOLOG_EVENTID, TABLE_GEOLOG_TAG,
				TABLE_GEOLOG_CREATEDATE, TABLE_GEOLOG_MODIFYDATE }, 
				TABLE_GEOLOG_IDPK + "=?", new String[] { String.valueOf(id) },
				null, null, null, null);
		
		// Both the empty-cursor branch and the null-cursor branch close what was opened before
		// returning null.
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

		// Indexes are looked up by column name, so they stay right whatever order the projection
		// above lists.
		int i_idpk = cursor.getColumnIndex(TABLE_GEOLOG_IDPK);
		int i_eventType = cursor.getColumnIndex(TABLE_GEOLOG_EVENTTYPE);
		int i_name = cursor.getColumnIndex(TABLE_GEOLOG_NAME);
		int i_longitude = cursor.getColumnIndex(TABLE_GEOLOG_LONGITUDE);
		int i_latitude = cursor.getColumnIndex(TABLE_GEOLOG_LATITUDE);
		int i_accuracyNum = cursor.getColumnIndex(TABLE_GEOLOG_ACCURACYNUM);
		int i_provider = cursor.getColumnIndex(TABLE_GEOLOG_PROVIDER);
		int i_timeNum = cursor.getColumnIndex(TABLE_GEOLOG_TIMENUM);
		int i_address = cursor.getColumnIndex(TABLE_GEOLOG_ADDRESS);
		int i_content = cursor.getColumnIndex(TABLE_GEOLOG_CONTENT);
		int i_eventId = cursor.getColumnIndex(TABLE_GEOLOG_EVENTID);
		int i_tag = cursor.getColumnIndex(TABLE_GEOLOG_TAG);
		int i_createDate = cursor.getColumnIndex(TABLE_GEOLOG_CREATEDATE);
		int i_modifyDate = cursor.getColumnIndex(TABLE_GEOLOG_MODIFYDATE);

		// Numeric columns are read as strings and then parsed: idpk to int, and accuracyNum and
		// timeNum to long.
		int idpk = Integer.parseInt(cursor.getString(i_idpk));
		String eventType = cursor.getString(i_eventType);
		String name = cursor.getString(i_name);
		String longitude = cursor.getString(i_longitude);
		String latitude = cursor.getString(i_latitude);
		long accuracyNum = Long.parseLong(cursor.getString(i_accuracyNum));
		String provider = cursor.getString(i_provider);
		long timeNum = Long.parseLong(cursor.getString(i_timeNum));
		String address = cursor.getString(i_address);
		String content = cursor.getString(i_content);
		String eventId = cursor.getString(i_eventId);
		String tag = cursor.getString(i_tag);
		String createDate = cursor.getString(i_createDate);
		String modifyDate = cursor.getString(i_modifyDate);

		// The full constructor gets the fields in table order, from idpk to modifyDate.
		DataGeolog record = new DataGeolog(idpk, eventType, name, 
				longitude, latitude, accuracyNum, provider, timeNum, 
				address, content, eventId, tag, createDate, modifyDate);

		cursor.close();
		db.close();
		return record;
	}

	/**
	 * Returns every row in ascending idpk order, so earlier inserts come first; an empty table
	 * yields an empty list, never null.
	 */
	public List<DataGeolog> getAllGeolog() {
		List<DataGeolog> recordList = new ArrayList<DataGeolog>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GEOLOG + " ORDER BY " + TABLE_GEOLOG_IDPK + " ASC", null);
		
		// moveToFirst is false on an empty result, which skips the loop; otherwise the do-while
		// reads each row once until moveToNext runs past the end.
		if (cursor.moveToFirst()) {
			do {
				int i_idpk = cursor.getColumnIndex(TABLE_GEOLOG_IDPK);
				int i_eventType = cursor.getColumnIndex(TABLE_GEOLOG_EVENTTYPE);
				int i_name = cursor.getColumnIndex(TABLE_GEOLOG_NAME);
				int i_longitude = cursor.getColumnIndex(TABLE_GEOLOG_LONGITUDE);
				int i_latitude = cursor.getColumnIndex(TABLE_GEOLOG_LATITUDE);
				int i_accuracyNum = cursor.getColumnIndex(TABLE_GEOLOG_ACCURACYNUM);
				int i_provider = cursor.getColumnIndex(TABLE_GEOLOG_PROVIDER);
				int i_timeNum = cursor.getColumnIndex(TABLE_GEOLOG_TIMENUM);
				int i_address = cursor.getColumnIndex(TABLE_GEOLOG_ADDRESS);
				int i_content = cursor.getColumnIndex(TABLE_GEOLOG_CONTENT);
				int i_eventId = cursor.getColumnIndex(TABLE_GEOLOG_EVENTID);
				int i_tag = cursor.getColumnIndex(TABLE_GEOLOG_TAG);
				int i_createDate = cursor.getColumnIndex(TABLE_GEOLOG_CREATEDATE);
				int i_modifyDate = cursor.getColumnIndex(TABLE_GEOLOG_MODIFYDATE);

				int idpk = Integer.parseInt(cursor.getString(i_idpk));
				String eventType = cursor.getString(i_eventType);
				String name = cursor.getString(i_name);
				String longitude = cursor.getString(i_longitude);
				String latitude = cursor.getString(i_latitude);
				long accuracyNum = Long.parseLong(cursor.getString(i_accuracyNum));
				String provider = cursor.getString(i_provider);
				long timeNum = Long.parseLong(cursor.getString(i_timeNum));
				String address = cursor.getString(i_address);
				String content = cursor.getString(i_content);
				String eventId = cursor.getString(i_eventId);
				String tag = cursor.getString(i_tag);
				String createDate = cursor.getString(i_createDate);
				String modifyDate = cursor.getString(i_modifyDate);

				// Built with setters instead of the full constructor used by getGeolog, but with
				// the same field values.
				DataGeolog record = new DataGeolog();
				record.setIdpk(idpk);
				record.setEventtype(eventType);
				record.setName(name);
				record.setLongitude(longitude);
				record.setLatitude(latitude);
				record.setAccuracynum(accuracyNum);
				record.setProvider(provider);
				record.setTimenum(timeNum);
				record.setAddress(address);
				record.setContent(content);
				record.setEventid(eventId);
				record.setTag(tag);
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
	 * Overwrites every data column of the row whose idpk matches the record and refreshes
	 * modifyDate. createDate is not in the values, so it keeps its insert time. Returns the number
	 * of rows changed: 1 for a match, 0 when no row has that id.
	 */
	public int updateGeologRecord(DataGeolog record) {
		Date curDate = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TABLE_GEOLOG_EVENTTYPE, record.getEventtype());
		values.put(TABLE_GEOLOG_NAME, record.getName());
		values.put(TABLE_GEOLOG_LONGITUDE, record.getLongitude());
		values.put(TABLE_GEOLOG_LATITUDE, record.getLatitude());
		values.put(TABLE_GEOLOG_ACCURACYNUM, record.getAccuracynum());
		values.put(TABLE_GEOLOG_PROVIDER, record.getProvider());
		values.put(TABLE_GEOLOG_TIMENUM, record.getTimenum());
		values.put(TABLE_GEOLOG_ADDRESS, record.getAddress());
		values.put(TABLE_GEOLOG_CONTENT, record.getContent());
		values.put(TABLE_GEOLOG_EVENTID, record.getEventid());
		values.put(TABLE_GEOLOG_TAG, record.getTag());
		values.put(TABLE_GEOLOG_MODIFYDATE, dateFormat.format(curDate));

		int rows = db.update(TABLE_GEOLOG, values, TABLE_GEOLOG_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });
		db.close();
		return rows;
	}

	/**
	 * Deletes by the record's idpk only and ignores its other fields; an id with no row deletes
	 * nothing and gives no signal.
	 */
	public void deleteGeolog(DataGeolog record) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_GEOLOG, TABLE_GEOLOG_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });
		db.close();
	}
	
	public void clearAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Opens a write handle for this delete with no selection arguments and closes it right
		// after.
		db.delete(TABLE_GEOLOG, "", null);
		db.close();
	}

	/**
	 * Replaces the database file with a copy of sourcePath and returns true, or returns false
	 * without copying when the source does not exist. An IOException from opening or copying
	 * passes to the caller.
	 */
	public boolean importDB(Context context, String sourcePath) throws IOException {
		// Fixed location of the private database file, built from the package name and DB_NAME.
		String dbPath = "/data/data/" + context.getPackageName() + "/databases/" + DB_NAME;

		// Closing the helper first releases any open handle, so the file is not in use while it is
		// overwritten; this runs even when the source is missing.
		this.close();

		File sourceFile = new File(sourcePath);
		File dbFile = new File(dbPath);

		if (sourceFile.exists()) {
			// The input is closed here too, in case the output cannot be opened.
			FileInputStream in = new FileInputStream(sourceFile);
			try {
				Util.copyFile(in, new FileOutputStream(dbFile));
			} finally {
				in.close();
			}
			// Opening a writable handle once makes the helper open the copied file and run its
			// version checks now; the handle is then closed again.
			SQLiteDatabase db = this.getWritableDatabase();
			db.close();
			return true;
		}
		return false;
	}

	/**
	 * Copies the database file to DB_NAME inside the app folder on external storage and returns
	 * true. Returns false when the database file is missing or storage is not mounted.
	 */
	public boolean exportDB(Context context) throws IOException {
		String dbPath = "/data/data/" + context.getPackageName() + "/databases/" + DB_NAME;
		// Closes the helper so no open handle is writing to the file during the copy.
		this.close();
		File file = new File(dbPath);

		if (file.exists()) {
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Only the MEDIA_MOUNTED state allows writing; any other state stops the export with a
			// log line.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.d(logTag, "SD card is not ready. Please try again later.");
				return false;
			}
			
			String targetDirPath = sdDir + "/" + MainActivity.APP_SD_DIR;
			File targetDir = new File(targetDirPath);
			// mkdirs also creates any missing parent folders of the app directory.
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			String targetFilePath = targetDirPath + "/" + DB_NAME;
			File targetFile = new File(targetFilePath);
			// An older export is removed first, so the copy writes a fresh file.
			if (targetFile.exists()) {
				targetFile.delete();
			}
			// The input is closed here too, in case the output cannot be opened.
			FileInputStream in = new FileInputStream(file);
			try {
				Util.copyFile(in, new FileOutputStream(targetFilePath));
			} finally {
				in.close();
			}
			return true;
		} else {
			Log.d(logTag, dbPath + " do not exist.");
			return false;
		}
	}

}
