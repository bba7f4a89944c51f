// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.DialogDownView: download-ad pop-up (picture, title, button).
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogDownView extends LinearLayout {
	private final RelativeLayout rlAd;
	private final TextView title;
	private final Button btn;

	public DialogDownView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		rlAd = new RelativeLayout(context);
		rlAd.setId(View.generateViewId());
		addView(rlAd, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * getResources().getDisplayMetrics().density)));
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		addView(title);
		btn = new Button(context);
		btn.setId(View.generateViewId());
		addView(btn);
	}

	public View getrl_ad() {
		return rlAd;
	}

	public TextView getTexttitle() {
		return title;
	}

	public Button getBtn() {
		return btn;
	}
}
