/*
 * Shows a splash ad with a countdown, then opens the host app's real launcher activity, named by
 * the "launch_class" meta-data of this activity. init copies the stored ad rows, registers
 * download and install callbacks, loads the ad info and picks either the cached splash image or a
 * bundled fallback. It then starts background jobs: an ad request, the push service and image
 * downloads. A worker thread ticks the countdown through azHandler once a second and then calls
 * startapp, which uses isstart as a once-only guard so the launcher opens and this activity
 * finishes a single time. Tapping the image opens the ad's URL or starts its download, asking
 * first when not on plain Wi-Fi.
 */
package com.priravan.adssdk.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.control.AdDownloadManager;
import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.control.DataPref;
import com.priravan.adssdk.db.CurTableAdInfo;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.inter.AppInted;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.DownloadInfo;
import com.priravan.adssdk.model.InstallInterInfo;
import com.priravan.adssdk.model.RecommendAppInfo;
import com.priravan.adssdk.net.HttpEngine;
import com.priravan.adssdk.net.protocol.AdvertiseProtocol;
import com.priravan.adssdk.net.protocol.SendupProtocol;
import com.priravan.adssdk.service.PushService;
import com.priravan.adssdk.ui.View.AzadSplashView;
import com.priravan.adssdk.ui.View.ReminderView;
import com.priravan.adssdk.utils.SizeUtil;
import com.priravan.adssdk.utils.StorageUtils;
import com.priravan.common.net.Connectivity;
import com.priravan.common.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AdsSplshActivity extends MarketBaseActivity
		implements AdDownloadManager.DownloadObserver, AppInted {
	public final String LAYOUTNAME = "azad_spalsh";
	public final String TV_TIME = "azad_countdown";
	public final String TV_CLIK = "azad_clik";
	public final String RL_SPLASH = "azad_splsh";
	/**
	 * Message codes for azHandler: CODE_CHANGE_TIME updates the countdown label, and CODE_INIT_AD
	 * is accepted but does nothing.
	 */
	public final int CODE_CHANGE_TIME = 1;
	public final int CODE_INIT_AD = 2;
	private AzadSplashView mView ;
	/**
	 * Set once the launcher hand-off has happened or the user has left this screen. onPause,
	 * onDestroy and openAd set it, so a later onResume goes straight to the launcher and startapp
	 * does nothing.
	 */
	private boolean isstart = false;
	private AdverInfo splashInfo;
	private TextView tv_time;
	/**
	 * Seconds left on the countdown; the worker loop in changetime runs while it is above 0, and
	 * only the handler decrements it.
	 */
	private int count = 3;
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main looper and the worker's tick messages update tv_time on the UI thread.
	 */
	Handler azHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows the current value first and then decrements it, so a tick that arrives at 3
			// shows 3 and leaves 2.
			if (CODE_CHANGE_TIME == msg.what) {
				tv_time.setText(count+"");
				count --;
			}else if (CODE_INIT_AD == msg.what) {
				
			}
		};
	};
	private Bitmap bitmap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back after the user left (onPause set isstart), this skips the countdown and
		// hands off to the launcher directly.
		if (isstart) {
			azstartapp();
			finish();
		}
		changetime();

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Shows the start value, then a pooled worker sleeps one second per loop and posts a tick to
	 * azHandler. Once count reaches 0 it calls startapp(true) from that worker thread, not the UI
	 * thread.
	 */
	private void changetime() {
		tv_time.setText(count+"");
		CommonTaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				while (count > 0) {
					try {
						Thread.sleep(1000);
						azHandler.obtainMessage(CODE_CHANGE_TIME)
								.sendToTarget();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				startapp(true);
			}
		});
	}

	/**
	 * synchronized so the countdown worker and a tap on the title cannot both open the launcher:
	 * the first call sets isstart, and later calls see it set. If onPause, onDestroy or openAd
	 * already set isstart, this does nothing.
	 */
	private synchronized void startapp(boolean started) {
		if (!isstart) {
			isstart = started;
			azstartapp();
			finish();
		}
	}
	
	public void azstartapp() {
		azinit();

	}

	private void init() {
		// Copies every row of CurTableAdInfo into TableAdInfo, which isCurdown later queries by ad
		// id.
		TableAdInfo.getInstance(this).insertAll(
				CurTableAdInfo.getInstance(this).findAll());
		AdDownloadManager dManager = AdDownloadManager.getInstance(this);
		dManager.registerDownloadObserver(this);
		mInstallInterInfo = new InstallInterInfo(this, 1);
		AzadveriseControl.getInstance().registerInterface(mInstallInterInfo);
		StorageUtils.initExternalStorageDir(this);
		AzadveriseControl.getInstance().initAdInfo(this);
		// initAdInfo must run before this line, because splashInfo feeds getSplashImage, the
		// SendupProtocol request and the downloads below.
		splashInfo = AzadveriseControl.getInstance().getSplashInfo();
		// The view has to exist here because mView is styled right after.
		setContentView(createView());
		bitmap = getSplashImage(splashInfo);
		// The ad image is used only when it is cached and the network is up; then the view is
		// clickable and a SendupProtocol request for this ad goes out on a worker. Otherwise the
		// bundled azad_splsh.jpg is shown and the view is made non-clickable.
		if (bitmap != null&&AzadveriseControl.isNetAvailable(this)) {
			mView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			mView.setClickable(true);
			final SendupProtocol protocol = new SendupProtocol(AdsSplshActivity.this,1,splashInfo.getAdId(),splashInfo.getDownappID(),1);
			CommonTaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					protocol.request();
				}
			});
		} else {
			mView.setBackgroundDrawable(SizeUtil.getDrawable(this,
					"azad_splsh.jpg"));
			mView.setClickable(false);
		}
		getAdvdata();
		startPushService();
		// Prefetches images on one worker so onCreate does no network I/O: splash variants 1 and
		// 2, then the banner, the pop ad and the recommended-app icons.
		CommonTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				downloadLogoImage(splashInfo,1);
				downloadLogoImage(splashInfo,2);
				downloadLogoImage(AzadveriseControl.getInstance().getBannerInfo(),1);
				downloadLogoImage(AzadveriseControl.getInstance().getPopInfo(),1);
				downloadLogoImage(AzadveriseControl.getInstance().getreclist(AdsSplshActivity.this));
			}
		});
	}
	
	// Downloads the icon of each recommended app into adDir
	protected void downloadLogoImage(List<RecommendAppInfo> reclist) {
		if (reclist == null || reclist.size() < 0) {
			return;
		}
		for (RecommendAppInfo recInfo : reclist) {
			if (recInfo==null) {
				continue;
			}
			
			String url = recInfo.getAppIconUrl();
			InputStream is = null;
			try {
				String dir = null;
				File tmpFile = new File(dir, url.hashCode() + ".tmp");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				// The first element of the result is taken as the response stream; a null result
				// or null stream skips this app.
				Object[] objs = HttpEngine.downloadGet(this, url);
				if (objs != null) {
					is = (InputStream) objs[0];
				}
				if (is == null) {
					continue;
				}
				byte[] temp = new byte[1024];
				int i = 0;
				// The whole body is read into memory before anything is written to disk.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((i = is.read(temp)) != -1) {
					bos.write(temp, 0, i);
				}
				// Files are named by the URL's hashCode, so one URL always maps to the same file.
				// Writing to path.tmp and renaming afterwards keeps the final path from holding a
				// partly written image.
				String path = adDir + "/" + url.hashCode();
				tmpFile = new File(path + ".tmp");
				tmpFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(tmpFile);
				try {
					fos.write(bos.toByteArray(), 0, bos.size());
					File file = new File(path);
					tmpFile.renameTo(file);
				} finally {
					fos.close();
				}
				
				// Lets a registered listener redraw after each icon is saved.
				if (AzadveriseControl.getInstance().getmRefreshIcon()!=null) {
					AzadveriseControl.getInstance().getmRefreshIcon().refreshIcon();
				}
				
				LogUtils.e("write splash to file " + url.hashCode());
			} catch (Exception e) {
				LogUtils.e(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtils.e(e);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps a countdown thread that is still running from opening the launcher after this
		// screen is gone, because startapp checks this flag.
		isstart  = true;
	}
	private void getAdvdata() {
		CommonTaskExecutor.execute(new Runnable() {
			// The protocol object is built on the calling UI thread as the Runnable is created;
			// only request() runs on the worker.
			AdvertiseProtocol protocol = new AdvertiseProtocol(
					AdsSplshActivity.this);
			@Override
			public void run() {
				protocol.request();
			}
		});

	}

	private void startPushService() {
		Intent intentService = new Intent(this, PushService.class);
		// Passes operation type 1 to PushService.
		intentService.putExtra("EXTRA_OPT_TYPE", 1);
		startService(intentService);
	}

	public void openAd() {

	}

	/**
	 * Click handler for the splash image and its title. Setting isstart first stops the countdown
	 * from opening the app over the ad. Open type 1 opens the ad URL and leaves this activity
	 * open. Type 2 downloads at once on Wi-Fi that is not a listed hotspot gateway, and otherwise
	 * asks first through createDownDialog. Download types 1 and 3 go through the SDK, all others
	 * through the market.
	 */
	public void openAd(View v) {
		if (v.getId() == mView.getId() ) {
			if (splashInfo==null) {
				return;
			}
			isstart = true;
			if (1 == splashInfo.getAdOpenType()) {// gotoUrl
				AzadveriseControl.getInstance().openUrl(this, splashInfo);
				return;
			}else if (2 == splashInfo.getAdOpenType()) {
				if(Connectivity.getInstance(this).isWifiAvailable() && !isWifiAP()) {
					if (1 == splashInfo.getDowntype() || 3 == splashInfo.getDowntype()) {
						AzadveriseControl.getInstance().startdownbySDK(this, splashInfo,true);
					}else {
						AzadveriseControl.getInstance().startDownByMarket(this, splashInfo);
					}
					
					azstartapp();
					finish();
				}else {
					createDownDialog();
				}
			}
		}else if (v.getId()==mView.getLl_title().getId() ) {
			// Tapping the title skips the rest of the countdown through the same once-only guard.
			startapp(true);
		}
		
		
	}

	@Override
	protected void onPause() {
		// Leaving the screen, including for a browser or market opened by openAd, makes onResume
		// hand off to the launcher and makes the countdown end do nothing.
		isstart = true;
		super.onPause();
	}
	
	private void createDownDialog() {
		// Full-screen translucent dialog with a ReminderView centred on it, 420 scaled units wide,
		// over a nine-patch background.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		ReminderView view = new ReminderView(this);
		RelativeLayout contentView  = new RelativeLayout(this);
		contentView.setBackgroundDrawable(SizeUtil.getDrawable(this, "bg.9.png"));
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(SizeUtil.getspace(420, this), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentView.addView(view,rl);
		view.getBtn_ensure().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm starts the download the same way openAd does, opens the launcher, then
				// sets isstart so the countdown end won't open it again.
				if (1 == splashInfo.getDowntype() || 3 == splashInfo.getDowntype()) {
					AzadveriseControl.getInstance().startdownbySDK(AdsSplshActivity.this, splashInfo,true);
				}else {
					AzadveriseControl.getInstance().startDownByMarket(AdsSplshActivity.this, splashInfo);
				}
				azinit();
				isstart = true;
				finish();
				dialog.dismiss();
			}
		});
		
		view.getBtn_cancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the countdown has already run out, its startapp saw isstart set by openAd and
				// did nothing, so cancel must open the app itself. Otherwise, clearing isstart
				// lets the countdown end open it.
				if (count<=0) {
					azstartapp();
					finish();
				}else {
					isstart = false;
				}
				dialog.dismiss();
			}
		});
		
		
		dialog.setContentView(contentView);
		WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
		wl.gravity = Gravity.CENTER;
		dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setAttributes(wl);
		dialog.show();
	}
	private InstallInterInfo mInstallInterInfo;
	private View createView() {
		mView = new AzadSplashView(this);
		tv_time  = mView.gettimeText();
		return mView ;
	}

	/**
	 * Reads "launch_class" from this activity's manifest meta-data and starts that class in this
	 * package. Banner and pop ads are set up only when gettopActivity reports this package on top.
	 * A NameNotFoundException is only printed.
	 */
	public void azinit() {
		ActivityInfo actyInfo;
		try {
			actyInfo = getPackageManager().getActivityInfo(this.getComponentName(),
					PackageManager.GET_META_DATA);
			String launchAty=actyInfo.metaData.getString("launch_class");
			Intent intent = new Intent();
			intent.setClassName(this.getPackageName(), launchAty);
			startActivity(intent);
			if (getPackageName().equals(gettopActivity(this))) {
			AzadveriseControl.getInstance().azInitBanner(this,getResources().getConfiguration().orientation);
			AzadveriseControl.getInstance().azInitPopad(this);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the package of the top activity in the most recent task, or null when the task list
	 * is null.
	 */
	public String gettopActivity(Context context) {
        String topActivity = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (runningTaskInfos != null) {
                 
               topActivity = runningTaskInfos.get(0).topActivity.getPackageName();
            }
        return topActivity;
    }

	/**
	 * An ad counts as current when TableAdInfo holds a row with its id and ad type 1; null info
	 * gives false.
	 */
	private boolean isCurdown(DownloadInfo info) {
		if (null == info) {
			return false;
		}
		return isCurdown(info.getAid());
	}

	private boolean isCurdown(long id) {
		AdverInfo info = TableAdInfo.getInstance(this).getInfobyId(id);
		if (null != info && 1 == info.getAdType()) {
			return true;
		}
		return false;
	}

	/**
	 * The DownloadObserver callbacks are registered in init, but this screen reacts to none of
	 * them.
	 */
	@Override
	public void onDownloadCreated(DownloadInfo taskInfo) {
	}

	@Override
	public void onDownloadStateChanged(long[] taskAppIds, final int newStatus) {
	}

	@Override
	public void onDownloadProgressed(long appId, long downloadedBytes,
			long appSize) {

	}

	@Override
	public void onDownloadDeleted(long[] appIds) {

	}

	// Whether the current Wi-Fi gateway is one of the known hotspot gateways
	private boolean isWifiAP() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		if (dhcpInfo != null) {
			// The gateway is formatted as a dotted IPv4 string so it can be compared with the
			// stored strings; with no DHCP info the result is false.
			String ip = Formatter.formatIpAddress(dhcpInfo.gateway);
			String []aps = DataPref.getInstance(this).getWifiAPGateway();
			for (int i = 0; i < aps.length; i++) {
				if (aps[i].equals(ip)) {
					 return true;
				}
			}
		}
		return false;
	}

	@Override
	public void installedApp(String packname, int code, int type) {
		if (code == 1 ) {
			boolean isMarket =  "cn.goapk.market".equals(packname);
			if (isMarket) {
			}
		}
		
	}

}
