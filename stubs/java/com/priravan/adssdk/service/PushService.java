// Stand-in for the ad SDK's missing com.priravan.adssdk.service.PushService: hands stored push ads (type 8) not yet shown to PushManager's observers.
package com.priravan.adssdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.control.DataPref;
import com.priravan.adssdk.control.PushManager;
import com.priravan.adssdk.control.SysNotificationMgr;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.model.AdverInfo;

public class PushService extends Service {
	public static final int PUSH_AD_TYPE = 8;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || intent.getIntExtra("EXTRA_OPT_TYPE", 0) != 1
				|| !AzadveriseControl.getInstance().isPush()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		PushManager.registerObserver(SysNotificationMgr.getInstance(getApplicationContext()));
		CommonTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (AdverInfo info : TableAdInfo.getInstance(PushService.this).findAll()) {
					if (info.getAdType() == PUSH_AD_TYPE && info.getEndtime() > System.currentTimeMillis() / 1000
							&& !DataPref.getInstance(PushService.this).getshowed(AzadveriseControl.getShowKey(info), false)) {
						PushManager.dispatch(info);
					}
				}
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
