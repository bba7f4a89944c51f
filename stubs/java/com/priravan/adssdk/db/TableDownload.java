// Stand-in for the ad SDK's missing com.priravan.adssdk.db.TableDownload: download state per app in SQLite.
package com.priravan.adssdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priravan.adssdk.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class TableDownload {
	private static TableDownload sInstance;
	private final AdDbHelper mHelper;

	private TableDownload(Context context) {
		mHelper = AdDbHelper.get(context);
	}

	public static synchronized TableDownload getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TableDownload(context);
		}
		return sInstance;
	}

	/** DownloadInfo.STATE_* of the app, -1 when it has no download. */
	public int getstatebyID(long appId) {
		DownloadInfo info = findById(appId);
		return info == null ? -1 : info.getDownloadState();
	}

	/** Downloaded share, 0..1. */
	public float getProgressbyID(long appId) {
		DownloadInfo info = findById(appId);
		if (info == null || info.getAppSize() <= 0) {
			return 0f;
		}
		return Math.min(1f, info.getCurrentBytes() / (float) info.getAppSize());
	}

	public List<DownloadInfo> findAll() {
		return query(null, null);
	}

	public DownloadInfo findById(long appId) {
		List<DownloadInfo> l = query("app_id=?", new String[] { String.valueOf(appId) });
		return l.isEmpty() ? null : l.get(0);
	}

	public void save(DownloadInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("app_id", info.getAid());
		cv.put("package", info.getPackageName());
		cv.put("name", info.getAppName());
		cv.put("url", info.getIntegrateUrl());
		cv.put("path", info.getApkPath());
		cv.put("state", info.getDownloadState());
		cv.put("current_bytes", info.getCurrentBytes());
		cv.put("size", info.getAppSize());
		cv.put("ad_type", info.getAdtype());
		mHelper.getWritableDatabase().replace("download", null, cv);
	}

	private List<DownloadInfo> query(String where, String[] args) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = mHelper.getReadableDatabase().query("download", new String[] { "app_id", "package",
				"name", "url", "path", "state", "current_bytes", "size", "ad_type" }, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.setAid(c.getLong(0));
				info.setPackageName(c.getString(1));
				info.setAppName(c.getString(2));
				info.setIntegrateUrl(c.getString(3));
				info.setApkPath(c.getString(4));
				info.setDownloadState(c.getInt(5));
				info.setCurrentBytes(c.getInt(6));
				info.setAppSize(c.getLong(7));
				info.setAdtype(c.getInt(8));
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
