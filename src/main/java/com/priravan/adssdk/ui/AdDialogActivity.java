/*
 * Shows a pop-up ad as the activity's whole content. The ad comes from AzadveriseControl's pop
 * info, and its ad type picks the layout: 2 builds a list of recommended apps with a download
 * button on each row, 3 builds a notice with title, body and start date, and 4 builds a download
 * card over a cached image. The activity registers an InstallInterInfo and itself as the
 * icon-refresh target with the control. Its download, install and refresh callbacks call
 * sendMessage, and onHandleMessage redraws the list adapter. Each row reads its download state
 * from TableDownload when bound, so a data-set change is enough to redraw progress.
 */
package com.priravan.adssdk.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravan.adssdk.control.AdDownloadManager;
import com.priravan.adssdk.control.AppManager;
import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.db.TableDownload;
import com.priravan.adssdk.db.TableRecommend;
import com.priravan.adssdk.inter.AppInted;
import com.priravan.adssdk.inter.RefreshIcon;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.model.DownloadInfo;
import com.priravan.adssdk.model.InstallInterInfo;
import com.priravan.adssdk.model.RecommendAppInfo;
import com.priravan.adssdk.ui.View.DialogDownView;
import com.priravan.adssdk.ui.View.DialogListItemView;
import com.priravan.adssdk.ui.View.DialogListView;
import com.priravan.adssdk.ui.View.DialogNoticeView;
import com.priravan.adssdk.ui.View.StarProgress;
import com.priravan.adssdk.utils.SizeUtil;
import com.priravan.adssdk.utils.StringFormatUtils;
import com.priravan.adssdk.wiget.OperatorProgress;
import com.priravan.common.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdDialogActivity extends MarketBaseActivity implements View.OnClickListener,AdDownloadManager.DownloadObserver,AppInted, RefreshIcon{
	private AdverInfo mInfo; 
    private AzadveriseControl mControl;
    /**
     * Created only for type 2 with a non-empty list; the download callbacks check it, so other ad
     * types ignore them.
     */
    private PopAdapter mAdapter;
	private Button btn_nowdown;
	private ImageView iv_close;
	private TextView tv_ad_content;
	private RelativeLayout rl_ad;
	private LinearLayout ll_pop;
	private List<RecommendAppInfo> reclist;
	private ListView listView;
	private InstallInterInfo mInstallInterInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // onDestroy clears the refresh target only if it still points at this activity, so a
		 // newer dialog's registration is kept.
		 mControl = AzadveriseControl.getInstance();
		 mControl.setmRefreshIcon(this);
		 mInfo = mControl.getPopInfo();
		 mInstallInterInfo = new InstallInterInfo(this, 3);
		 // Registered before the null check, so it is registered even when the activity finishes
		 // at once; onDestroy unregisters it.
		 AzadveriseControl.getInstance().registerInterface(mInstallInterInfo);
		if (mInfo == null) {
			finish();
			return;
		}
		// Any other type sets no content and does not finish.
		switch (mInfo.getAdType()) {
		case 2:
			recommendad();
			break;
		case 3:
			noticead();
			break;
		case 4:
			downad();
			break;

		default:
			break;
		}
	
	}

	private DialogListView dialogListView;
	private RelativeLayout view;
	/**
	 * Sizes the list dialog to the screen width minus 40 scaled units. With fewer than four apps
	 * the height fits the rows: three apps give getspace(61 + 3*102) = getspace(367). Otherwise
	 * the height is fixed at 367 in landscape or 469 in portrait. A null list takes the fixed
	 * branch and then finishes.
	 */
	private void recommendad() {
		reclist = mControl.getreclist(this);
		view = new RelativeLayout(this);
		int width=getMywith()-SizeUtil.getspace(40, this);
		int height=0;
		if (reclist!=null&&reclist.size()<4) {
			height=SizeUtil.getspace(61+(reclist.size()*102), this);
		}else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				 height=367;
				 height=SizeUtil.getspace(height, this);
			}else {
				 height=469;
				 height=SizeUtil.getspace(height, this);
			}
		}
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(width, height);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialogListView = new DialogListView(this);
		// Padding is set on the left only.
		dialogListView.setPadding(SizeUtil.getspace(20, this), 0, 0, 0);
		if (reclist!=null&&reclist.size()>=1) {//屏蔽空的情况
			mAdapter = new PopAdapter(reclist);
			listView = dialogListView.getListView();
			listView.setAdapter(mAdapter);
			view.addView(dialogListView, rl);
			setContentView(view);
		}else {
			finish();
		}
	}
	
	/**
	 * Repeats the sizing from recommendad for the new orientation and re-adds the same list view.
	 * Any exception, for example from a null reclist, is caught and ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mInfo!=null&&mInfo.getAdType() == 2) {
			try {
				view.removeView(dialogListView);
				int width=getMywith()-SizeUtil.getspace(40, this);
				int height=0;
				if (reclist.size()<4) {
					height=SizeUtil.getspace(61+(reclist.size()*102), this);
				}else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						 height=367;
						 height=SizeUtil.getspace(height, this);
					}else {
						 height=469;
						 height=SizeUtil.getspace(height, this);
					}
				}
				RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(width, height);
				rl.addRule(RelativeLayout.CENTER_IN_PARENT);
				view.addView(dialogListView, rl);
			} catch (Exception e) {
			}
		}
		
	}
	/**
	 * Fills the notice: getAd_picture_1 becomes the title, getAd_picture_2 the body, and the start
	 * time the date line.
	 */
	private void noticead(){
		RelativeLayout view = new RelativeLayout(this);
		int	width=getMywith()-SizeUtil.getspace(40, this);
		DialogNoticeView dv = new DialogNoticeView(this);
		dv.setPadding(SizeUtil.getspace(20, this), 0, SizeUtil.getspace(20, this), 0);
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(dv, rl);
		setContentView(view);
		dv.getAd_titile().setText(mInfo.getAd_picture_1());
		dv.getAd_content().setText(mInfo.getAd_picture_2());
		SimpleDateFormat sdf  =   new  SimpleDateFormat("yyyy-MM-dd");
		// The start time is in seconds; the cast to long happens before multiplying, so 86400
		// becomes 86400000 ms without int overflow. It is formatted in the device's default time
		// zone.
		Date dt = new Date((long)mInfo.getStarttime()*1000);
		String sDateTime = sdf.format(dt);
		System.out.println(sDateTime);
		dv.getAd_time().setText(sDateTime);
	}
	/**
	 * With no cached image the activity closes. Otherwise it shows the card and labels its button
	 * by download state.
	 */
	private void downad(){
		Bitmap bitmap =getSplashImage(mInfo);
		if (bitmap==null) {
			finish();
		}else {
			int	width=getMywith()-SizeUtil.getspace(40, this);
			DialogDownView dv = new DialogDownView(this);
			RelativeLayout view = new RelativeLayout(this);
			RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT);
			view.addView(dv, rl);
			setContentView(view);
			dv.getrl_ad().setBackgroundDrawable(new BitmapDrawable(bitmap));
			dv.getTexttitle().setText(mInfo.getAd_picture_2());
			// These three views are assigned and given click listeners only here, so onClick
			// serves only the type-4 card.
			iv_close=dv.getIv_close(); btn_nowdown=dv.getBtn(); rl_ad=dv.getrl_ad();
			iv_close.setOnClickListener(this); btn_nowdown.setOnClickListener(this); rl_ad.setOnClickListener(this);
			// State 5 is the downloaded state, matching the install branch in changeState, so the
			// button offers install instead of download.
			if (TableDownload.getInstance(this).getstatebyID(mInfo.getDownappID())==5
					) {
				dv.getBtn().setText("立即安装");
			}else {
				dv.getBtn().setText("立即下载");
			}
		}
	}












	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		if (mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A tap on the button or the card starts the ad action through the control. The dialog closes
	 * afterwards only when the control reports Wi-Fi; otherwise it stays open.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId()==iv_close.getId()) {
			finish();
		}else if (v.getId()==btn_nowdown.getId()||v.getId()==rl_ad.getId()) {
			mControl.adonclik(v,this,mInfo);
			if(AzadveriseControl.getInstance().iswifi(this)){
				finish();
			}
		}
	}
	
	 /**
	  * The cache file is named after the URL's hashCode inside adDir. The method returns null for
	  * a null URL, a missing file or an undecodable image. A file that throws a regular exception
	  * while decoding is deleted; an OutOfMemoryError keeps it.
	  */
	 public Bitmap getSplashImage(String appIconUrl) {
			if (appIconUrl != null) {
				File file = new File(adDir, String.valueOf(appIconUrl.hashCode()));
				if (file != null && file.exists()) {
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						if (bitmap != null) {
							return bitmap;
						}
					} catch (OutOfMemoryError e) {
						LogUtils.e(e);
					} catch (Exception e) {
						file.delete();
						LogUtils.e(e);
					}
				}
			}
		return null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made at the start of onCreate, which also ran when the activity
		// finished at once.
		mControl.unRegisterInterface(mInstallInterInfo);
		if (mControl.getmRefreshIcon() == this) {
			mControl.setmRefreshIcon(null);
		}
	}
	
	
	
	@Override
	public void onDownloadCreated(DownloadInfo info) {
		if(mAdapter != null){
			// Creation and state changes send 0, progress and deletion send 1, but onHandleMessage
			// treats both alike.
			sendMessage(0);
		}
	}

	@Override
	public void onDownloadStateChanged(long[] appIds, int newState) {
		if(mAdapter != null){
			sendMessage(0);
		}
	}

	@Override
	public void onDownloadProgressed(long appId, long downloadedBytes, long appSize) {
		if(mAdapter != null){
			sendMessage(1);
		}
	}

	@Override
	public void onDownloadDeleted(long[] appIds) {
		if(mAdapter != null){
			sendMessage(1);
		}
	}
	
	
	/**
	 * Binds recommended apps to rows; getItem returns the position, not the app.
	 */
	class PopAdapter extends BaseAdapter{
		List<RecommendAppInfo> reclist;
		public PopAdapter(List<RecommendAppInfo> reclist){
			this.reclist = reclist;
		}
		@Override
		public int getCount() {
			return reclist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row is built once and its ViewHolder is kept in the tag; recycled rows reuse it.
			ViewHolder holder = null;
			if (convertView==null) {
				convertView=new RelativeLayout(AdDialogActivity.this);
				// The row height of 102 scaled units matches the per-row 102 used to size the
				// dialog in recommendad.
				RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SizeUtil.getspace(102, AdDialogActivity.this));
				rl.addRule(RelativeLayout.CENTER_VERTICAL);
				holder=new ViewHolder();
				DialogListItemView dv = new DialogListItemView(AdDialogActivity.this);
				holder.iv_icon=dv.getIv_icon();
				holder.tv_title=dv.getIv_title();
				holder.bar=dv.getmBar();
				holder.tv_size=dv.getTv_content();
				holder.mProgress = dv.getmProgress();
				((RelativeLayout)convertView).addView(dv, rl);
				convertView.setTag(holder);
			}else {
				if(convertView.getTag() instanceof ViewHolder) {
				holder=(ViewHolder) convertView.getTag();
				}
			}
			Bitmap bitmap =getSplashImage(reclist.get(position).getAppIconUrl());
			if (bitmap!=null) {
				holder.iv_icon.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
			holder.tv_title.setText(reclist.get(position).getAppname());
			holder.bar.setProgress(reclist.get(position).getAppEvaluate());
			holder.tv_size.setText(StringFormatUtils.formatFileSize(reclist.get(position).getAppsize(),true,true));
			// The state is reread from TableDownload on every bind, which is why a data-set change
			// shows live progress.
			int code = TableDownload.getInstance(AdDialogActivity.this).getstatebyID(reclist.get(position).getAppid());
			changeState(code, holder.mProgress, reclist.get(position).getAppid());
			// A new listener replaces the old one on every bind, so a recycled row acts for its
			// current position.
			holder.mProgress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long appid = reclist.get(position).getAppid();
					String packageName =  reclist.get(position).getAppPackageName();
					int state = TableDownload.getInstance(AdDialogActivity.this).getstatebyID(appid);
					// An installed app is launched. Otherwise state 1 pauses the download; states
					// -1, 2, 3, 4 and 5 all call startdownbySDK; any other state does nothing. The
					// list is then refreshed so the button updates at once.
					if(AppManager.getInstance(AdDialogActivity.this).isInstalled(packageName)){
						startActivityForBackupLauncher(packageName);
						notifyDataSetChanged();
					}else{	
						switch (state) {
						case -1:
							mControl.startdownbySDK(AdDialogActivity.this, reclist.get(position),AdDialogActivity.this);
							break;
						case 3:
							mControl.startdownbySDK(AdDialogActivity.this, reclist.get(position),AdDialogActivity.this);
							break;
						case 1:
							AdDownloadManager.getInstance(AdDialogActivity.this).pauseDownload(appid);
							break;
						case 2:
							mControl.startdownbySDK(AdDialogActivity.this, reclist.get(position),AdDialogActivity.this);
							break;
						case 5:
							mControl.startdownbySDK(AdDialogActivity.this, reclist.get(position),AdDialogActivity.this);
							break;
						case 4:
							mControl.startdownbySDK(AdDialogActivity.this, reclist.get(position),AdDialogActivity.this);
							break;
						default:
							break;
						}
						notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

		/**
		 * Looks up the package name in TableRecommend by id, not from the row's list entry.
		 * Clickability is reset to true first because the installing case turns it off on a row
		 * that may be recycled.
		 */
		private void changeState(int code, OperatorProgress mProgress, long id) {
			String packagename = TableRecommend.getInstance(AdDialogActivity.this).getPackageNameById(id);
			 mProgress.setClickable(true);
			if(AppManager.getInstance(AdDialogActivity.this).isInstalled(packagename)){
				mProgress.setProgressBackgroundRes(getDrawableId("ic_open"));
				mProgress.setInitialProgress(0, 0, false);
				mProgress.setOperationText("打开");
			}else{
				switch (code) {
				case 1:
					// 下载中
					float progress = TableDownload.getInstance(AdDialogActivity.this).getProgressbyID(id);
					mProgress.setOperationProgressEnabled(true );
					mProgress.setOperationProgressVisible(true);
					mProgress.setProgressBackgrounddr(SizeUtil.getButtonBg(SizeUtil.ic_pause_arc_bg, AdDialogActivity.this));
					mProgress.setProgressStyle(0);
					mProgress.setInitialProgress(0, progress, false);
					// The stored progress is a fraction: 0.456 gives (int)45.6 = 45, shown as
					// "45%".
					mProgress.setOperationText((int)(progress * 100) + "%");
			
					break;
				case 5:
					if (AdDownloadManager.getInstance(AdDialogActivity.this).isInstalling(id)) {
						mProgress.setClickable(false);
						mProgress.setProgressBackgrounddr(SizeUtil.getDrawable( AdDialogActivity.this,"ic_validating"));
						mProgress.setOperationText("安装中");
						mProgress.setInitialProgress(0, 0, false);
					} else {
						// 已下载，待安装
						mProgress.setProgressBackgrounddr(SizeUtil.getButtonBg(SizeUtil.ic_install, AdDialogActivity.this));
						mProgress.setOperationText("安装");
						mProgress.setInitialProgress(0, 0, false);
					}
					break;
				case 3:
					// 待续传
					 progress = TableDownload.getInstance(AdDialogActivity.this).getProgressbyID(id);
					mProgress.setOperationProgressEnabled(true);
					mProgress.setProgressBackgrounddr(SizeUtil.getButtonBg(SizeUtil.ic_start_arc_bg, AdDialogActivity.this));
					mProgress.setInitialProgress(0, progress, false);
					mProgress.setOperationText("继续");
					mProgress.setOperationTextVisible(true);
					break;
				// Waiting shows the download button, like a failed download: a tap on either starts
				// the download again.
				case 2:
				case 4:
					mProgress.setProgressBackgrounddr(SizeUtil.getButtonBg(SizeUtil.ic_down, AdDialogActivity.this));
					mProgress.setOperationText("下载");
					break;
				// Covers -1 and any unlisted state; only this branch sets the grey text colour.
				default:
					// 待下载
					mProgress.setProgressBackgrounddr(SizeUtil.getButtonBg(SizeUtil.ic_down, AdDialogActivity.this));
					mProgress.setOperationText("下载");
					mProgress.setOperationTextColor(0xffA6A6A6);
					break;
				}
			}
		}

	}

	@Override
	public void installedApp(String packname, int code, int type) {
		// An install result only triggers a redraw; the package, code and type are not used.
		sendMessage(0);
	}

	@Override
	public void refreshIcon() {
		sendMessage(0);
	}
	
	 final class ViewHolder {
		ImageView iv_icon;
		TextView  tv_title;
		StarProgress bar;
		TextView tv_size;
		OperatorProgress mProgress;
	}
	 
	 
	
}
