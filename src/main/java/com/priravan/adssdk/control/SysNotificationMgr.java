/*
 * Builds and posts status-bar notifications for ad downloads, installs and pushed ads, and hands
 * out the ids they are posted under. One shared instance, made by the first getInstance(Context),
 * holds the context, the NotificationManager and a reflected Notification.Builder.
 * getSystemNotification uses that builder where it exists and the old Notification constructor
 * otherwise. Download states go through refreshDownloading, installs through showInstalledNotity,
 * and pushes through onPushReceived, which sends a report and then picks a web-page or app notice
 * by open type. Download, install and web-page notices use ids from getPushNotificationId, so a
 * later notice with the same key replaces the earlier one; app pushes share PUSH_NOTIFY_ID.
 */
package com.priravan.adssdk.control;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.broadcast.ConnectionChangeReceiver;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.net.protocol.SendupProtocol;
import com.priravan.adssdk.service.OpenPushService;
import com.priravan.adssdk.utils.SizeUtil;
import com.priravan.common.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Implements PushManager.PushObserver so that pushed ads arrive in onPushReceived; onConnected
 * does nothing.
 */
public class SysNotificationMgr implements PushManager.PushObserver  {
	/**
	 * Fixed id for every app push notice, so each new one replaces the last.
	 */
	public static final int PUSH_NOTIFY_ID = 5;

	private DownloadStatus mStatus;
	/**
	 * Next id to hand out. It starts at 0xFFFF and is static, so every instance draws from one
	 * sequence.
	 */
	private static int sPushNotificationId = 0xFFFF;
	/**
	 * Maps an app, download or ad id to the notification id it was first given, so repeated calls
	 * reuse it.
	 */
	private HashMap<Long, Integer> mPushNotificationIdMap;
	private static final int ID_APP_MASK = 0xFFFF;
	private static final int ID_PUSH_MASK = 0x1FFFF;
	private static SysNotificationMgr mgr;

	/**
	 * Last notice built. The close case in refreshDownloading cancels only while this is non-null.
	 */
	private Notification mNotification;
	/**
	 * Launcher bitmap that refreshDownloading loads once and reuses; showPageNotify reloads it on
	 * each call.
	 */
	private Bitmap iconBp;
	private Context mContext;

	private NotificationManager mNotiMgr;

