package com.lorveno.common.web;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorveno.common.utilities.FSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Disk cache that stores each payload as a file in the app cache directory and keeps an SQLite row
 * per key with the file path and write time. Keys are MD5-hashed before every lookup or write.
 * Reads ignore rows older than the expiration, and removeExpiredIds deletes those files and rows.
 * Every method opens and closes the database on its own.
 */
public class FSTempCache extends SQLiteOpenHelper {

	public static final String TABLE_WEB = "web";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_DATE = "date";


	private static final int DATABASE_VERSION = 1;
	/**
	 * The id column has no unique constraint, so writeDataForId keeps one row per key by updating
	 * first and inserting only when nothing matched.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_WEB + "(" 
			+ COLUMN_ID + " text not null, " 
			+ COLUMN_PATH + " text not null, "
			+ COLUMN_DATE + " integer);";

	
	/**
	 * Lifetime of an entry in milliseconds, compared against System.currentTimeMillis() timestamps
	 * stored in the date column.
	 */
	private long mExpiration;
	private Context mContext;
	
	
	public FSTempCache(Context context, long expiration, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
		this.mExpiration = expiration;
		this.mContext = context;
	}
	

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	

	/** Read path for a given id in the database **/
	public String readPathForId(String key) {   
		SQLiteDatabase db = getReadableDatabase();
		// Callers pass the raw key; the table only ever holds its hash.
		key = FSUtil.md5Hash(key);
		
		String path = null;
		
		// Query for that key
		Cursor c = db.query(TABLE_WEB, new String[] { COLUMN_ID, COLUMN_PATH, COLUMN_DATE }, COLUMN_ID + "=?",
				new String[] { key }, null, null, null, null);

		if (null != c && (c.getCount() > 0)) {
			c.moveToFirst();
			long key_time = c.getLong(2);

			long current_date = System.currentTimeMillis();
			// The bound is inclusive. Example: written at 1,000,000 with a 60,000 expiration, the
			// entry is still returned at 1,060,000 and ignored at 1,060,001.
			if (current_date <= key_time + this.mExpiration) {
				path = c.getString(1);
			}
		}
		db.close();
		return path;
	}	
	
	
	/** Method for reading data for a given id in the database **/
	public byte[] readDataForId(String key) {   
		SQLiteDatabase db = getReadableDatabase();
		key = FSUtil.md5Hash(key);
		byte[] data = null;
		
		// Query for that key
		Cursor c = db.query(TABLE_WEB, new String[] { COLUMN_ID, COLUMN_PATH, COLUMN_DATE }, COLUMN_ID + "=?",
				new String[] { key }, null, null, null, null);

		if (null != c && (c.getCount() > 0)) {
			c.moveToFirst();
			long key_time = c.getLong(2);

			long current_date = System.currentTimeMillis();
			if (current_date <= key_time + this.mExpiration) {
				String path = c.getString(1);

				File file = new File(path);
				// The buffer is sized from the current file length and filled by one read call.
				data = new byte[(int) file.length()];
				try {
					FileInputStream fin = new FileInputStream(file);
					fin.read(data);
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
					// Any I/O failure, such as a missing file, makes the method report a cache
					// miss instead of partial bytes.
					data = null;
				}
			}
		}
		db.close();
		return data;
	}
		
	/** Method for writing data for a given id in the database **/
	public void writeDataForId(String key, byte[] data) {   
		SQLiteDatabase db = getWritableDatabase();
		key = FSUtil.md5Hash(key);
		
		File cacheFile = this.mContext.getCacheDir();
		// The file name is the hashed key, so rewriting the same key overwrites the same file.
		String path = cacheFile.getPath()+"/"+key;

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, key);
		values.put(COLUMN_PATH, path);
		values.put(COLUMN_DATE, System.currentTimeMillis());

		// Update the row, or insert it if it doesn't exist yet
		int count = db.update(TABLE_WEB, values, COLUMN_ID + " = ?", new String[]{key});
		if(count == 0) { 
			db.insert(TABLE_WEB, null, values);
		}
		db.close();
		
		// write the data to the path
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	
	public void removeExpiredIds() {   
		// Get the ids in table
		List<String> idList = new ArrayList<String>();

		// Rows strictly older than this cutoff are removed, matching the inclusive check in the
		// read methods. Example: now 100,000 and expiration 30,000 removes dates below 70,000.
		long time = System.currentTimeMillis()-this.mExpiration;
		String selectQuery = "SELECT "+COLUMN_ID+","+COLUMN_PATH+" FROM "+TABLE_WEB+" WHERE "+COLUMN_DATE+" < " + String.format("%d",time) + ";";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				idList.add(cursor.getString(0));
				File file = new File(cursor.getString(1));
				// The file is deleted while the cursor is open, and the rows are removed after the
				// database is closed.
				file.delete();
			} while (cursor.moveToNext());
		}
		db.close();

		for(int i=0;i<idList.size();i++) {
			// The ids read from the table are already hashed, which suits deleteId because it uses
			// its key as given and does not hash it.
			this.deleteId(idList.get(i));
		}
	}
	
	public void deleteId(String key) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_WEB, COLUMN_ID + " = ?", new String[]{key});
		db.close();
	}
}
