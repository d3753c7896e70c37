/*
 * Stores place records (name, alias, coordinates, radius, XML text, a tag, an order number and two
 * timestamps) in one SQLite table and copies the whole database file to and from external storage.
 * Every record method opens its own connection through the SQLiteOpenHelper getters and closes it
 * before returning, so no connection is kept between calls. Reads turn each cursor row into a
 * DataPlace, and writes build ContentValues from a DataPlace's getters. The import and export
 * methods close the helper first so the file on disk is not in use while it is copied.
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

public class DBHelperPlace extends SQLiteOpenHelper {
    /**
     * Taken from the runtime class, so a subclass would log under its own name rather than this
     * one.
     */
    private String logTag = this.getClass().getName();
    /**
     * Shared by the add and update methods to stamp createDate and modifyDate as local-time text
     * such as "yyyy-MM-dd HH:mm:ss", which sorts the same as it reads.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DBHelperPlace(Context context) {
        // The database file and its schema version come from the static constants at the end of
        // the class; SQLiteOpenHelper runs onCreate on the first connection to a file that does
        // not yet exist.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are kept as TEXT, not REAL, so they come back exactly as written; createDate
        // has a SQL default, but addPlaceRecord always supplies its own value, so the default
        // applies only to rows inserted elsewhere.
        String createQuery = "CREATE TABLE " + TABLE_PLACE + " ("
                + TABLE_PLACE_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TABLE_PLACE_NAME + " TEXT, "
                + TABLE_PLACE_ALIAS + " TEXT, "
                + TABLE_PLACE_LONGITUDE + " TEXT, "
                + TABLE_PLACE_LATITUDE + " TEXT, "
                + TABLE_PLACE_RADIUSNUM + " INTEGER, "
                + TABLE_PLACE_XML + " TEXT, "
                + TABLE_PLACE_TAG + " TEXT, "
                + TABLE_PLACE_ORDERNUM + " INTEGER, "
                + TABLE_PLACE_CREATEDATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                + TABLE_PLACE_MODIFYDATE + " TIMESTAMP "
                + ");";

        db.execSQL(createQuery);

        Log.d(logTag, "Creating DB Place...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; raising DB_VERSION reaches this method but leaves the existing table and its
        // rows as they are.
        String upgradeMessage = "Upgrade DB from v" + oldVersion + " to v" + newVersion;
        Log.d(logTag, upgradeMessage);
    }


    /**
     * Gets the number of place records
     *
     * @return the number of records
     */
    public int getPlaceCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts by loading every row into a cursor and reading its size, so the cost grows with
        // the table; an empty table gives 0.
        String query = "SELECT * FROM " + TABLE_PLACE;
        Cursor cursor = db.rawQuery(query, null);
        int cursorcount = cursor.getCount();
        cursor.close();
        db.close();

        return cursorcount;
    }

    /**
     * Adds a new place record to the database
     *
     * @return the row ID of the added record
     */
    public long addPlaceRecord(DataPlace dataPlace) {
        // One Date feeds both timestamps below, so a new row starts with createDate equal to
        // modifyDate.
        Date date = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(TABLE_PLACE_NAME, dataPlace.getName());
        values.put(TABLE_PLACE_ALIAS, dataPlace.getAlias());
        values.put(TABLE_PLACE_LONGITUDE, dataPlace.getLongitude());
        values.put(TABLE_PLACE_LATITUDE, dataPlace.getLatitude());
        values.put(TABLE_PLACE_RADIUSNUM, dataPlace.getRadiusnum());
        values.put(TABLE_PLACE_XML, dataPlace.getXml());
        values.put(TABLE_PLACE_TAG, dataPlace.getTag());
        values.put(TABLE_PLACE_ORDERNUM, dataPlace.getOrdernum());

        values.put(TABLE_PLACE_MODIFYDATE, this.dateFormat.format(date));
        values.put(TABLE_PLACE_CREATEDATE, this.dateFormat.format(date));

        // SQLiteDatabase.insert returns the new idpk, or -1 if the insert fails, and callers get
        // that value unchanged.
        long id = db.insert(TABLE_PLACE, null, values);
        db.close();

        return id;
    }

    /**
     * Gets a place based on id
     *
     * @return the place, or null if not found
     */
    public DataPlace getPlace(int pk) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The key is passed as a bound argument, so the int is compared as text converted by
        // SQLite, not spliced into the SQL.
        String where = TABLE_PLACE_IDPK + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(pk)
        };
        Cursor cursor = db.query(TABLE_PLACE,
                new String[]{
                        TABLE_PLACE_IDPK,
                        TABLE_PLACE_NAME,
                        TABLE_PLACE_ALIAS,
                        TABLE_PLACE_LONGITUDE,
                        TABLE_PLACE_LATITUDE,
                        TABLE_PLACE_RADIUSNUM,
                        TABLE_PLACE_XML,
                        TABLE_PLACE_TAG,
                        TABLE_PLACE_ORDERNUM,
                        TABLE_PLACE_CREATEDATE,
                        TABLE_PLACE_MODIFYDATE
                },
                where,
                whereArgs,
                null, null, null, null
        );

        DataPlace dataPlace = null;

        if (cursor != null) {
            // An empty result (no row with this key) takes the else branch and returns null after
            // closing both the cursor and the connection.
            if (cursor.moveToFirst()) {
                int IDColumn = cursor.getColumnIndex(TABLE_PLACE_IDPK);
                int nameColumn = cursor.getColumnIndex(TABLE_PLACE_NAME);
                int aliasColumn = cursor.getColumnIndex(TABLE_PLACE_ALIAS);
                int longitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LONGITUDE);
                int latitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LATITUDE);
                int radiusnumColumn = cursor.getColumnIndex(TABLE_PLACE_RADIUSNUM);
                int xmlColumn = cursor.getColumnIndex(TABLE_PLACE_XML);
                int tagColumn = cursor.getColumnIndex(TABLE_PLACE_TAG);
                int ordernumColumn = cursor.getColumnIndex(TABLE_PLACE_ORDERNUM);
                int createdateColumn = cursor.getColumnIndex(TABLE_PLACE_CREATEDATE);
                int modifydateColumn = cursor.getColumnIndex(TABLE_PLACE_MODIFYDATE);

                // The id is read as a string and parsed; radiusNum and orderNum are parsed with
                // Long.parseLong, so a row where either column is NULL or not numeric throws
                // NumberFormatException here and leaves the cursor and connection open.
                int id = Integer.parseInt(cursor.getString(IDColumn));
                String name = cursor.getString(nameColumn);
                String alias = cursor.getString(aliasColumn);
                String longitude = cursor.getString(longitudeColumn);
                String latitude = cursor.getString(latitudeColumn);
                long radiusnum = Long.parseLong(cursor.getString(radiusnumColumn));
                String xml = cursor.getString(xmlColumn);
                String tag = cursor.getString(tagColumn);
                long ordernum = Long.parseLong(cursor.getString(ordernumColumn));
                String createdate = cursor.getString(createdateColumn);
                String modifydate = cursor.getString(modifydateColumn);

                dataPlace = new DataPlace(id, name, alias, longitude, latitude, radiusnum, xml, tag, ordernum, createdate, modifydate);

                cursor.close();
                db.close();
            } else {
                cursor.close();
                db.close();
                return null;
            }
        } else {
            db.close();
            return null;
        }

        return dataPlace;
    }

    /**
     * Gets a place based on tag(UUID)
     *
     * @return the place, or null if not found
     */
    public DataPlace getPlaceByUUID(String tag) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The tag column has no UNIQUE constraint, so if several rows share a tag only the first
        // row the cursor returns is used.
        String where = TABLE_PLACE_TAG + "=?";
        String[] whereArgs = new String[]{
                tag
        };
        Cursor cursor = db.query(TABLE_PLACE,
                new String[]{
                        TABLE_PLACE_IDPK,
                        TABLE_PLACE_NAME,
                        TABLE_PLACE_ALIAS,
                        TABLE_PLACE_LONGITUDE,
                        TABLE_PLACE_LATITUDE,
                        TABLE_PLACE_RADIUSNUM,
                        TABLE_PLACE_XML,
                        TABLE_PLACE_TAG,
                        TABLE_PLACE_ORDERNUM,
                        TABLE_PLACE_CREATEDATE,
                        TABLE_PLACE_MODIFYDATE
                },
                where,
                whereArgs,
                null, null, null, null
        );

        DataPlace dataPlace = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int IDColumn = cursor.getColumnIndex(TABLE_PLACE_IDPK);
                int nameColumn = cursor.getColumnIndex(TABLE_PLACE_NAME);
                int aliasColumn = cursor.getColumnIndex(TABLE_PLACE_ALIAS);
                int longitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LONGITUDE);
                int latitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LATITUDE);
                int radiusnumColumn = cursor.getColumnIndex(TABLE_PLACE_RADIUSNUM);
                int xmlColumn = cursor.getColumnIndex(TABLE_PLACE_XML);
                int tagColumn = cursor.getColumnIndex(TABLE_PLACE_TAG);
                int ordernumColumn = cursor.getColumnIndex(TABLE_PLACE_ORDERNUM);
                int createdateColumn = cursor.getColumnIndex(TABLE_PLACE_CREATEDATE);
                int modifydateColumn = cursor.getColumnIndex(TABLE_PLACE_MODIFYDATE);

                int id = Integer.parseInt(cursor.getString(IDColumn));
                String name = cursor.getString(nameColumn);
                String alias = cursor.getString(aliasColumn);
                String longitude = cursor.getString(longitudeColumn);
                String latitude = cursor.getString(latitudeColumn);
                long radiusnum = Long.parseLong(cursor.getString(radiusnumColumn));
                String xml = cursor.getString(xmlColumn);
                // Named tag_uuid because the parameter already uses the name tag; this is the
                // stored value, which equals the argument for a match.
                String tag_uuid = cursor.getString(tagColumn);
                long ordernum = Long.parseLong(cursor.getString(ordernumColumn));
                String createdate = cursor.getString(createdateColumn);
                String modifydate = cursor.getString(modifydateColumn);

                dataPlace = new DataPlace(id, name, alias, longitude, latitude, radiusnum, xml, tag_uuid, ordernum, createdate, modifydate);

                cursor.close();
                db.close();
            } else {
                cursor.close();
                db.close();
                return null;
            }
        } else {
            db.close();
            return null;
        }

        return dataPlace;
    }

    /**
     * Gets all places
     *
     * @return the records of all places
     */
    public List<DataPlace> getAllPlace() {
        List<DataPlace> placeList = new ArrayList<DataPlace>();

        // No ORDER BY, so the list follows the order SQLite returns rows, not orderNum.
        String query = "SELECT * FROM " + TABLE_PLACE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // On an empty table moveToFirst is false and the method returns an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                // Column indexes are looked up again for every row; they do not change between
                // rows, so this only repeats work.
                int IDColumn = cursor.getColumnIndex(TABLE_PLACE_IDPK);
                int nameColumn = cursor.getColumnIndex(TABLE_PLACE_NAME);
                int aliasColumn = cursor.getColumnIndex(TABLE_PLACE_ALIAS);
                int longitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LONGITUDE);
                int latitudeColumn = cursor.getColumnIndex(TABLE_PLACE_LATITUDE);
                int radiusnumColumn = cursor.getColumnIndex(TABLE_PLACE_RADIUSNUM);
                int xmlColumn = cursor.getColumnIndex(TABLE_PLACE_XML);
                int tagColumn = cursor.getColumnIndex(TABLE_PLACE_TAG);
                int ordernumColumn = cursor.getColumnIndex(TABLE_PLACE_ORDERNUM);
                int createdateColumn = cursor.getColumnIndex(TABLE_PLACE_CREATEDATE);
                int modifydateColumn = cursor.getColumnIndex(TABLE_PLACE_MODIFYDATE);

                int id = Integer.parseInt(cursor.getString(IDColumn));
                String name = cursor.getString(nameColumn);
                String alias = cursor.getString(aliasColumn);
                String longitude = cursor.getString(longitudeColumn);
                String latitude = cursor.getString(latitudeColumn);
                long radiusnum = Long.parseLong(cursor.getString(radiusnumColumn));
                String xml = cursor.getString(xmlColumn);
                String tag = cursor.getString(tagColumn);
                long ordernum = Long.parseLong(cursor.getString(ordernumColumn));
                String createdate = cursor.getString(createdateColumn);
                String modifydate = cursor.getString(modifydateColumn);

                // Builds the object through the no-argument constructor and setters, unlike the
                // two single-record getters, which use the eleven-argument constructor with the
                // same values.
                DataPlace dataPlace = new DataPlace();
                dataPlace.setIdpk(id);
                dataPlace.setName(name);
                dataPlace.setAlias(alias);
                dataPlace.setLongitude(longitude);
                dataPlace.setLatitude(latitude);
                dataPlace.setRadiusnum(radiusnum);
                dataPlace.setXml(xml);
                dataPlace.setTag(tag);
                dataPlace.setOrdernum(ordernum);
                dataPlace.setCreatedate(createdate);
                dataPlace.setModifydate(modifydate);

                placeList.add(dataPlace);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return placeList;
    }

    /**
     * Updates a place record
     *
     * @return the number of rows affected
     */
    public int updatePlaceRecord(DataPlace dataPlace) {
        // Only modifyDate is refreshed; createDate is not in the values, so the update leaves the
        // stored creation time as it was.
        Date date = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(TABLE_PLACE_NAME, dataPlace.getName());
        values.put(TABLE_PLACE_ALIAS, dataPlace.getAlias());
        values.put(TABLE_PLACE_LONGITUDE, dataPlace.getLongitude());
        values.put(TABLE_PLACE_LATITUDE, dataPlace.getLatitude());
        values.put(TABLE_PLACE_RADIUSNUM, dataPlace.getRadiusnum());
        values.put(TABLE_PLACE_XML, dataPlace.getXml());
        values.put(TABLE_PLACE_TAG, dataPlace.getTag());
        values.put(TABLE_PLACE_ORDERNUM, dataPlace.getOrdernum());

        values.put(TABLE_PLACE_MODIFYDATE, this.dateFormat.format(date));

        // Rows are matched by the record's idpk, so the DataPlace must carry the key it was read
        // with; a key with no row updates nothing and returns 0.
        String selection = TABLE_PLACE_IDPK + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(dataPlace.getIdpk())
        };
        int rows = db.update(TABLE_PLACE, values, selection, selectionArgs);

        db.close();

        return rows;
    }


    /**
     * Deletes a record
     */
    public void deletePlace(DataPlace dataPlace) {
        // Deletes by idpk only; the other fields of the passed DataPlace are ignored, and a key
        // with no row is not reported.
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteCriteria = TABLE_PLACE_IDPK + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(dataPlace.getIdpk())
        };

        db.delete(TABLE_PLACE, deleteCriteria, whereArgs);
        db.close();
    }

    /**
     * Clear record
     */
    public void clearAllRecords() {
        // Removes rows from the place table while keeping the table and its schema.
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteCriteria = "";
        String[] whereArgs = null;

        db.delete(TABLE_PLACE, deleteCriteria, whereArgs);
        db.close();
    }




    public boolean importDB (Context context, String path) throws IOException {

        // The live database file path is resolved before the helper is closed, and this is the
        // file the import overwrites.
        String dbFileName = context.getDatabasePath(DB_NAME).getAbsolutePath();

        // Closes the helper's shared connection so the file is not held open while its bytes are
        // replaced.
        close();

        File sourceFile = new File(path);
        File oldDBFile = new File(dbFileName);
        // A missing source file returns false with the current database left untouched, though the
        // helper stays closed until the next getter reopens it.
        if (sourceFile.exists())
        {

            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                //Open the local db as the output stream
                FileOutputStream fos = new FileOutputStream(oldDBFile);

                Util.copyFile(fis, fos);
            } finally {
                // The input is closed here too, in case the output cannot be opened.
                fis.close();
            }

            // Reopening right away lets SQLiteOpenHelper read the copied file and compare its
            // schema version with DB_VERSION, so an unreadable file surfaces as an exception here
            // instead of at a later query.
            SQLiteDatabase db = this.getWritableDatabase();
            db.close();

            return true;
        }
        else
        {

            return false;
        }

    }

    public boolean exportDB (Context context) throws IOException {

        //Open your local db as the input stream
        String inFileName = context.getDatabasePath(DB_NAME).getAbsolutePath();

        // Same reason as in importDB: the open connection is released before the file is read, so
        // the copy reflects what has been written to disk.
        close();

        File dbFile = new File(inFileName);
        if (dbFile.exists())
        {

            // The backup path is built under the external storage root, in the app directory named
            // by MainActivity.APP_SD_DIR, with the database name as file name.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            String state = Environment.getExternalStorageState();

// SD卡已插入，並且可讀可寫
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                String backupFileName = sdPath  + "/" + MainActivity.APP_SD_DIR;

                File path = new File(backupFileName);
                // mkdirs creates any missing parent folders as well, so a first export works on a
                // card without the app directory.
                if (!path.exists())
                {
                    path.mkdirs();
                }

                backupFileName += "/" + DB_NAME;

                path = new File(backupFileName);
                // A previous backup is deleted before copying, so each export leaves only the
                // newest copy at that path.
                if (path.exists())
                {
                    path.delete();
                }

                // Opening the input before the try means a failure here throws without anything to
                // close.
                FileInputStream fis = new FileInputStream(dbFile);
                try {
                    //Open the backup file as the output stream
                    FileOutputStream fos = new FileOutputStream(backupFileName);

                    Util.copyFile(fis, fos);
                } finally {
                    // The input is closed here too, in case the output cannot be opened.
                    fis.close();
                }

            }
            else
            {
                // When storage is not mounted the method returns false; nothing is written, and
                // the helper stays closed until the next call reopens it.
                Log.d (this.logTag, "SD card is not ready. Please try again later.");
                return false;
            }

            return true;
        }
        else
        {
            // Reached when no database file exists yet, for example before any record method has
            // opened a connection.
            Log.d (this.logTag, inFileName + " do not exist.");
            return false;
        }

    }


    /**
     * Used both as the database file name and as the backup file name in exportDB; it happens to
     * equal the table name below.
     */
    public static final String DB_NAME = "place";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which only logs and
     * does not change the schema.
     */
    public static final int DB_VERSION = 1;


    /**
     * Column names used in onCreate and in every query; renaming one here without migrating
     * existing files would break reads, because onUpgrade does not alter the table.
     */
    public static final String TABLE_PLACE = "place";
    public static final String TABLE_PLACE_IDPK = "idpk";
    public static final String TABLE_PLACE_NAME = "name";
    public static final String TABLE_PLACE_ALIAS = "alias";
    public static final String TABLE_PLACE_LONGITUDE = "longitude";
    public static final String TABLE_PLACE_LATITUDE = "latitude";
    public static final String TABLE_PLACE_RADIUSNUM = "radiusNum";
    public static final String TABLE_PLACE_XML = "xml";
    public static final String TABLE_PLACE_TAG = "tag";
    public static final String TABLE_PLACE_ORDERNUM = "orderNum";
    public static final String TABLE_PLACE_CREATEDATE = "createDate";
    public static final String TABLE_PLACE_MODIFYDATE = "modifyDate";

}
