/*
 * Shows the banner ad held by AzadveriseControl as its own activity: a box with the cached ad
 * image as background and a close button in its top-right corner. initAdverImage picks the box's
 * layout params from the banner type, createView builds the views with them, and
 * onConfigurationChanged rebuilds them when a type 4 banner is rotated. With no banner or no
 * cached image, the activity finishes without a layout.
 */
package com.priravan.adssdk.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.utils.SizeUtil;

public class AdsbinnerActivity extends MarketBaseActivity {
	private AdverInfo bannerinfo;
	private AzadveriseControl mControl;
	private ImageView iv_close;
	private RelativeLayout rl;
	/**
	 * Holds the ad box's params from initAdverImage, and afterwards the close button's params set
	 * in createView.
	 */
	private RelativeLayout.LayoutParams params ;
	private int space = 10;
	private RelativeLayout contentView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mControl = AzadveriseControl.getInstance();
		bannerinfo = mControl.getBannerInfo();
		// Padding for the close button, scaled from 10 by SizeUtil.getspace.
		space = SizeUtil.getspace(10, this);
		contentView = createView();
		if (contentView==null) {
			finish();
		}else {
			setContentView(contentView);	
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only type 4 is sized by orientation; other types and a missing banner keep their layout.
		if (bannerinfo != null) {
			if (bannerinfo.getBannerType() != 4) {
				return;
			}
		}else {
			return;
		}
		try {
			// The box is removed first so it can be added again with new params.
			contentView.removeView(rl);
		} catch (Exception e) {
		}
		if (newConfig.orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			//横屏
			params = null;
			int width = getMyhigth();//横竖反
			SizeUtil.getspace(57, getMywith());
			// For example, a height of 1080 gives w = 479 and h = 464.
			int w = (int) (width*0.44375f);
			int h = (int) (w*0.9699454f);
			params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.setLayoutParams(params);
			contentView.addView(rl);
		}else {
			//竖屏
			params = null;
			// A square box as wide as the screen less 40 scaled units, with a top margin of about
			// 26.5% of the width; at a width of 1080 the margin is 285.
			int width = getMywith()-SizeUtil.getspace(40, this);
			params = new RelativeLayout.LayoutParams(width, width);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.setMargins(0, (int)(0.26458332f*getMywith()), 0, 0);
			rl.setLayoutParams(params);
			contentView.addView(rl);
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private RelativeLayout createView() {
		RelativeLayout contentView = new RelativeLayout(this);
		Bitmap bitmap = getSplashImage(bannerinfo);
		// Both cases end before initAdverImage, which would otherwise switch on a null banner.
		if (bitmap==null ||bannerinfo == null) {
			finish();
			return null;
		}
		rl = new RelativeLayout(this);
		iv_close = new ImageView(this);
		initAdverImage(bannerinfo);
		rl.setLayoutParams(params);
		// A tap goes to AzadveriseControl.adonclik; the screen closes only when iswifi reports
		// Wi-Fi, and otherwise it stays open.
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mControl.adonclik(v, AdsbinnerActivity.this, bannerinfo);
				if (AzadveriseControl.getInstance().iswifi(AdsbinnerActivity.this)) {
					finish();
				}
			}
		});
		rl.setBackgroundDrawable(new BitmapDrawable(bitmap));
		// Added with the params initAdverImage chose; the same field is then reused for the close
		// button.
		contentView.addView(rl,params);
		params = null;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			iv_close.setImageDrawable(SizeUtil.getDrawable(this, "azad_picture_close.png")); 
			iv_close.setPadding(space, space, space, space);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iv_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			rl.addView(iv_close,params);

		return contentView;
	}


	private void initAdverImage(AdverInfo info) {
		switch (info.getBannerType()) {
		case 1:
			// Types 1 and 2 are a full-width strip 0.5583 of the width high (603 px at 1080 wide),
			// at the bottom for type 1 and the top for type 2.
			params = new RelativeLayout.LayoutParams(getMywith(),
					(int)( 0.55833334f*getMywith()));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 2:
			params = new RelativeLayout.LayoutParams(getMywith(),
					(int)( 0.55833334f*getMywith()));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 4:
			if (getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				//横屏
				int width = getMyhigth();//横竖反
				int w = (int) (width*0.44375f);
				int h = (int) (w*0.9699454f);
				params = new RelativeLayout.LayoutParams(w, h);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
			}else {
				//竖屏
				int width = getMywith()-SizeUtil.getspace(40, this);
				params = new RelativeLayout.LayoutParams(width, width);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(0, (int)(0.26458332f*getMywith()), 0, 0);
			}
			break;
		default:
			break;
		}
	}

}
