// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.AzadSplashView: the splash screen built in code.
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravan.adssdk.ui.AdsSplshActivity;

/** Full-screen ad (its background) with a "skip" box holding the countdown top right; taps go to AdsSplshActivity.openAd. */
public class AzadSplashView extends RelativeLayout implements View.OnClickListener {
	private final TextView timeText;
	private final LinearLayout llTitle;

	public AzadSplashView(Context context) {
		super(context);
		setId(View.generateViewId());
		setBackgroundColor(Color.BLACK);
		llTitle = new LinearLayout(context);
		llTitle.setId(View.generateViewId());
		llTitle.setGravity(Gravity.CENTER_VERTICAL);
		llTitle.setBackgroundColor(0x99000000);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		llTitle.setPadding(pad, pad / 2, pad, pad / 2);
		timeText = new TextView(context);
		timeText.setTextColor(Color.WHITE);
		TextView skip = new TextView(context);
		skip.setTextColor(Color.WHITE);
		skip.setText(" 跳过");
		llTitle.addView(timeText);
		llTitle.addView(skip);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.setMargins(pad, pad, pad, pad);
		addView(llTitle, lp);
		setOnClickListener(this);
		llTitle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (getContext() instanceof AdsSplshActivity) {
			((AdsSplshActivity) getContext()).openAd(v);
		}
	}

	public TextView gettimeText() {
		return timeText;
	}

	public View getLl_title() {
		return llTitle;
	}
}
