// Part of the stand-ins for the ad SDK's missing db classes: the one SQLiteOpenHelper behind all four tables.
package com.priravan.adssdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AdDbHelper extends SQLiteOpenHelper {
	private static AdDbHelper sInstance;

	static synchronized AdDbHelper get(Context context) {
		if (sInstance == null) {
			sInstance = new AdDbHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private AdDbHelper(Context context) {
		super(context, "azad.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String t : new String[] { TableAdInfo.TABLE, CurTableAdInfo.CUR_TABLE }) {
			db.execSQL("CREATE TABLE " + t + " (ad_id INTEGER, ad_type INTEGER, down_app_id INTEGER,"
					+ " package TEXT, json TEXT)");
		}
		db.execSQL("CREATE TABLE recommend (app_id INTEGER, ad_id INTEGER, package TEXT, name TEXT, json TEXT)");
		db.execSQL("CREATE TABLE download (app_id INTEGER PRIMARY KEY, package TEXT, name TEXT, url TEXT,"
				+ " path TEXT, state INTEGER, current_bytes INTEGER, size INTEGER, ad_type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
