/*
 * Handles package-install broadcasts. It looks the package up among stored ads, then among
 * recommendations, to find a download id. It posts an install notice and, when that id maps to an
 * ad type, sends an install report in the background. Every registered install listener is then
 * told of the package, whatever the lookups found. Removal broadcasts are only printed.
 */
package com.priravan.adssdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.control.SysNotificationMgr;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.InstallInterInfo;
import com.priravan.adssdk.net.protocol.SendupProtocol;

/**
 * 接收应用安装和卸载广播
 */
public class AzbootBootReceiver extends BroadcastReceiver {
	public static final String MARKETPACKAGENAME = "cn.goapk.market";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 接收安装广播
		String installPackageName;
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data string reads package:<name>, so stripping the scheme leaves the bare
			// package name used as the lookup key.
			installPackageName = intent.getDataString().replace("package:", "")
					.trim();
			int adtype = TableAdInfo.getInstance(context)
					.getadTypeByPackagename(installPackageName);
			AdverInfo info = TableAdInfo.getInstance(context)
					.getAdInfoByPackagename(installPackageName);
			// -1 means not found; the recommend table is asked only when the ad table has no
			// match.
			long aid = -1;
			if (info == null) {
				aid = TableRecommend.getInstance(context).getIdbyPackageName(
						installPackageName);
			} else {
				aid = info.getDownappID();
			}
			if (aid != -1) {
				// 弹出安装通知
				SysNotificationMgr.getInstance(context).showInstalledNotity(
						aid);
				// 发送安装统计
				int type = AzadveriseControl.getInstance()
						.getTpyeByDownId(aid);
				// With no type there is no local ad id to report, so no report is sent; the
				// listener loop below still runs.
				if (type != -1) {
					long adId = TableAdInfo.getInstance(context)
							.getAdIdbytype(type);
					// The last argument is 5 for install reports, where push reports in
					// SysNotificationMgr pass 1.
					final SendupProtocol protocol = new SendupProtocol(context,
							type, adId, aid, 5);
					CommonTaskExecutor.execute(new Runnable() {

						@Override
						public void run() {
							protocol.request();
						}
					});
				}
			}
			// 通知安装监听者

			for (InstallInterInfo listener : AzadveriseControl.getInstance()
					.getInstalledlist()) {
				// adtype comes from the first lookup and is passed on even when no download id was
				// found.
				listener.mInted.installedApp(installPackageName,
						listener.code, adtype);
			}
		}
		// 接收卸载广播
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString();
			System.out.println("卸载了:" + packageName + "包名的程序");

		}

	}
}
