/*
 * Runs the SDK's ad slots: initAdInfo loads the stored ads from TableAdInfo, filters each through
 * getIsSetInfo and keeps one AdverInfo per slot (splash, pop for types 2 to 4, banner, text link,
 * and the type 7 market-app record), plus an application context per slot. The azInit methods and
 * adonclik then show or act on those ads: showAdvertise reports an impression, marks the ad as
 * shown in DataPref and starts the matching activity or view, while openAdvertise opens a URL or
 * starts a download through AdDownloadManager or a market app. As a DownloadObserver, the class
 * turns download callbacks into toasts, notifications and report requests, mapping app ids back to
 * ad types with getTpyeByDownId. initAdInfo must run first, because the download callbacks read
 * tables and notifications through splashContext, which it sets.
 */
package com.priravan.adssdk.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priravan.adssdk.async.CommonTaskExecutor;
import com.priravan.adssdk.broadcast.AzbootBootReceiver;
import com.priravan.adssdk.db.TableAdInfo;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.inter.AppInted;
import com.priravan.adssdk.inter.RefreshIcon;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.AppInfo;
import com.priravan.adssdk.model.DownloadInfo;
import com.priravan.adssdk.model.InstallInterInfo;
import com.priravan.adssdk.model.RecommendAppInfo;
import com.priravan.adssdk.net.protocol.SendupProtocol;
import com.priravan.adssdk.ui.AdDialogActivity;
import com.priravan.adssdk.ui.AdsbinnerActivity;
import com.priravan.adssdk.ui.BaseWebActivity;
import com.priravan.adssdk.ui.LitterBanner;
import com.priravan.adssdk.ui.View.ReminderView;
import com.priravan.adssdk.utils.SizeUtil;
import com.priravan.common.net.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class AzadveriseControl implements AdDownloadManager.DownloadObserver,AppInted{
	/**
	 * Compared with getAdOpenType(), not with ad types: open type 1 means the ad opens a URL
	 * (openAdvertise to openUrl), and open type 2 means it downloads an app.
	 */
	public static final int APLASH_CODE=1;
	/**
	 * Application context set by initAdInfo. The download callbacks use it for every table and
	 * notification lookup, whatever the slot.
	 */
	private Context splashContext;
	private Context popContext;
	private Context bannerContext;
	private Context anzhiContext;
	private Context tlinkContext;
	/**
	 * Stored by azInitBanner and exposed by the getter; nothing in this class reads it.
	 */
	private int bannerScreen;
	private String channel;
	private TextView tlink_tx;
	private ImageView tlink_iv;
	private LinearLayout tlink_ly;
	/**
	 * Switches set together by azsetadverise. Of these, only textlink is read in this class, in
	 * azInitTextLink.
	 */
	private boolean fullscreenad=true;
	private boolean textlink=true;
	private boolean push=true;
	private boolean dialog=true; 
	private boolean suspension=true;
	private boolean banner=true;
	/**
	 * Created lazily by the first getInstance call and reused afterwards.
	 */
	private static AzadveriseControl mAzadveriseControl;
	private AdverInfo splashInfo;
	private AdverInfo popInfo;
	private AdverInfo tlinkInfo;
	private AdverInfo bannerInfo;
	private AdverInfo anzhiInfo;
	/**
	 * Ad types whose market download had to wait for the market app itself to be installed.
	 * installedApp replays them once that package arrives.
	 */
	private List<Integer> downbyMarker=new ArrayList<Integer>();
	/**
	 * Install listeners. The constructor always adds mInstallInterInfo, which wraps this instance
	 * with the value 2.
	 */
	private List<InstallInterInfo> list = new ArrayList<InstallInterInfo>();
	/**
	 * When false, a finished download (state 5) also calls showAdvertise for the ad type of the
	 * first reported app id.
	 */
	public static boolean isforum=true;
	/**
	 * Recommended apps for a type 2 pop ad, loaded by initrecAppInfo from TableRecommend using
	 * that ad's id.
	 */
	private List<RecommendAppInfo> reclist;
	private RefreshIcon mRefreshIcon;
	/**
	 * Bound to the looper of the thread that builds the singleton. Toasts, view changes and
	 * notification updates from download callbacks are posted through it.
	 */
	private Handler mHandler=new Handler();
	private InstallInterInfo mInstallInterInfo = new InstallInterInfo(this, 2);
	public static AzadveriseControl getInstance(){
		if(mAzadveriseControl==null){
			mAzadveriseControl=new AzadveriseControl();
		}
		return mAzadveriseControl;
	}
	
	public AzadveriseControl(){
		registerInterface(mInstallInterInfo);
	}
	
	/**
	 * Does nothing until initAdInfo has set bannerInfo. The passed context, which must be an
	 * Activity for inline banners (banner type 3), is used to show the ad. Only its application
	 * context is kept for later download callbacks.
	 */
	public void azInitBanner(Context mContext,final int bannerScreen){
		if(bannerInfo!=null){
			chooseAdType(mContext,bannerInfo);
			bannerContext=mContext.getApplicationContext();
			this.bannerScreen=bannerScreen;
		}
	}
	
	public void azInitPopad(Context mContext){
		if(popInfo!=null){
			popContext=mContext.getApplicationContext();
			// Types 2 and 3 always go straight to showAdvertise. Type 4 goes through chooseAdType,
			// which on wifi may only pre-download. Any other type does nothing.
			switch(popInfo.getAdType()){
			case 2:
				showAdvertise(mContext,popInfo);
				break;
			case 3:
				showAdvertise(mContext,popInfo);
				break;
			case 4:
				chooseAdType(mContext,popInfo);
				break;
			}
		}
	}
	
	/**
	 * With any null argument this only logs. Otherwise it needs the textlink switch on and a
	 * loaded tlinkInfo, keeps the views for later use by showAdvertise and adonclik, and lets
	 * chooseAdType decide whether the layout becomes visible.
	 */
	public void azInitTextLink(final Context mContext,LinearLayout ly,TextView tv,ImageView iv){
		if(tv==null||iv==null||ly==null||mContext==null){
			Log.e("ERROER", "参数为空");
		}else{
		if(textlink&&tlinkInfo!=null){
			tlink_tx=tv;
			tlink_iv=iv;
			tlink_ly=ly;
			tlinkContext=mContext.getApplicationContext();
		View.OnClickListener listener=new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The layout and the image are matched by view id, so they need different ids;
					// if both had the same id, the image would act as the ad instead of closing
					// it.
					if(v.getId()==tlink_ly.getId()){
						adonclik(v,mContext,tlinkInfo);
					}else if(v.getId()==tlink_iv.getId()){
						tlink_ly.setVisibility(View.GONE);
					}
				}
			};
			tlink_ly.setOnClickListener(listener);
			tlink_iv.setOnClickListener(listener);
			// The link text comes from the ad's getAd_picture_1 field as stored.
			tlink_tx.setText(tlinkInfo.getAd_picture_1());
			chooseAdType(mContext,tlinkInfo);
		}
		}
	}
	
	/**
	 * Shows at once when the ad opens a URL, or its downtype is 1 or 5. Otherwise, open type 2
	 * goes to downedAdvertise, which on wifi starts a silent pre-download instead of showing. For
	 * example, open type 2 with downtype 3 is pre-downloaded, while open type 2 with downtype 5 is
	 * shown. Any other combination does nothing.
	 */
	private void chooseAdType(Context mContext,AdverInfo info){
		if(APLASH_CODE==info.getAdOpenType()||
		   1==info.getDowntype()||5==info.getDowntype()){
			showAdvertise(mContext,info);
		}else if(2==info.getAdOpenType()){
			downedAdvertise(mContext, null, info);
		}
	}
	
	/**
	 * Click handling: with no mobile or wifi connection it only shows a toast. Open type 1 opens
	 * the URL, and open type 2 downloads with auto-install.
	 */
	private void openAdvertise(Context mContext,AdverInfo info){
		if(!isNetAvailable(mContext)){
			showToast(mContext,"网络连接失败，请稍后重试");
		}else if(APLASH_CODE==info.getAdOpenType()){
			openUrl(mContext, info);
		}else if(2==info.getAdOpenType()){
			startdown(mContext,info, true);
		}
	}
	
	/**
	 * State 5 in TableDownload, the same state downedAdvertise treats as ready to show, goes
	 * straight to the SDK downloader even off wifi and even for market-type ads. On plain wifi the
	 * download starts at once. On mobile data or a listed hotspot, the user is asked first through
	 * createDownDialog.
	 */
	private void startdown(Context mContext,AdverInfo info,boolean autoInstall){
		if(info!=null){
			if(5==TableDownload.getInstance(mContext).getstatebyID(info.getDownappID())){
				startdownbySDK(mContext,info, true);
			}else if(iswifi(mContext)){
				doDownload(mContext,info);    
			}else{
				createDownDialog(mContext, info);
			}
		}
	}
	
	private void doDownload(Context mContext,AdverInfo info){
		// Downtype 5 is delivered through the market app; every other downtype goes to
		// AdDownloadManager with auto-install on.
		if(5==info.getDowntype()){
			startDownByMarket(mContext,info);
		}else{
			startdownbySDK(mContext, info, true);
		}
	}
	
	/**
	 * Builds a full-screen translucent dialog holding a ReminderView. SizeUtil.getspace is given
	 * mContext cast to Activity, so this must be called with an Activity context.
	 */
	private void createDownDialog(final Context mContext,final AdverInfo info){
		final Dialog downDialog=new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		ReminderView view = new ReminderView(mContext);
		RelativeLayout contentView=new RelativeLayout(mContext);
		contentView.setBackgroundDrawable(SizeUtil.getDrawable(mContext, "bg.9.png"));
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(SizeUtil.getspace
				(420,(Activity)mContext),android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentView.addView(view,rl);
		view.getBtn_cancel().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					downDialog.dismiss();
					// Cancel also finishes the host Activity, except for text links (type 6) and
					// inline banners (type 5 with banner type 3), which sit inside the host app's
					// own screen.
					if(info.getAdType()!=6){
					    if(!(info.getAdType()==5&&info.getBannerType()==3)){
					    	if (mContext instanceof Activity) {
						           ((Activity) mContext).finish();
						       }
						}
					}
				}
			});
		view.getBtn_ensure().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Confirm starts the download the same way as the wifi path, and then closes
					// the dialog.
					doDownload(mContext, info);
					downDialog.dismiss();
				}
			});
		downDialog.setContentView(contentView);
		// Centres the dialog window and stretches it to fill the screen, so the translucent theme
		// covers everything behind it.
		WindowManager.LayoutParams wl=downDialog.getWindow().getAttributes();
		wl.gravity=Gravity.CENTER;
		downDialog.getWindow().setLayout(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		downDialog.getWindow().setAttributes(wl);
		downDialog.show();
	}
	
	/**
	 * Ignores the call if any argument is null. Otherwise it sends a click report (operation 2) on
	 * CommonTaskExecutor without waiting, then opens the ad. For a text link it also hides the
	 * layout on mHandler, so tlink_ly must have been set by azInitTextLink.
	 */
	public void adonclik(View v,final Context mContext,final AdverInfo info){
		if(info!=null&&v!=null&&mContext!=null){
			final SendupProtocol protocol=new SendupProtocol(mContext, 
					info.getAdType(),info.getAdId(),info.getDownappID(),2);
			CommonTaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					protocol.request();
				}
			});
			openAdvertise(mContext,info);
			if(info.getAdType()==6){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						tlink_ly.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	/**
	 * Maps a slot type to its stored ad; types 2 to 4 all use popInfo. Type 7 and unknown types do
	 * nothing, and an empty slot passes null, which the other overload ignores.
	 */
	public void adonclik(View v,final Context mContext,final int type){
		switch(type){
		case 1:
			adonclik(v,mContext,splashInfo);
			break;
		case 2:
			adonclik(v,mContext,popInfo);
			break;
		case 3:
			adonclik(v,mContext,popInfo);
			break;
		case 4:
			adonclik(v,mContext,popInfo);
			break;
		case 5:
			adonclik(v,mContext,bannerInfo);
			break;
		case 6:
			adonclik(v,mContext,tlinkInfo);
			break;
		}
	}
	
	/**
	 * info must not be null. If the app is not yet in state 5 and the device is on plain wifi, the
	 * download starts silently without auto-install, with the given observer (null when called
	 * from chooseAdType), and nothing is shown. In every other case the ad is shown.
	 */
	public void downedAdvertise(Context mContext,AdDownloadManager.DownloadObserver observer,AdverInfo info){
		long appId=info.getDownappID();
		if(TableDownload.getInstance(mContext).getstatebyID(appId)!=5){
			if(iswifi(mContext)){
				startdownbySDK(mContext,info,observer,false);
			}else if(!iswifi(mContext)){
				showAdvertise(mContext,info);
			}
		}else{
			showAdvertise(mContext,info);
		}
	}
	
	/**
	 * Used after a download finishes. getCurrentshowed defaults to true here, so an ad with no
	 * stored session flag counts as already shown and stays hidden. initAdInfo writes false for
	 * every stored ad, which makes the key exist.
	 */
	private void showAdvertise(int type){
		AdverInfo info=getAdverInfo(type);
		Context mContext=getAdverContext(type);
		if(info!=null&&mContext!=null){
			 if(!DataPref.getInstance(mContext).getCurrentshowed(getShowKey(info), true)){
			 showAdvertise(mContext, info);
			 }
		}
	}
	
	/**
	 * Types 2, 3 and 4 share popInfo. Type 7 and unknown types return null, although
	 * getAdverContext does map type 7.
	 */
	public AdverInfo getAdverInfo(int type){
		AdverInfo info=null;
		switch(type){
		case 1:
			info=splashInfo;
			break;
		case 2:
			info=popInfo;
			break;
		case 3:
			info=popInfo;
			break;
		case 4:
			info=popInfo;
			break;
		case 5:
			info=bannerInfo;
			break;
		case 6:
			info=tlinkInfo;
			break;
		}
		return info;
	}
	
	public Context getAdverContext(int type){
		Context context=null;
		switch(type){
		case 1:
			context=splashContext;
			break;
		case 2:
			context=popContext;
			break;
		case 3:
			context=popContext;
			break;
		case 4:
			context=popContext;
			break;
		case 5:
			context=bannerContext;
			break;
		case 6:
			context=tlinkContext;
			break;
		case 7:
			context=anzhiContext;
			break;
		}
		return context;
	}
	
	/**
	 * True when either a mobile or a wifi connection is available, as reported by Connectivity.
	 */
	public static boolean isNetAvailable(Context context) {
        return  Connectivity.getInstance(context).isMobileAvailable()
                || Connectivity.getInstance(context).isWifiAvailable();
    }
	
	/**
	 * Offline, nothing happens. Online, an impression report (operation 1) is always sent first,
	 * even when the rules below then skip showing. info is used before the null check, so callers
	 * must pass a non-null ad.
	 */
	private void showAdvertise(final Context mContext,final AdverInfo info){
		if(isNetAvailable(mContext)){
			final SendupProtocol protocol=new SendupProtocol(mContext, 
					info.getAdType(),info.getAdId(),info.getDownappID(),1);
			CommonTaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					protocol.request();
				}
			});
			if(mContext!=null&&info!=null){
			// Passes when the ad was never shown before, or its show type is not 1. Show type 1
			// therefore appears at most once across sessions.
			if(!DataPref.getInstance(mContext).getshowed(getShowKey(info), false)||1!=info.getShowTpye()){
			// Session flag, cleared by initAdInfo: an ad is shown at most once per session. It is
			// set before any activity starts, so a repeated call cannot open a second copy.
			if(!DataPref.getInstance(mContext).getCurrentshowed(getShowKey(info), false)){
				putCurrentshowwed(mContext,info);
				// showAdvertise(int) passes the stored application context, which needs a new task.
				int newTask=mContext instanceof Activity?0:Intent.FLAG_ACTIVITY_NEW_TASK;
				switch(info.getAdType()){
				case 1:
					// Splash is only marked as shown here; nothing is started for it.
					break; 
				case 2:
				    // The pop dialog for type 2 starts even if the advertised app is installed.
				    // Types 3 to 6 first skip apps already installed at this version code.
				    Intent intent=new Intent(mContext,AdDialogActivity.class);
				    intent.addFlags(newTask);
				    mContext.startActivity(intent);
					break;
				case 3:
					if(!AppManager.getInstance(mContext).isInstalled(info.getDownpckageNmne(),info.getDownappVersionCode())){
						Intent dialogintent=new Intent(mContext,AdDialogActivity.class);
						dialogintent.addFlags(newTask);
					    mContext.startActivity(dialogintent);
					}
				    break;
				case 4:
					if(!AppManager.getInstance(mContext).isInstalled(info.getDownpckageNmne(),info.getDownappVersionCode())){
						Intent dialogintent=new Intent(mContext,AdDialogActivity.class);
						dialogintent.addFlags(newTask);
					    mContext.startActivity(dialogintent);
					}
					break;
				case 5:
					 if(!AppManager.getInstance(mContext).isInstalled(info.getDownpckageNmne(),info.getDownappVersionCode())){
					// Banner type 3 is added inside the host screen, so only an Activity context
					// shows it; the stored application context shows nothing.
					if(info.getBannerType()==3){
						if(mContext instanceof Activity){
						LitterBanner litterBanner=new LitterBanner(info,mContext);
						litterBanner.addtext((Activity)mContext);
						}
					}
					else{
						Intent binnerintent=new Intent(mContext,AdsbinnerActivity.class);
						binnerintent.addFlags(newTask);
				    mContext.startActivity(binnerintent);
				    }
				    	}
				    break;
				// Needs tlink_ly from azInitTextLink. The layout is made visible on the handler
				// thread and the ad is marked as shown again there.
				case 6:
					if(!AppManager.getInstance(mContext).isInstalled(info.getDownpckageNmne(),info.getDownappVersionCode())){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									tlink_ly.setVisibility(View.VISIBLE);
									putCurrentshowwed(mContext,info);
								}
							});
					}
					break;
				}
			    }
		    }
			}
		}
	}
	
	/**
	 * Duplicates are not filtered: adding the same listener twice stores it twice, and
	 * unRegisterInterface removes one copy per call.
	 */
	public void registerInterface(InstallInterInfo interInfo) {
		list.add(interInfo);
	}

	public void unRegisterInterface(InstallInterInfo interInfo) {
		if (interInfo != null) {
			list.remove(interInfo);
		}
	}
	
	/**
	 * Returns the live list itself, so callers' changes affect registration.
	 */
	public List<InstallInterInfo> getInstalledlist(){
		return list;
	}
	
	/**
	 * Registers this class as observer on every call, even when info is null and nothing is
	 * downloaded. The ad type stored in AppInfo is what later callbacks read back through
	 * getAdtype to find the slot.
	 */
	public void startdownbySDK(Context mContext,AdverInfo info, boolean autoInstall){
		AdDownloadManager dManager = AdDownloadManager
				.getInstance(mContext);
		dManager.registerDownloadObserver(this);
		AppInfo mAppInfo=new AppInfo();
		if (info != null) {
			mAppInfo.setAppName(info.getDownappName());
			mAppInfo.setPackageName(info.getDownpckageNmne());
			mAppInfo.setIntegrateUrl(info.getDownUrl());
			mAppInfo.setAid(info.getDownappID());
			mAppInfo.setAppSize(info.getDownSize());
			mAppInfo.setAdtpye(info.getAdType());
			dManager.setIsautoInstall(autoInstall);
			dManager.checkAndDownload(mContext,mAppInfo);
		}
	}
	
	public void startdownbySDK(Context mContext,RecommendAppInfo info,AdDownloadManager.DownloadObserver observer){
		// Blocked only when offline and the app is not already in state 5. popInfo must be loaded,
		// because its ad type tags the download. With a type 2 pop ad, onDownloadCreated then
		// looks up the app name in TableRecommend.
		if(!isNetAvailable(mContext)&&TableDownload.getInstance(mContext).getstatebyID(info.getAppid())!=5){
			Toast.makeText(mContext, "网络连接失败，请稍后重试", Toast.LENGTH_LONG).show();
		}else{
		AdDownloadManager dManager = AdDownloadManager
				.getInstance(mContext);
		dManager.registerDownloadObserver(observer);
		dManager.registerDownloadObserver(this);
		AppInfo mAppInfo=new AppInfo();
		if (info != null) {
			mAppInfo.setAppName(info.getAppname());
			mAppInfo.setPackageName(info.getAppPackageName());
			mAppInfo.setIntegrateUrl(info.getAppdownUrl());
			mAppInfo.setAid(info.getAppid());
			mAppInfo.setAppSize(info.getAppsize());
			mAppInfo.setAdtpye(popInfo.getAdType());
			dManager.checkAndDownload(mContext,mAppInfo);
		}
		}
	}
	
	/**
	 * Same mapping as the auto-install overload, but also registers the caller's observer.
	 * downedAdvertise uses it with auto-install off for silent pre-downloads.
	 */
	public void startdownbySDK(Context mContext,AdverInfo info,AdDownloadManager.DownloadObserver observer, boolean autoInstall){
		AdDownloadManager dManager = AdDownloadManager.getInstance(mContext);
		dManager.registerDownloadObserver(observer);
		dManager.registerDownloadObserver(this);
		AppInfo mAppInfo=new AppInfo();
		if (info != null) {
			mAppInfo.setAppName(info.getDownappName());
			mAppInfo.setPackageName(info.getDownpckageNmne());
			mAppInfo.setIntegrateUrl(info.getDownUrl());
			mAppInfo.setAid(info.getDownappID());
			mAppInfo.setAppSize(info.getDownSize());
			mAppInfo.setAdtpye(info.getAdType());
			dManager.setIsautoInstall(autoInstall);
			dManager.checkAndDownload(mContext,mAppInfo);
        }
	}
	
	public void startDownByMarket(Context mContext,AdverInfo info){
		// Kept so that getAdverContext(7) can find a context for callbacks about the market app's
		// own download.
		anzhiContext=mContext.getApplicationContext();
		// With the market package installed, a deep link for the app id opens it there. Otherwise
		// the ad type is queued and the market app itself (anzhiInfo) is downloaded with
		// auto-install, and installedApp resumes the queued types once it is installed.
		if(AppManager.getInstance(mContext).isInstalled("cn.goapk.market")){
			Intent intent = new Intent();
			  intent.setData(Uri.parse("anzhimarket://details?id="+info.getDownappID()+"&flag=1"));
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  mContext.startActivity(intent);
		}else{
			downbyMarker.add(info.getAdType());
		    startdownbySDK(mContext,anzhiInfo, true);
		}
	}
	
	/**
	 * Returns only recommended apps not yet installed at their listed version. Returns null rather
	 * than an empty list when reclist is missing or empty, or when every entry is installed.
	 */
	public List<RecommendAppInfo> getreclist(Context mContext){
		List<RecommendAppInfo> list=new ArrayList<RecommendAppInfo>();
		if(reclist!=null&&reclist.size()>=1){
			for(RecommendAppInfo info:reclist){
				if(!AppManager.getInstance(mContext).isInstalled(info.getAppPackageName(),info.getAppVersion())){
					list.add(info);
				}
			}
		}else{
			return null;
		}
		return list.size()<=0?null:list;
	}
	
	/**
	 * URL type 1 opens the in-app BaseWebActivity. Type 2 asks the system to view the URL and
	 * falls back to BaseWebActivity if startActivity throws, for example when no app handles it.
	 * Other types do nothing. The parameter takes the ad of any slot.
	 */
	public void openUrl(Context mContext,AdverInfo tlinkInfo){
		if(1==tlinkInfo.getAdOpenUrlType()){
			Intent intent = new Intent(mContext,BaseWebActivity.class);
			  intent.putExtra("url", tlinkInfo.getAdOpenUrl());
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  mContext.startActivity(intent);
		}else if(2==tlinkInfo.getAdOpenUrlType()){
			try{
			  Intent intent = new Intent();
			  intent.setAction(Intent.ACTION_VIEW);
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  Uri url = Uri.parse(tlinkInfo.getAdOpenUrl());
			  intent.setData(url);
			  mContext.startActivity(intent);
			}catch(Exception e){
				Intent intent = new Intent(mContext,BaseWebActivity.class);
				  intent.putExtra("url", tlinkInfo.getAdOpenUrl());
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Plain wifi only: a gateway on the DataPref hotspot list counts as not wifi, so downloads
	 * there go through the confirmation dialog instead of starting at once.
	 */
	public boolean iswifi(Context mContext){
		return Connectivity.getInstance(mContext).isWifiAvailable()&&!isWifiAP(mContext);
	}
	
	// true when the wifi gateway is one of the known hotspot gateways
	private boolean isWifiAP(Context mContext) {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		if (dhcpInfo != null) {
			// Formatter turns the gateway int from DhcpInfo into a dotted string, which is then
			// compared with each stored string. The stored array must not be null.
			String ip = Formatter.formatIpAddress(dhcpInfo.gateway);
			String[] aps = DataPref.getInstance(mContext).getWifiAPGateway();
			for (int i = 0; i < aps.length; i++) {
				if (aps[i].equals(ip)) {
					return true;
				}
			}
		}
		return false;
	}
	  
	/**
	 * splashContext is null only before the first call, so the receiver is registered once per
	 * process. Every call reloads all stored ads, clearing each ad's session flag first. Slots are
	 * not reset: a slot with no passing ad keeps its earlier value. Types 2 to 4 share popInfo, so
	 * the last passing one wins.
	 */
	public void initAdInfo(Context mContext){
		// PACKAGE_ADDED reaches no manifest receiver at targetSdk 26+, so the first call registers
		// the install receiver at run time, once for the process.
		if(splashContext==null){
			IntentFilter filter=new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			mContext.getApplicationContext().registerReceiver(new AzbootBootReceiver(), filter);
		}
		splashContext=mContext.getApplicationContext();
		List<AdverInfo> listInfos=TableAdInfo.getInstance(mContext).findAll();
		if(listInfos!=null){
		for(AdverInfo info:listInfos){
			clearCurrentshowed(mContext, info);
			switch(info.getAdType()){
			case 1:
				if(getIsSetInfo(info,mContext)){
				splashInfo=info;
				}
				break;
			case 2:
				if(getIsSetInfo(info,mContext)){
					popInfo=info;
			    	initrecAppInfo(mContext,info);
				}
				break;
			case 3:
				if(getIsSetInfo(info,mContext)){
				popInfo=info;
				}
				break;
			case 4:
				if(getIsSetInfo(info,mContext)){
				popInfo=info;
				}
				break;
			case 5:
				if(getIsSetInfo(info,mContext)){
				bannerInfo=info;
				}
				break;
			case 6:
				if(getIsSetInfo(info,mContext)){
				tlinkInfo=info;
				}
				break;
			// The market-app record is always kept; getIsSetInfo would return true for type 7
			// anyway.
			case 7:
				anzhiInfo=info;
				break;
			}
		   }
		  }
	}
	
	private void initrecAppInfo(Context mContext, AdverInfo info) {
		reclist = TableRecommend.getInstance(
				mContext).getRecInfo(info.getAdId());
	}
	
	/**
	 * Sets both the per-session flag and the permanent one read by showAdvertise and getIsSetInfo.
	 */
	public void putCurrentshowwed(Context mContext,AdverInfo info){
		DataPref.getInstance(mContext).putCurrentshowwed(getShowKey(info),true);
		DataPref.getInstance(mContext).putshowwed(getShowKey(info),true);
	}
	
	/**
	 * Clears only the per-session flag; the permanent shown flag stays.
	 */
	private void clearCurrentshowed(Context mContext,AdverInfo info){
		DataPref.getInstance(mContext).putCurrentshowwed(getShowKey(info),false);
	}
	
	public boolean getCurrentshowed(Context mContext,AdverInfo info){
		return DataPref.getInstance(mContext).getCurrentshowed
				(getShowKey(info),false);
	}
	
	private int getCurrenttimes(AdverInfo info,Context mContext){
		return DataPref.getInstance(mContext).getCurrenttimes(getShowKey(info));
	}
    
	private void putCurrenttimes(AdverInfo info,Context mContext,int times){
		DataPref.getInstance(mContext).putCurrenttimes(getShowKey(info), times);
	}
	
	/**
	 * Also advances the ad's delay counter, so each call changes DataPref. Example with
	 * getShowDelayedtimes 2: a stored count of -1 becomes 2 and the ad passes on to the checks
	 * below. The next two calls lower it to 1 and then 0 and return false. After that the count
	 * stays 0 and later calls go on to the checks.
	 */
	private boolean getIsSetInfo(AdverInfo info,Context mContext){
		boolean isSet=true;
		if(info.getAdType()!=7){
		// -1 means no delay; otherwise skip the ad until the delay counter runs out
		if(info.getShowDelayedtimes()!=-1){
			if(getCurrenttimes(info,mContext)>0){
				putCurrenttimes(info, mContext,getCurrenttimes(info,mContext)-1);
				return false;
			}else if(getCurrenttimes(info,mContext)==-1){
				putCurrenttimes(info,mContext,info.getShowDelayedtimes());
			}
		}
		// An app installed at this version code hides the ad.
		if(AppManager.getInstance(mContext).isInstalled(info.getDownpckageNmne(),info.getDownappVersionCode())){
			// Because && binds tighter than ||, the rule is: expired (end time in seconds before
			// now), or permanently shown with a show type other than 2. Splash ads (type 1) are
			// dropped only when expired. For example, an unexpired splash shown before is kept,
			// but a shown type 3 ad with show type 1 is dropped.
			isSet=false;
		}else if((info.getEndtime()<=System.currentTimeMillis()/1000
				||DataPref.getInstance(mContext).getshowed(getShowKey(info),false)&&info.getShowTpye()!=2)
				&&(info.getAdType()!=1||info.getEndtime()<=System.currentTimeMillis()/1000)){
			isSet=false;
		}
		}
		return isSet;
	}

	public AdverInfo getSplashInfo() {
		return splashInfo;
	}

	public void setSplashInfo(AdverInfo splashInfo) {
		this.splashInfo = splashInfo;
	}

	public AdverInfo getPopInfo() {
		return popInfo;
	}

	public void setPopInfo(AdverInfo popInfo) {
		this.popInfo = popInfo;
	}

	public AdverInfo getTlinkInfo() {
		return tlinkInfo;
	}

	public void setTlinkInfo(AdverInfo tlinkInfo) {
		this.tlinkInfo = tlinkInfo;
	}

	public AdverInfo getBannerInfo() {
		return bannerInfo;
	}

	public void setBannerInfo(AdverInfo bannerInfo) {
		this.bannerInfo = bannerInfo;
	}
	
	/**
	 * Sets all six switches in one call.
	 */
	public void azsetadverise(boolean fullscreenad,boolean textlink,boolean push,
			boolean dialog,boolean suspension,boolean banner){
		setFullscreenad(fullscreenad) ;
		
		setBanner(banner);
		setDialog(dialog);
		setPush(push);
		setSuspension(suspension);
		setTextlink(textlink);
		    
	}
	
	/**
	 * Format is type, underscore, app id: type 3 with app 1024 gives "3_1024". Ads with the same
	 * type and app id share one key, and so share their flags and counters. A null ad gives an
	 * empty key.
	 */
	public static String getShowKey(AdverInfo info){
		return info==null?"":info.getAdType()+"_"+info.getDownappID(); 
	}
	
	/**
	 * Same key format as the AdverInfo overload, for callers that only have a type and an id.
	 */
	public static String getShowKey(int type,long id){
		return type+"_"+id; 
	}

	public String getChannel() {
		return "YOUR_CHANNEL_KEY";
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	/**
	 * Inner dialog that builds a new ReminderView in onCreate from the context given to its
	 * constructor. Being non-static, it holds a reference to the enclosing instance.
	 */
	class MyDialog extends Dialog{
		Context context;
		public MyDialog(Context context, int theme) {
			super(context, theme);
			this.context=context;
		}
		public MyDialog(Context context) {
			super(context);
			this.context=context;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			 setContentView(new ReminderView(context));
		}
	}

	public boolean isFullscreenad() {
		return fullscreenad;
	}

	public void setFullscreenad(boolean fullscreenad) {
		this.fullscreenad = fullscreenad;
	}

	public boolean isTextlink() {
		return textlink;
	}

	public void setTextlink(boolean textlink) {
		this.textlink = textlink;
	}

	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public boolean isDialog() {
		return dialog;
	}

	public void setDialog(boolean dialog) {
		this.dialog = dialog;
	}

	public boolean isSuspension() {
		return suspension;
	}

	public void setSuspension(boolean suspension) {
		this.suspension = suspension;
	}

	public boolean isBanner() {
		return banner;
	}

	public void setBanner(boolean banner) {
		this.banner = banner;
	}

	/**
	 * Toasts are posted through showToast. Pop, banner and text-link downloads only toast when
	 * that ad was shown this session, so silent pre-downloads from downedAdvertise stay quiet. A
	 * slot with no stored context gets no toast, and type 2 takes the name from TableRecommend
	 * because the download is a recommended app.
	 */
	@Override
	public void onDownloadCreated(DownloadInfo info) {
		final int type=info.getAdtype();
		Context mContext=getAdverContext(type);
		if(mContext!=null){
		switch(info.getAdtype()){
		case 1:
			if(splashInfo!=null){
			    showToast(mContext, "开始下载："+splashInfo.getDownappName());
			}
			break;
		case 2:
			if(popInfo!=null&&getCurrentshowed(mContext, popInfo)){
				String name=TableRecommend.getInstance(mContext).getAppNameById(info.getAid());
				showToast(mContext, "开始下载："+name);
			}
			break;
		case 3:
			if(popInfo!=null&&getCurrentshowed(mContext, popInfo)){
			   showToast(mContext, "开始下载："+popInfo.getDownappName());
			}
			break;
		case 4:
			if(popInfo!=null&&getCurrentshowed(mContext, popInfo)){
			    showToast(mContext, "开始下载："+popInfo.getDownappName());
			}
			break;
		case 5:
			if(bannerInfo!=null&&getCurrentshowed(mContext, bannerInfo)){
			   showToast(mContext, "开始下载："+bannerInfo.getDownappName());
			}
			break;
		case 6:
			if(tlinkInfo!=null&&getCurrentshowed(mContext, tlinkInfo)){
			   showToast(mContext, "开始下载："+tlinkInfo.getDownappName());
			}
			break;
		case 7:
			if(anzhiInfo!=null){
			   showToast(mContext, "开始下载："+anzhiInfo.getDownappName());
			}
			break;
		}
	}
	}
	
	/**
	 * Posting through mHandler makes the toast appear on the handler's thread even when download
	 * callbacks arrive from another thread.
	 */
	private void showToast(final Context mContext,final String text){
		if(mContext!=null){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text,Toast.LENGTH_SHORT).show();
			}
		});
		}
	}

	@Override
	public void onDownloadDeleted(long[] appIds) {
	}

	@Override
	public void onDownloadStateChanged(final long[] appIds,final int newState) {
		// The whole handler runs on mHandler's thread and relies on splashContext from initAdInfo.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (newState) {
				// State 3 dismisses the notification of every download listed in TableDownload,
				// not just the ids passed in.
				case 3:
					if(SysNotificationMgr.getInstance(splashContext)!=null){
						List<DownloadInfo> list=TableDownload.getInstance(splashContext).findAll();
						if(list.size()>=1){
							for(DownloadInfo info:list){
								if(SysNotificationMgr.getInstance(splashContext)!=null){
								SysNotificationMgr.getInstance(splashContext).
								dismissNotification(info.getAid());
								}
							}
						}
					}
					break;
				case 5:
					if(appIds.length>=1){
						long appId=appIds[0];
						if(!isforum){
							int idType=getTpyeByDownId(appId);
							showAdvertise(idType);
						}
						// Each break ends the loop, so an id with no type, the market app (type 7)
						// or a type with no stored ad id stops reports for all ids after it.
						for(long downId:appIds){
							int type=getTpyeByDownId(downId);
							if(type==-1){
								break;
							}else if(type==7){
								break;
							}
							long id=TableAdInfo.getInstance(splashContext).getAdIdbytype(type);
							if(id==-1){
								break;
							}
							// Operation 6 is reported when the ad was shown this session, or for
							// types 2 and 8; otherwise operation 7.
							int operationtype=0;
							if(getCurrentshowed(getAdverContext(type), getAdverInfo(type))||type==2||type==8){
								operationtype=6;
							}else{
								operationtype=7;
							}
							final SendupProtocol protocol=new SendupProtocol(splashContext, 
									type,id,downId,operationtype);
							CommonTaskExecutor.execute(new Runnable() {
								@Override
								public void run() {
									protocol.request();
								}
							});
						}
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Looks first in the ad table by app id. If the id is not there and a pop ad is loaded, a name
	 * in TableRecommend marks it as a recommended app (type 2). Anything else gives -1.
	 */
	public int getTpyeByDownId(long id){
		int type=-1;
		if(TableAdInfo.getInstance(splashContext).getInfobyId(id)!=null){
			type=TableAdInfo.getInstance(splashContext).getInfobyId(id).getAdType();
		}else if(popInfo!=null){
			String name=TableRecommend.getInstance(popContext).getAppNameById(id);
			if(!TextUtils.isEmpty(name)){
				type=2;
			}
		}
		return type;
	}

	@Override
	public void onDownloadProgressed(final long appId,final long downloadedBytes,
			final long appSize) {
		// Computed in float: 512 of 2048 bytes gives 25. An appSize of 0 gives infinity or NaN,
		// which the int cast turns into Integer.MAX_VALUE or 0.
		final int progress=(int) ((downloadedBytes/(float)appSize)*100);
		SysNotificationMgr.DownloadStatus state=SysNotificationMgr.DownloadStatus.downloading;
		if(progress==100){
			state=SysNotificationMgr.DownloadStatus.sucess;
		}
		// Each posted refresh keeps its own download's status.
		final SysNotificationMgr.DownloadStatus status=state;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each slot whose app id matches refreshes the notification, so an app shared by
				// two slots is refreshed once per match. Pop, banner and text-link slots also need
				// the ad to have been shown this session.
				if(splashInfo!=null&&splashInfo.getDownappID()==appId){
					SysNotificationMgr.getInstance(splashContext)
					.refreshDownloading(status, progress, 
							splashInfo.getDownappName(),appId);
				}
				if(popInfo!=null&&popInfo.getDownappID()==appId&&getCurrentshowed(popContext, popInfo)){
					SysNotificationMgr.getInstance(splashContext)
					.refreshDownloading(status, progress, 
							popInfo.getDownappName(),appId);
				}
				if(bannerInfo!=null&&bannerInfo.getDownappID()==appId&&getCurrentshowed(bannerContext, bannerInfo)){
					SysNotificationMgr.getInstance(splashContext)
					.refreshDownloading(status, progress, 
							bannerInfo.getDownappName(),appId);
				}
				if(tlinkInfo!=null&&tlinkInfo.getDownappID()==appId&&getCurrentshowed(tlinkContext, tlinkInfo)){
					SysNotificationMgr.getInstance(splashContext)
					.refreshDownloading(status, progress, 
							tlinkInfo.getDownappName(),appId);
				}
				// The market-app download always uses a fixed label instead of an app name.
				if(anzhiInfo!=null&&anzhiInfo.getDownappID()==appId){
						SysNotificationMgr.getInstance(splashContext)
						.refreshDownloading(status, progress, 
								"安智市场",appId);
				}
				// Recommended apps are matched by having a package name in TableRecommend and take
				// their name from there.
				if(popInfo!=null&&popInfo.getAdType()==2&&
						TextUtils.isEmpty(TableRecommend.getInstance(popContext)
								.getPackageNameById(appId))==false){
					String name =TableRecommend.getInstance(popContext).getAppNameById(appId);
						SysNotificationMgr.getInstance(splashContext)
						.refreshDownloading(status, progress, 
								name,appId);
				}
			}
		});
	}
	
	/**
	 * ACTION_VIEW with the APK MIME type hands the file to the system installer.
	 * FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
	 */
	public static Intent installIntent(Uri uri) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	@Override
	public void installedApp(String packname,int code,int type) {
		// iterate over a copy, entries are removed from downbyMarker inside the loop
		List<Integer> list=new ArrayList<Integer>(downbyMarker);
		if(list.size()>=1){
			for(Integer queuedType:list){
				Context context=getAdverContext(queuedType);
				if(context!=null&&"cn.goapk.market".equals(packname)){
				    switch(queuedType){
				    case 1:
				    	startDownByMarket(context,splashInfo);
				    	// queuedType is an Integer, so remove(Object) drops the first matching value, not
				    	// the element at that index.
				    	downbyMarker.remove(queuedType);
				    	break;
				    case 2:
				    	startDownByMarket(context,popInfo);
				    	downbyMarker.remove(queuedType);
				    	break;
				    case 3:
				    	startDownByMarket(context,popInfo);
				    	downbyMarker.remove(queuedType);
				    	break;
				    case 4:
				    	startDownByMarket(context,popInfo);
				    	downbyMarker.remove(queuedType);
				    	break;
				    case 5:
				    	startDownByMarket(context,bannerInfo);
				    	downbyMarker.remove(queuedType);
				    	break;
				    case 6:
				    	startDownByMarket(context,tlinkInfo);
				    	downbyMarker.remove(queuedType);
				    	break;
				    }
				}
			}
		}
	}

	public int getBannerScreen() {
		return bannerScreen;
	}

	public void setBannerScreen(int bannerScreen) {
		this.bannerScreen = bannerScreen;
	}

	public RefreshIcon getmRefreshIcon() {
		return mRefreshIcon;
	}

	public void setmRefreshIcon(RefreshIcon mRefreshIcon) {
		this.mRefreshIcon = mRefreshIcon;
	}
}
