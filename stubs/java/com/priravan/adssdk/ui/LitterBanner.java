// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.LitterBanner: banner type 3, put at the bottom of the host screen.
package com.priravan.adssdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.priravan.adssdk.control.AzadveriseControl;
import com.priravan.adssdk.model.AdverInfo;
import com.priravan.adssdk.utils.StorageUtils;

import java.io.File;

public class LitterBanner {
	private final AdverInfo info;
	private final Context context;

	public LitterBanner(AdverInfo info, Context context) {
		this.info = info;
		this.context = context;
	}

	/** Adds the cached picture 1 (as MarketBaseActivity caches it) over the bottom of the activity; a tap opens the ad. */
	public void addtext(final Activity activity) {
		String url = info.getAd_picture_1();
		if (url == null) {
			return;
		}
		String dir = StorageUtils.isSDCardAvailable() ? Environment.getExternalStorageDirectory() + "/azcommonad"
				: context.getCacheDir() + "/azcommonad";
		File file = new File(dir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			return;
		}
		final ImageView iv = new ImageView(activity);
		iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		iv.setAdjustViewBounds(true);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AzadveriseControl.getInstance().adonclik(v, activity, info);
				((ViewGroup) iv.getParent()).removeView(iv);
			}
		});
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(iv, lp);
	}
}