	/**
	 * Creates the instance on the first call only; later calls ignore their context.
	 */
	public static SysNotificationMgr getInstance(Context context) {
		if (mgr == null) {
			mgr = new SysNotificationMgr(context);
		}
		return mgr;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static SysNotificationMgr getInstance() {
		return mgr;
	}

	/**
	 * Tap target for a finished download, pointing at OpenPushService with option 1.
	 */
	PendingIntent mPendingIntent;
	/**
	 * Broadcast to ConnectionChangeReceiver, used as the tap target for start, progress and
	 * failure notices.
	 */
	PendingIntent mPendingDownload;

	public enum DownloadStatus {
		start, downloading, sucess, fail, close
	}

	/**
	 * A fresh builder is made on each getSystemNotification call, and the Method fields below are
	 * invoked on it.
	 */
	private Object mBuilder;
	/**
	 * Notification's nested Builder class; if it is null, every Method stays null and notices use
	 * the constructor path.
	 */
	private Class classBuilder;
	private Method setSmallIcon, setLargeIcon, setTicker, setWhen,
			setOngoing, setAutoCancel, setContentText, setContentTitle,
			setProgress, setContentIntent, setDeleteIntent,
			getNotification;
	private Constructor mConstructor;

	@SuppressLint("UseSparseArrays")
	public SysNotificationMgr(Context context) {
		mPushNotificationIdMap = new HashMap<Long, Integer>(4);
		if (context == null) {
			return;
		}
		mContext = context;
		Intent msgIntent = new Intent(context, ConnectionChangeReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
		// refreshed, and FLAG_IMMUTABLE stops receivers from changing it.
		mPendingDownload = PendingIntent.getBroadcast(context, 0, msgIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mNotiMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The builder is looked up only from API 14 up; below that every notice takes the
		// constructor path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {// 在高版本中才有系统提供的bulidnotifycation，不然用系统提供的
				classBuilder = null;
				Class<?> classNotification = Class
						.forName("android.app.Notification");
				Class[] clz = classNotification.getDeclaredClasses();
				for (int i = 0; i < clz.length; i++) {
					// Only Notification$Builder; other nested classes (BuilderRemoteViews) also contain "Builder".
					if (clz[i].getName().endsWith("$Builder")) {
						classBuilder = clz[i];
					}
				}
				// Without a Builder the constructor returns early, leaving mConstructor null.
				if (null == classBuilder) {
					return;
				}
				// Each method is looked up by exact signature. If one is missing, the exception is
				// logged and every field after it stays null. mConstructor is looked up last, so a
				// non-null mConstructor means every method was found.
				setSmallIcon = classBuilder.getMethod("setSmallIcon",
						new Class[] { int.class, int.class });
				setLargeIcon = classBuilder.getMethod("setLargeIcon",
						new Class[] { Bitmap.class });
				setTicker = classBuilder.getMethod("setTicker",
						new Class[] { CharSequence.class });
				setWhen = classBuilder.getMethod("setWhen",
						new Class[] { long.class });
				setOngoing = classBuilder.getMethod("setOngoing",
						new Class[] { boolean.class });
				setAutoCancel = classBuilder.getMethod("setAutoCancel",
						new Class[] { boolean.class });
				setContentText = classBuilder.getMethod("setContentText",
						new Class[] { CharSequence.class });
				setContentTitle = classBuilder.getMethod("setContentTitle",
						new Class[] { CharSequence.class });
				setProgress = classBuilder.getMethod("setProgress", new Class[] {
						int.class, int.class, boolean.class });
				setContentIntent = classBuilder.getMethod("setContentIntent",
						new Class[] { PendingIntent.class });
				setDeleteIntent = classBuilder.getMethod("setDeleteIntent",
						new Class[] { PendingIntent.class });
				getNotification = classBuilder.getMethod("getNotification",
						new Class[] {});
				mConstructor = classBuilder
						.getConstructor(new Class[] { Context.class });
			} catch (ClassNotFoundException e) {
				// Lookup failures are only logged; notices then come from the constructor path.
				LogUtils.e(e);
			} catch (NoSuchMethodException e) {
				LogUtils.e(e);
			} catch (IllegalArgumentException e) {
				LogUtils.e(e);
			}
		}
	}

	/**
	 * progress >= 0 adds a progress bar out of 100; -1 means none. On the builder path only
	 * FLAG_AUTO_CANCEL and FLAG_ONGOING_EVENT are honoured, so FLAG_NO_CLEAR takes effect only in
	 * the fallback.
	 */
	public Notification getSystemNotification(Bitmap icon, int flag, int progress,
			CharSequence tick, CharSequence conTitle, CharSequence conText,
			PendingIntent pending, int smallIconRes) {
		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// No constructor means the lookup failed or found no builder: the fallback below.
				mBuilder = mConstructor == null ? null : mConstructor.newInstance(mContext);
				if (mBuilder == null) {
					notification = new Notification(smallIconRes, tick,
							System.currentTimeMillis());
					notification.flags = flag;
					notification.setLatestEventInfo(mContext, conTitle,
							conText, pending);
					return notification;
				}
				// Null arguments are skipped, so the builder keeps its defaults for them.
				if (icon != null) {
					setLargeIcon.invoke(mBuilder, icon);
				}
				if (tick != null) {
					setTicker.invoke(mBuilder, tick);
				}
				// flag is compared for equality, so a combined value such as
				// AUTO_CANCEL|ONGOING_EVENT sets neither.
				if (flag == Notification.FLAG_AUTO_CANCEL) {
					setAutoCancel.invoke(mBuilder, true);
				} else if (flag == Notification.FLAG_ONGOING_EVENT) {
					setOngoing.invoke(mBuilder, true);
				}

				if (conTitle != null) {
					setContentTitle.invoke(mBuilder, conTitle);
				}
				// 清除contectText: a notification with a progress bar shows no text
				if (conText != null && progress < 0) {
					setContentText.invoke(mBuilder, conText);
				}
				// Example: progress 40 gives a determinate bar at 40 of 100; -1 skips the bar and
				// lets the content text through.
				if (progress >= 0) {
					setProgress.invoke(mBuilder, 100, progress, false);
				}
				if (pending != null) {
					setContentIntent.invoke(mBuilder, pending);
				}

				// The small icon goes straight into the icon field rather than through the
				// builder, and when is cleared to 0.
				notification = (Notification) getNotification.invoke(mBuilder);
				notification.icon = smallIconRes;
				notification.when = 0;

				return notification;
			} catch (IllegalArgumentException e) {
				LogUtils.e(e);
			} catch (IllegalAccessException e) {
				LogUtils.e(e);
			} catch (InvocationTargetException e) {
				LogUtils.e( e);
			} catch (InstantiationException e) {
				LogUtils.e(e);
			}
		}
		// Reached below API 14 or after any reflective failure. Here flag is stored whole, so
		// FLAG_NO_CLEAR applies.
		notification = new Notification(smallIconRes, tick,
				System.currentTimeMillis());
		notification.flags = flag;
		notification.setLatestEventInfo(mContext, conTitle, conText, pending);

