// Stand-in for the ad SDK's missing com.priravan.adssdk.service.OpenPushService: acts on a tap on an SDK notification.
package com.priravan.adssdk.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.control.SysNotificationMgr;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.DownloadInfo;
import com.priravan.common.util.LogUtils;

import java.io.File;

/** TYPE_OPT 0 opens a push ad (EXTRA_OPT_TYPE 1 its URL, 2 its download), 1 installs the downloaded APK, 2 starts the installed app. */
public class OpenPushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			long appId = intent.getLongExtra("DOWN_APP_ID", -1);
			AdverInfo info = TableAdInfo.getInstance(this).getInfobyId(appId);
			try {
				switch (intent.getIntExtra("TYPE_OPT", -1)) {
				case 0:
					if (info != null && intent.getIntExtra("EXTRA_OPT_TYPE", 0) == 1) {
						AzadveriseControl.getInstance().openUrl(this, info);
					} else if (info != null) {
						AzadveriseControl.getInstance().startdownbySDK(this, info, true);
					}
					break;
				case 1:
					DownloadInfo d = TableDownload.getInstance(this).findById(appId);
					if (d != null && d.getApkPath() != null) {
						startActivity(AzadveriseControl.installIntent(Uri.fromFile(new File(d.getApkPath()))));
					}
					break;
				case 2:
					String pkg = info != null ? info.getDownpckageNmne()
							: TableRecommend.getInstance(this).getPackageNameById(appId);
					SysNotificationMgr.getInstance(this).startAPP(pkg);
					break;
				}
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
