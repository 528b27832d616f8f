/*
 * Opens the request cache database through one shared helper. getInstance creates it on the first
 * call, onCreate builds the request_cache table, and onUpgrade rebuilds it. ExecSQL and rawQuery
 * run raw SQL on the writable and readable database.
 */
package cn.welrefen.login.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 请求缓存数据库：request_cache(_id, url, timestamp)
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "request_cache.db";
	private static final int DB_VERSION = 1;
	private static DBHelper mDBHelper;

	private DBHelper(Context context) {
		// Uses the application context so the singleton does not hold on to an activity.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(context);
		}
		return mDBHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists request_cache(_id integer primary key autoincrement, url text, timestamp integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every cached row.
		db.execSQL("drop table if exists request_cache");
		onCreate(db);
	}

	public void ExecSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * args bind the ? placeholders in sql; the caller must close the returned Cursor.
	 */
	public Cursor rawQuery(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}
}