		return notification;
	}

	/**
	 * Builds the notice for one download state and posts it under the notification id mapped from
	 * app_id. A null app_id does nothing.
	 */
	public void refreshDownloading(DownloadStatus status, int progress,
			String app_name, Long app_id) {
		if (app_id == null) {
			return;
		}
		// The launcher bitmap is loaded only once; the cast expects SizeUtil to return a
		// BitmapDrawable.
		if (iconBp == null) {
			Drawable drawable = SizeUtil.getDrawable(mContext, "ic_launcher.png");
			iconBp = ((BitmapDrawable) drawable).getBitmap();
		}
		mStatus = status;
		switch (status) {
		case start:
			// The start notice has only a ticker; with no title or text, the builder path shows an
			// empty body.
			mNotification = getSystemNotification(iconBp,
					Notification.FLAG_NO_CLEAR, -1, "开始下载" + app_name, null,
					null, mPendingDownload, android.R.drawable.stat_sys_download);
			break;
		case downloading:
			// The percent goes both to the bar and into the text, but on the builder path the text
			// is dropped because progress is at least 0.
			mNotification = getSystemNotification(iconBp,
					Notification.FLAG_NO_CLEAR, progress, null, "正在下载:"
							+ app_name, "当前进度" + progress + "%", mPendingDownload,
					android.R.drawable.stat_sys_download);
			break;
		case sucess:
			// On success the tap opens OpenPushService with option 1 instead of sending the
			// download broadcast.
			mPendingIntent = getPushPendingIntent(app_id, 1);
			mNotification = getSystemNotification(iconBp,
					Notification.FLAG_AUTO_CANCEL, -1, "下载成功", app_name + "下载完成",
					"点击安装", mPendingIntent, android.R.drawable.stat_sys_download_done);
			break;
		case fail:
			mNotification = getSystemNotification(iconBp,
					Notification.FLAG_AUTO_CANCEL, -1, "下载失败", "下载失败", null,
					mPendingDownload, android.R.drawable.stat_notify_error);
			break;
		case close:
				// Cancels only if a notice was built since the last close; clearing mNotification
				// then keeps the post below from running.
				if (mNotification != null) {
					// 关闭通知
					mNotiMgr.cancel(getPushNotificationId(app_id));
					mNotification = null;
				}
			break;
		}
		// Every other state posts here, replacing the earlier notice for the same app because its
		// id is reused.
		if (mNotification != null) {
			mNotiMgr.notify(getPushNotificationId(app_id), mNotification);
		}

	}

	/**
	 * Cancels by the mapped id; an app id not seen before gets a fresh id first, so nothing is
	 * cancelled.
	 */
	public void dismissNotification(long appID) {
		mNotiMgr.cancel(getPushNotificationId(appID));
	}

	/**
	 * Tap target for a pushed ad. OpenPushService receives the ad's open type, the option and the
	 * download id. The request code is the notification id, so each app keeps its own
	 * PendingIntent, and the timestamp action makes each intent distinct.
	 */
	public PendingIntent getPushPendingIntent(AdverInfo adverInfo, int typeOpt) {
		Intent intent = new Intent(mContext, OpenPushService.class);
		int notificationId = getPushNotificationId(adverInfo.getDownappID());
		if (adverInfo != null) {
			intent.putExtra("EXTRA_OPT_TYPE",
					adverInfo.getAdOpenType());
			intent.putExtra("TYPE_OPT", typeOpt);
			intent.putExtra("DOWN_APP_ID", adverInfo.getDownappID());
		}
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		return PendingIntent.getService(mContext, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Same target keyed by a known app id, with open type fixed at 2. Callers pass option 1 on
	 * download success, 2 after an install and 0 for app pushes.
	 */
	public PendingIntent getPushPendingIntent(long appID, int typeOpt) {
		int notificationId = getPushNotificationId(appID);
		Intent intent = new Intent(mContext, OpenPushService.class);
		intent.putExtra("EXTRA_OPT_TYPE", 2);
		intent.putExtra("TYPE_OPT", typeOpt);
		intent.putExtra("DOWN_APP_ID", appID);
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		return PendingIntent.getService(mContext, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Tries the ad table first, then the recommend table, and returns null when neither knows the
	 * id.
	 */
	private String getNameByID(long id) {

		AdverInfo info = TableAdInfo.getInstance(mContext).getInfobyId(id);
		if (info != null) {
			return TableAdInfo.getInstance(mContext).getInfobyId(id)
					.getDownappName();
		} else if (TableRecommend.getInstance(mContext).getAppNameById(id) != null) {
			return TableRecommend.getInstance(mContext).getAppNameById(id);
		} else {
			return null;
		}

	}

	/**
	 * Posts nothing when no name is found. Otherwise the tap opens OpenPushService with option 2,
	 * and vibration is the only default set.
	 */
	public void showInstalledNotity(long appId) {
		Drawable drawable = SizeUtil.getDrawable(mContext, "ic_launcher.png");
		Bitmap iconBp = ((BitmapDrawable) drawable).getBitmap();
		PendingIntent pendingIntent;
		String app_name = getNameByID(appId);
		if (!TextUtils.isEmpty(app_name)) {
			pendingIntent = getPushPendingIntent(appId, 2);
			mNotification = getSystemNotification(iconBp,
					Notification.FLAG_AUTO_CANCEL, -1, "安装成功", app_name + "安装完成",
					"点击打开", pendingIntent,
					android.R.drawable.stat_sys_download_done);
			mNotification.defaults = Notification.DEFAULT_VIBRATE;
			mNotiMgr.notify(getPushNotificationId(appId), mNotification);
		}
	}

	/**
	 * Returns the id first given to pushId, or else the next value of the shared counter. Example:
	 * the first call returns 0xFFFF (65535) and leaves the counter at 65536. When the value handed
	 * out reaches 0x1FFFF (131071), a warning is logged, the counter goes back to 0xFFFF, and this
	 * call gets 0.
	 */
	private synchronized int getPushNotificationId(long pushId) {
		synchronized (mPushNotificationIdMap) {
			Integer notiId = mPushNotificationIdMap.get(pushId);
			if (notiId != null) {
				return notiId;
			}
			notiId = sPushNotificationId++;
			if (notiId >= ID_PUSH_MASK) {
				LogUtils.w("More than "
						+ ID_PUSH_MASK
						+ " notification ID for push message were dispatched. Is it normal?");
				sPushNotificationId = ID_APP_MASK;
				notiId = 0;
			}
			mPushNotificationIdMap.put(pushId, notiId);
			return notiId;
		}
	}


	@Override
	public void onConnected() {
	}

	/**
	 * A null ad is ignored. The report passes the ad type minus one and -1 as the download id.
	 * Open type 1 then shows a web-page notice, 2 shows an app notice, and any other value shows
	 * nothing.
	 */
	@Override
	public void onPushReceived(AdverInfo adverInfo) {
		if (adverInfo != null) {
			// 发送推送统计
			final SendupProtocol protocol = new SendupProtocol(mContext, adverInfo.getAdType() - 1,
					adverInfo.getAdId(), -1, 1);
			CommonTaskExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					protocol.request();
					
				}
			});
			
			switch (adverInfo.getAdOpenType()) {
			case 1:
				notifyWebPagePushInfo(adverInfo);
				break;
			case 2:
				notifyAppPushInfo(adverInfo);
				break;
			default:
				break;
			}
		}
	}

	public void notifyAppPushInfo(AdverInfo pushInformation) {
		showAppNotify(pushInformation);
	}

	private void notifyWebPagePushInfo(AdverInfo pushInformation) {

		showPageNotify(pushInformation);

	}

	/**
	 * Ticker and title both use getAd_picture_1, and the text uses getAd_picture_2. The notice is
	 * keyed by the ad id, not the download id, and is then recorded through putCurrentshowwed.
	 */
	private void showPageNotify(AdverInfo adverInfo) {

		Drawable drawable = SizeUtil.getDrawable(mContext, "ic_launcher.png");
		iconBp = ((BitmapDrawable) drawable).getBitmap();

		PendingIntent pendingIntent = getPushPendingIntent(adverInfo, 0);
		mNotification = getSystemNotification(iconBp,
				Notification.FLAG_AUTO_CANCEL, -1, adverInfo.getAd_picture_1(),
				adverInfo.getAd_picture_1(), adverInfo.getAd_picture_2(),
				pendingIntent, android.R.drawable.stat_notify_chat);

		mNotification.defaults = Notification.DEFAULT_VIBRATE;
		mNotiMgr.notify(getPushNotificationId(adverInfo.getAdId()),
				mNotification);
		AzadveriseControl.getInstance().putCurrentshowwed(mContext, adverInfo);
	}

	/**
	 * Taps open OpenPushService with option 0 for the download id. The notice is posted under
	 * PUSH_NOTIFY_ID, so each app push replaces the previous one.
	 */
	private void showAppNotify(AdverInfo adverInfo) {

		Drawable drawable = SizeUtil.getDrawable(mContext, "ic_launcher.png");
		Bitmap iconBp = ((BitmapDrawable) drawable).getBitmap();

		PendingIntent pendingIntent;

		pendingIntent = getPushPendingIntent(adverInfo.getDownappID(), 0);
		mNotification = getSystemNotification(iconBp,
				Notification.FLAG_AUTO_CANCEL, -1, adverInfo.getAd_picture_1(),
				adverInfo.getAd_picture_1(), adverInfo.getAd_picture_2(),
				pendingIntent, android.R.drawable.stat_notify_chat);

		mNotification.defaults = Notification.DEFAULT_VIBRATE;
		mNotiMgr.notify(PUSH_NOTIFY_ID, mNotification);
		AzadveriseControl.getInstance().putCurrentshowwed(mContext, adverInfo);

	}

	/**
	 * Opens the package's launch activity in a new task. Any failure is swallowed, including a
	 * package with no launch intent, where getLaunchIntentForPackage returns null.
	 */
	public void startAPP(String appPackageName) {
		try {
			Intent intent = mContext.getPackageManager()
					.getLaunchIntentForPackage(appPackageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

		} catch (Exception e) {
		}
	}
}
