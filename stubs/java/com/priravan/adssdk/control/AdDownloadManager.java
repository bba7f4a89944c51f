// Stand-in for the ad SDK's missing com.priravan.adssdk.control.AdDownloadManager: downloads APKs, keeps TableDownload, tells observers.
package com.priravan.adssdk.control;

import android.content.Context;
import android.net.Uri;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.model.AppInfo;
import com.priravan.adssdk.model.DownloadInfo;
import com.priravan.adssdk.utils.StorageUtils;
import com.priravan.common.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdDownloadManager {
	public interface DownloadObserver {
		void onDownloadCreated(DownloadInfo info);

		void onDownloadStateChanged(long[] appIds, int newState);

		void onDownloadProgressed(long appId, long downloadedBytes, long appSize);

		void onDownloadDeleted(long[] appIds);
	}

	private static AdDownloadManager sInstance;
	private final Context mContext;
	private final List<DownloadObserver> mObservers = new CopyOnWriteArrayList<DownloadObserver>();
	private final Set<Long> mRunning = ConcurrentHashMap.newKeySet();
	private final Set<Long> mPausing = ConcurrentHashMap.newKeySet();
	private final Set<Long> mInstalling = ConcurrentHashMap.newKeySet();
	private boolean mAutoInstall;

	private AdDownloadManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AdDownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdDownloadManager(context);
		}
		return sInstance;
	}

	/** Null and already registered observers are ignored. */
	public void registerDownloadObserver(DownloadObserver observer) {
		if (observer != null && !mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public void setIsautoInstall(boolean autoInstall) {
		mAutoInstall = autoInstall;
	}

	/** Installs a finished download, else starts or resumes it. */
	public void checkAndDownload(Context context, AppInfo appInfo) {
		final long id = appInfo.getAid();
		final boolean autoInstall = mAutoInstall;
		DownloadInfo saved = TableDownload.getInstance(mContext).findById(id);
		if (saved != null && saved.getDownloadState() == DownloadInfo.STATE_DOWNLOADED
				&& new File(saved.getApkPath()).exists()) {
			install(saved);
			return;
		}
		if (!mRunning.add(id)) {
			return;
		}
		final DownloadInfo info = DownloadInfo.from(appInfo);
		info.setApkPath(new File(StorageUtils.getDownloadDir(mContext), id + ".apk").getAbsolutePath());
		info.setCurrentBytes(saved != null && saved.getDownloadState() == DownloadInfo.STATE_PAUSED
				? saved.getCurrentBytes() : 0);
		info.setDownloadState(DownloadInfo.STATE_DOWNLOADING);
		TableDownload.getInstance(mContext).save(info);
		for (DownloadObserver o : mObservers) {
			o.onDownloadCreated(info);
		}
		CommonTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int state = download(info);
				mRunning.remove(id);
				info.setDownloadState(state);
				TableDownload.getInstance(mContext).save(info);
				for (DownloadObserver o : mObservers) {
					o.onDownloadStateChanged(new long[] { id }, state);
				}
				if (state == DownloadInfo.STATE_DOWNLOADED && autoInstall) {
					install(info);
				}
			}
		});
	}

	/** Fetches the APK, resuming from the bytes already on disk; gives the final state. */
	private int download(DownloadInfo info) {
		long id = info.getAid();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.getIntegrateUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			int done = info.getCurrentBytes();
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				LogUtils.e("download " + id + " http " + code);
				return DownloadInfo.STATE_FAILED;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			long size = info.getAppSize() > 0 ? info.getAppSize() : done + conn.getContentLength();
			try (InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(info.getApkPath(), done > 0)) {
				byte[] buf = new byte[8192];
				int n;
				int lastPct = -1;
				while ((n = in.read(buf)) != -1) {
					if (mPausing.remove(id)) {
						info.setCurrentBytes(done);
						return DownloadInfo.STATE_PAUSED;
					}
					out.write(buf, 0, n);
					done += n;
					int pct = size > 0 ? (int) (done * 100L / size) : 0;
					if (pct != lastPct) {
						lastPct = pct;
						info.setCurrentBytes(done);
						TableDownload.getInstance(mContext).save(info);
						for (DownloadObserver o : mObservers) {
							o.onDownloadProgressed(id, done, size);
						}
					}
				}
			}
			info.setCurrentBytes(done);
			return DownloadInfo.STATE_DOWNLOADED;
		} catch (Exception e) {
			LogUtils.e(e);
			return DownloadInfo.STATE_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void pauseDownload(long appId) {
		if (mRunning.contains(appId)) {
			mPausing.add(appId);
		}
	}

	public boolean isInstalling(long appId) {
		return mInstalling.contains(appId);
	}

	private void install(DownloadInfo info) {
		mInstalling.add(info.getAid());
		try {
			mContext.startActivity(AzadveriseControl.installIntent(Uri.fromFile(new File(info.getApkPath()))));
		} catch (Exception e) {
			mInstalling.remove(info.getAid());
			LogUtils.e(e);
		}
	}
}
