// Stand-in for the ad SDK's missing com.priravan.adssdk.db.TableAdInfo: the live ad table in SQLite.
package com.priravan.adssdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.adssdk.model.AdverInfo;
import com.priravan.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TableAdInfo {
	static final String TABLE = "adinfo";
	private static TableAdInfo sInstance;
	final AdDbHelper mHelper;
	private final String mTable;

	TableAdInfo(Context context, String table) {
		mHelper = AdDbHelper.get(context);
		mTable = table;
	}

	public static synchronized TableAdInfo getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TableAdInfo(context, TABLE);
		}
		return sInstance;
	}

	public List<AdverInfo> findAll() {
		return query(null, null);
	}

	/** By download app id. */
	public AdverInfo getInfobyId(long downAppId) {
		List<AdverInfo> l = query("down_app_id=?", String.valueOf(downAppId));
		return l.isEmpty() ? null : l.get(0);
	}

	public long getAdIdbytype(int type) {
		List<AdverInfo> l = query("ad_type=?", String.valueOf(type));
		return l.isEmpty() ? -1 : l.get(0).getAdId();
	}

	public int getadTypeByPackagename(String pkg) {
		AdverInfo info = getAdInfoByPackagename(pkg);
		return info == null ? -1 : info.getAdType();
	}

	public AdverInfo getAdInfoByPackagename(String pkg) {
		List<AdverInfo> l = query("package=?", pkg);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Replaces the table's rows with the list. */
	public void insertAll(List<AdverInfo> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(mTable, null, null);
			for (AdverInfo info : list) {
				ContentValues cv = new ContentValues();
				cv.put("ad_id", info.getAdId());
				cv.put("ad_type", info.getAdType());
				cv.put("down_app_id", info.getDownappID());
				cv.put("package", info.getDownpckageNmne());
				cv.put("json", info.toJson());
				db.insert(mTable, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private List<AdverInfo> query(String where, String arg) {
		List<AdverInfo> list = new ArrayList<AdverInfo>();
		if (where != null && arg == null) {
			return list;
		}
		Cursor c = mHelper.getReadableDatabase().query(mTable, new String[] { "json" }, where,
				where == null ? null : new String[] { arg }, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				list.add(AdverInfo.fromJson(c.getString(0)));
			}
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			c.close();
		}
		return list;
	}
}
