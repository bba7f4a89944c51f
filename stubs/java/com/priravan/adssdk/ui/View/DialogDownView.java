// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.DialogDownView: download-ad pop-up (picture with a close icon, title, button).
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravan.adssdk.utils.SizeUtil;

public class DialogDownView extends LinearLayout {
	private final RelativeLayout rlAd;
	private final TextView title;
	private final Button btn;
	private final ImageView ivClose;

	public DialogDownView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		rlAd = new RelativeLayout(context);
		rlAd.setId(View.generateViewId());
		addView(rlAd, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * getResources().getDisplayMetrics().density)));
		ivClose = new ImageView(context);
		ivClose.setId(View.generateViewId());
		ivClose.setImageDrawable(SizeUtil.getDrawable(context, "azad_picture_close.png"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlAd.addView(ivClose, lp);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		addView(title);
		btn = new Button(context);
		btn.setId(View.generateViewId());
		addView(btn);
	}

	public RelativeLayout getrl_ad() {
		return rlAd;
	}

	public TextView getTexttitle() {
		return title;
	}

	public Button getBtn() {
		return btn;
	}

	public ImageView getIv_close() {
		return ivClose;
	}
}
