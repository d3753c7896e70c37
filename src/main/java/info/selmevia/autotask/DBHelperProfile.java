/*
 * Stores profile records in one SQLite table and maps its rows to and from DataProfile objects.
 * Each public method opens the database through SQLiteOpenHelper, runs one statement or query,
 * then closes it again, so no connection is held between calls. Row identity is the autoincrement
 * idpk, which lookups, updates and deletes key on. Inserts and updates stamp modifyDate with the
 * shared formatter, and inserts also stamp createDate. getNextOrderNum hands out the next
 * orderNum, and getAllProfile returns rows sorted by that column. importDB and exportDB close the
 * helper first, then copy the raw database file in from a given path or out to a fixed file on
 * external storage.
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

public class DBHelperProfile extends SQLiteOpenHelper {
	/**
	 * Taken from the runtime class, so a subclass logs under its own name rather than this one.
	 */
	private String logTag = this.getClass().getName();

	// For Database 
	public final static int DB_VERSION = 1;
	/**
	 * File name under the app's database directory, passed to SQLiteOpenHelper; importDB and
	 * exportDB find the same live file through Context.getDatabasePath with this name. The table
	 * below reuses the same string.
	 */
	public static final String DB_NAME = "profile";

	// For tables
	public static final String TABLE_PROFILE = "profile";

	// For columns
	public static final String TABLE_PROFILE_IDPK = "idpk";
	/**
	 * These names are used in the CREATE statement, in every ContentValues put and in every cursor
	 * lookup, so a rename changes all of them at once but only shapes the table of a newly created
	 * database file.
	 */
	public static final String TABLE_PROFILE_ICONNUM = "iconNum";
	public static final String TABLE_PROFILE_NAME = "name";
	public static final String TABLE_PROFILE_DESC = "desc";
	public static final String TABLE_PROFILE_ENABLENUM = "enableNum";
	public static final String TABLE_PROFILE_TAG = "tag";
	public static final String TABLE_PROFILE_XML = "xml";
	public static final String TABLE_PROFILE_TYPENUM = "typeNum";
	public static final String TABLE_PROFILE_REPEATNUM = "repeatNum"; 
	public static final String TABLE_PROFILE_ORDERNUM = "orderNum";
	public static final String TABLE_PROFILE_UUID = "uuid";
	public static final String TABLE_PROFILE_USERCOMMENT = "userComment";
	public static final String TABLE_PROFILE_TASKINFOXML = "taskInfoXml";
	public static final String TABLE_PROFILE_TARGETSDKINT = "targetSdkInt";
	public static final String TABLE_PROFILE_CREATOREMAIL = "creatorEmail";
	public static final String TABLE_PROFILE_CREATORNAME = "creatorName";
	public static final String TABLE_PROFILE_MODIFYDATE = "modifyDate";
	public static final String TABLE_PROFILE_CREATEDATE = "createDate";

	/**
	 * Writes the text layout yyyy-MM-dd HH:mm:ss, in the device's default time zone, into
	 * modifyDate and createDate. One instance is shared by addProfileRecord and
	 * updateProfileRecord on this helper.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
	 * getWritableDatabase call, not here; the null factory selects the default cursor type.
	 */
	public DBHelperProfile(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}//end of Constructor

	/**
	 * Runs only when the database file has no schema yet, inside the helper's open call.
	 * createDate has a CURRENT_TIMESTAMP default, but addProfileRecord always supplies its own
	 * value, so the default only applies to rows inserted by other means.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_PROFILE + " ("
				+ TABLE_PROFILE_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TABLE_PROFILE_ICONNUM + " INTEGER, "
				+ TABLE_PROFILE_NAME + " TEXT, "
				+ TABLE_PROFILE_DESC + " TEXT, "
				+ TABLE_PROFILE_ENABLENUM + " INTEGER, "
				+ TABLE_PROFILE_TAG + " TEXT, " 
				+ TABLE_PROFILE_XML + " TEXT, "
				+ TABLE_PROFILE_TYPENUM + " INTEGER, " 
				+ TABLE_PROFILE_REPEATNUM + " INTEGER, " 
				+ TABLE_PROFILE_ORDERNUM + " INTEGER, " 
				+ TABLE_PROFILE_UUID + " TEXT, "
				+ TABLE_PROFILE_USERCOMMENT + " TEXT, "
				+ TABLE_PROFILE_TASKINFOXML + " TEXT, "
				+ TABLE_PROFILE_TARGETSDKINT + " INTEGER, "
				+ TABLE_PROFILE_CREATOREMAIL + " TEXT, "
				+ TABLE_PROFILE_CREATORNAME + " TEXT, "
				+ TABLE_PROFILE_CREATEDATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ TABLE_PROFILE_MODIFYDATE + " TIMESTAMP );");
		Log.d(logTag, "Creating DB..." );
	}

	/**
	 * Called when DB_VERSION, given to the constructor, is higher than the version stored in the
	 * file; here it only logs, so the table keeps whatever columns the file already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion );
	}

	/**
	 * Counts by fetching every row and taking the cursor's size; an empty table gives 0.
	 */
	public int getProfileCount(){
		SQLiteDatabase db = this.getReadableDatabase();
		String countQuery = "SELECT * FROM " + TABLE_PROFILE;
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}//end of getProfileCount()


	/**
	 * Returns one more than the largest orderNum in the table, for example rows with orderNum 1, 2
	 * and 5 give 6. Any exception while opening the database or reading the result is printed and
	 * the method returns 1.
	 */
	public int getNextOrderNum(){

		try{

			SQLiteDatabase db =this.getReadableDatabase();	
			// An aggregate query like this always yields exactly one row, even on an empty table,
			// where max is NULL.
			Cursor cursor = db.rawQuery("SELECT " + "max(" + TABLE_PROFILE_ORDERNUM + ")" + " FROM " + TABLE_PROFILE ,null);

			int maxOrderNum = 0;

			// Every branch closes what it opened before the shared return below, so no cursor or
			// connection outlives the call.
			if (cursor != null){
				if (!cursor.moveToFirst()){ // if moveToFirst return false, it means no record here
					maxOrderNum = 0;
					cursor.close();
					db.close();
				}else { // move to the first record
					maxOrderNum = cursor.getInt(0);
					cursor.close();
					db.close();
				}
			}else {
				maxOrderNum = 0;
				db.close();
			}

			return maxOrderNum + 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

	}//end of getNextOrderNum()


	/**
	 * Inserts every field except idpk, which SQLite assigns through AUTOINCREMENT, and returns the
	 * new row id, or -1 if the insert fails. One Date object formats both createDate and
	 * modifyDate, so a new row starts with the two stamps equal.
	 */
	public long addProfileRecord(DataProfile item) {

		Date date = new Date();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_ICONNUM, item.getIconnum());
		values.put(TABLE_PROFILE_NAME, item.getName());
		values.put(TABLE_PROFILE_DESC, item.getDesc());
		values.put(TABLE_PROFILE_ENABLENUM, item.getEnablenum());
		values.put(TABLE_PROFILE_TAG, item.getTag());
		values.put(TABLE_PROFILE_XML, item.getXml());
		values.put(TABLE_PROFILE_TYPENUM, item.getTypenum());
		values.put(TABLE_PROFILE_REPEATNUM, item.getRepeatnum());
		values.put(TABLE_PROFILE_ORDERNUM, item.getOrdernum());
		values.put(TABLE_PROFILE_UUID, item.getUuid());
		values.put(TABLE_PROFILE_USERCOMMENT, item.getUsercomment());
		values.put(TABLE_PROFILE_TASKINFOXML, item.getTaskinfoxml());
		values.put(TABLE_PROFILE_TARGETSDKINT, item.getTargetsdkint());
		values.put(TABLE_PROFILE_CREATOREMAIL, item.getCreatoremail());
		values.put(TABLE_PROFILE_CREATORNAME, item.getCreatorname());
		values.put(TABLE_PROFILE_MODIFYDATE, dateFormat.format(date));
		values.put(TABLE_PROFILE_CREATEDATE, dateFormat.format(date));

		// Inserting Row
		long result = db.insert(TABLE_PROFILE, null, values);
		db.close(); // Closing database connection
		return result;
	}//end of addProfileRecord()


	/**
	 * Looks up the row whose idpk equals id and builds a DataProfile with the full constructor, or
	 * returns null when no row matches. Integer columns are read as strings and parsed, so each of
	 * them must hold a number: a NULL one comes back as a null string, which parseInt and
	 * parseLong reject with NumberFormatException.
	 */
	public DataProfile getProfile(int id) {
		SQLiteDatabase db =this.getReadableDatabase();	
		Cursor cursor = db.query(TABLE_PROFILE, new String[] { TABLE_PROFILE_IDPK, TABLE_PROFILE_ICONNUM, TABLE_PROFILE_NAME, TABLE_PROFILE_DESC, TABLE_PROFILE_ENABLENUM, TABLE_PROFILE_TAG, TABLE_PROFILE_XML, TABLE_PROFILE_TYPENUM, TABLE_PROFILE_REPEATNUM, TABLE_PROFILE_ORDERNUM, TABLE_PROFILE_UUID, TABLE_PROFILE_USERCOMMENT, TABLE_PROFILE_TASKINFOXML, TABLE_PROFILE_TARGETSDKINT, TABLE_PROFILE_CREATOREMAIL, TABLE_PROFILE_CREATORNAME, TABLE_PROFILE_CREATEDATE, TABLE_PROFILE_MODIFYDATE  }, TABLE_PROFILE_IDPK + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if (cursor == null){
			db.close();
			return null;
		}

		if (!cursor.moveToFirst()){
			cursor.close();
			db.close();
			return null;
		}

		// getColumnIndex returns -1 for a name that is not in the projection above, so every
		// column read here must also be listed there.
		int idpk = Integer.parseInt(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_IDPK)));
		long iconnum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ICONNUM)));
		String name = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
		String desc = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_DESC));
		long enablenum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ENABLENUM)));
		String tag = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TAG));
		String xml = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_XML));
		long typenum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TYPENUM)));
		long repeatnum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_REPEATNUM)));
		long ordernum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ORDERNUM)));
		String uuid = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_UUID));
		String usercomment = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_USERCOMMENT));
		String taskinfoxml = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TASKINFOXML));
		long targetsdkint = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TARGETSDKINT)));	
		String creatoremail = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATOREMAIL));
		String creatorname = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATORNAME));
		String createdate = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATEDATE));
		String modifydate = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_MODIFYDATE));

		// Arguments follow the column order of the projection, with createdate placed before
		// modifydate.
		DataProfile item = new DataProfile(idpk, iconnum, name, desc, enablenum, tag, xml, typenum, repeatnum, ordernum, uuid, usercomment, taskinfoxml, targetsdkint, creatoremail, creatorname, createdate, modifydate);

		cursor.close();
		db.close();

		return item;
	}//end of getProfile(id)


	/**
	 * Returns every row sorted by orderNum ascending, each built through the setters; an empty
	 * table gives an empty list, never null. The same parse rule as in getProfile applies, so one
	 * row with a NULL integer column stops the whole call with an exception.
	 */
	public List<DataProfile> getAllProfile(){
		List<DataProfile> list = new ArrayList<DataProfile>();

		SQLiteDatabase db =this.getReadableDatabase();	
		// Rows that share an orderNum have no defined order relative to each other.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PROFILE + " ORDER BY " + TABLE_PROFILE_ORDERNUM + " ASC", null);

		// looping through all rows and adding to ArrayList
		if (cursor.moveToFirst()) {
			do {
				int idpk = Integer.parseInt(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_IDPK)));
				long iconnum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ICONNUM)));
				String name = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
				String desc = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_DESC));
				long enablenum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ENABLENUM)));
				String tag = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TAG));
				String xml = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_XML));
				long typenum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TYPENUM)));
				long repeatnum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_REPEATNUM)));
				long ordernum = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_ORDERNUM)));
				String uuid = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_UUID));
				String usercomment = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_USERCOMMENT));
				String taskinfoxml = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TASKINFOXML));
				long targetsdkint = Long.parseLong(cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TARGETSDKINT)));	
				String creatoremail = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATOREMAIL));
				String creatorname = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATORNAME));
				String createdate = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_CREATEDATE));
				String modifydate = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_MODIFYDATE));

				DataProfile item = new DataProfile();
				item.setIdpk(idpk);
				item.setIconnum(iconnum);
				item.setName(name);
				item.setDesc(desc);
				item.setEnablenum(enablenum);
				item.setTag(tag);
				item.setXml(xml);
				item.setTypenum(typenum);
				item.setRepeatnum(repeatnum);
				item.setOrdernum(ordernum);
				item.setUuid(uuid);
				item.setUsercomment(usercomment);
				item.setTaskinfoxml(taskinfoxml);
				item.setTargetsdkint(targetsdkint);
				item.setCreatoremail(creatoremail);
				item.setCreatorname(creatorname);
				item.setCreatedate(createdate);
				item.setModifydate(modifydate);

				// Adding profile to list
				list.add(item);
			} while (cursor.moveToNext());
		}

		// return profile list
		cursor.close();
		db.close();
		return list;
	}//end of getAllProfile()


	/**
	 * Overwrites every column except idpk and createDate on the row whose idpk matches
	 * item.getIdpk(), and sets modifyDate to the current time. Returns the number of rows changed,
	 * which is 0 when no row has that idpk.
	 */
	public int updateProfileRecord(DataProfile item) {
		Date date = new Date();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_ICONNUM, item.getIconnum());
		values.put(TABLE_PROFILE_NAME, item.getName());
		values.put(TABLE_PROFILE_DESC, item.getDesc());
		values.put(TABLE_PROFILE_ENABLENUM, item.getEnablenum());
		values.put(TABLE_PROFILE_TAG, item.getTag());
		values.put(TABLE_PROFILE_XML, item.getXml());
		values.put(TABLE_PROFILE_TYPENUM, item.getTypenum());
		values.put(TABLE_PROFILE_REPEATNUM, item.getRepeatnum());
		values.put(TABLE_PROFILE_ORDERNUM, item.getOrdernum());
		values.put(TABLE_PROFILE_UUID, item.getUuid());
		values.put(TABLE_PROFILE_USERCOMMENT, item.getUsercomment());
		values.put(TABLE_PROFILE_TASKINFOXML, item.getTaskinfoxml());
		values.put(TABLE_PROFILE_TARGETSDKINT, item.getTargetsdkint());
		values.put(TABLE_PROFILE_CREATOREMAIL, item.getCreatoremail());
		values.put(TABLE_PROFILE_CREATORNAME, item.getCreatorname());
		values.put(TABLE_PROFILE_MODIFYDATE, dateFormat.format(date));
		// createdate will not be modified

		// updating row
		int result = db.update(TABLE_PROFILE, values, TABLE_PROFILE_IDPK + "=?",
				new String[] { String.valueOf(item.getIdpk()) });
		db.close();
		return result;
	}//end of updateProfileRecord()


	/**
	 * Removes the row with the item's idpk; when no row matches, nothing is deleted and nothing is
	 * reported to the caller.
	 */
	public void deleteProfile(DataProfile item) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_PROFILE, TABLE_PROFILE_IDPK + "=?",
				new String[] { String.valueOf(item.getIdpk()) });
		db.close();
	}//end of deleteProfile(item)


	/**
	 * An empty where clause adds no condition, so every row is deleted. The table itself remains,
	 * and so does its AUTOINCREMENT counter, so new rows keep getting higher idpk values.
	 */
	public void clearAllRecords(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_PROFILE, "", null);	
		db.close();
	}//end of clearAllRecords()


	/**
	 * Replaces the live database file with a byte copy of sourceFile and returns true, or returns
	 * false without touching anything when sourceFile does not exist. close() runs first, so this
	 * helper holds no open handle on the file while it is overwritten. A failing copy surfaces as
	 * an IOException, and isOK is never set to true.
	 */
	public boolean importDB(Context context, String sourceFile) throws IOException {
		boolean isOK = false;

		String databaseFilePath = context.getDatabasePath(DB_NAME).getAbsolutePath();

		close();

		FileInputStream fileInputStream;
		FileOutputStream fileOutputStream;

		File f1 = new File(sourceFile);
		File f2 = new File(databaseFilePath);

		if (f1.exists()) {
			fileInputStream = new FileInputStream(f1);
			try {
				fileOutputStream = new FileOutputStream(f2);
				Util.copyFile(fileInputStream, fileOutputStream);
			} finally {
				// The input is closed here too, in case the output cannot be opened.
				fileInputStream.close();
			}
			isOK = true;

			// reopen the copied database once, then close it
			SQLiteDatabase db =  this.getWritableDatabase();
			db.close();

		} else {
			isOK = false;
		}//end of if (f1.exists())


		return isOK;
	}//end of importDB



	/**
	 * Copies the live database file to a file named profile in the MainActivity.APP_SD_DIR folder
	 * under the external storage root, then returns true. Returns false, with a debug log, when
	 * the database file does not exist yet or external storage is not mounted.
	 */
	public boolean exportDB(Context context) throws IOException {

		boolean isOK = false;

		String databaseFilePath = context.getDatabasePath(DB_NAME).getAbsolutePath();

		// Closing first means any connection this helper holds is shut before its file is read.
		close();

		FileInputStream fileInputStream;
		FileOutputStream fileOutputStream;
		String SDCardRoot = null;

		File f1 = new File(databaseFilePath);

		if (f1.exists()) {
			// The root path is read before the mount check but is used only after that check
			// passes.
			SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {      
				SDCardRoot = SDCardRoot + "/" + MainActivity.APP_SD_DIR;

				File appsd = new File(SDCardRoot);
				// mkdirs also creates any missing parent folders of the app folder.
				if (!appsd.exists()) {
					appsd.mkdirs();
				}//end of if

				// delete this file if it already exists
				SDCardRoot = SDCardRoot + "/" + "profile";
				File f = new File(SDCardRoot);
				if (f.exists()){
					f.delete();
				}//end of if (f.exists)

				fileInputStream = new FileInputStream(f1);
				try {
					fileOutputStream = new FileOutputStream(SDCardRoot);
					Util.copyFile(fileInputStream, fileOutputStream);
				} finally {
					// The input is closed here too, in case the output cannot be opened.
					fileInputStream.close();
				}
				isOK = true;

			} else {
				Log.d(logTag, "SD card is not ready. Please try again later.");
				isOK = false;
			}//end of if (state)
		} else {
			Log.d(logTag, databaseFilePath + " do not exist.");
			isOK = false;
		}//end of if (f1.exists())


		return isOK;


	}//end of exportDB



}
