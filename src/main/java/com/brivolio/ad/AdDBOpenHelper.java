/*
 * Keeps a SQLite table, ad_manager, of (ad id, date) rows in ad.db so callers can count how often
 * an ad was recorded on a given date. addItem, isAvailable and deleteItem all reach the database
 * through the shared instance that getInstance creates, so getInstance must have run before any of
 * them.
 */
package com.brivolio.ad;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdDBOpenHelper extends SQLiteOpenHelper {
	static final String DBNAME = "ad.db";
	private static final int VERSION = 1;

	private static AdDBOpenHelper instance;

	/**
	 * 返回单例
	 */
	public static synchronized AdDBOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AdDBOpenHelper(context);
		}
		return instance;
	}

	public AdDBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE if not exists ad_manager (id integer primary key autoincrement, adid text , addate text)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so every stored record is
		// lost.
		String sql = "drop table if exists ad_manager";
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 新增广告记录
	 */
	public void addItem(String video_id, String date) {
		SQLiteDatabase db = instance.getReadableDatabase();
		db.execSQL("insert into ad_manager (adid,addate) values(?,?)",
				new Object[] { video_id, date });
	}

	/**
	 * 查看是否可用的广告
	 */
	public boolean isAvailable(String video_id, String date) {
		SQLiteDatabase db = instance.getReadableDatabase();

		Cursor cursor = db.rawQuery(
				"select id from ad_manager where adid = ? and addate = ?",
				new String[] { video_id, date });
		int count = cursor.getCount();
		cursor.close();
		// Rows must match both id and date exactly, and the ad stays available while fewer than
		// two exist: one addItem call gives count 1 and true, a second gives 2 and false.
		if (count < 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 删除记录
	 */
	public void deleteItem(String video_id, String date) {
		SQLiteDatabase db = instance.getReadableDatabase();

		db.execSQL("delete from ad_manager where adid = ? and addate = ?",
				new Object[] { video_id, date });
	}

}
