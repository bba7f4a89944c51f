// Stand-in for the ad SDK's missing com.priravan.adssdk.broadcast.ConnectionChangeReceiver: pauses running downloads when the network is gone.
package com.priravan.adssdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priravan.adssdk.control.AdDownloadManager;
import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.model.DownloadInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AzadveriseControl.isNetAvailable(context)) {
			return;
		}
		for (DownloadInfo info : TableDownload.getInstance(context).findAll()) {
			if (info.getDownloadState() == DownloadInfo.STATE_DOWNLOADING) {
				AdDownloadManager.getInstance(context).pauseDownload(info.getAid());
			}
		}
	}
}
