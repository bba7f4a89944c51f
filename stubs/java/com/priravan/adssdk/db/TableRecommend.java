// Stand-in for the ad SDK's missing com.priravan.adssdk.db.TableRecommend: recommended apps per pop-up ad in SQLite.
package com.priravan.adssdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.adssdk.model.RecommendAppInfo;
import com.priravan.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TableRecommend {
	private static TableRecommend sInstance;
	private final AdDbHelper mHelper;

	private TableRecommend(Context context) {
		mHelper = AdDbHelper.get(context);
	}

	public static synchronized TableRecommend getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TableRecommend(context);
		}
		return sInstance;
	}

	public List<RecommendAppInfo> getRecInfo(long adId) {
		List<RecommendAppInfo> list = new ArrayList<RecommendAppInfo>();
		Cursor c = mHelper.getReadableDatabase().query("recommend", new String[] { "json" }, "ad_id=?",
				new String[] { String.valueOf(adId) }, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				list.add(RecommendAppInfo.fromJson(c.getString(0)));
			}
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			c.close();
		}
		return list;
	}

	public String getAppNameById(long appId) {
		return queryString("name", "app_id=?", String.valueOf(appId));
	}

	public String getPackageNameById(long appId) {
		return queryString("package", "app_id=?", String.valueOf(appId));
	}

	public long getIdbyPackageName(String pkg) {
		String id = pkg == null ? null : queryString("app_id", "package=?", pkg);
		return id == null ? -1 : Long.parseLong(id);
	}

	/** Replaces the table's rows with the list. */
	public void insertAll(List<RecommendAppInfo> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("recommend", null, null);
			for (RecommendAppInfo info : list) {
				ContentValues cv = new ContentValues();
				cv.put("app_id", info.getAppid());
				cv.put("ad_id", info.getAdId());
				cv.put("package", info.getAppPackageName());
				cv.put("name", info.getAppname());
				cv.put("json", info.toJson());
				db.insert("recommend", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private String queryString(String column, String where, String arg) {
		Cursor c = mHelper.getReadableDatabase().query("recommend", new String[] { column }, where,
				new String[] { arg }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
