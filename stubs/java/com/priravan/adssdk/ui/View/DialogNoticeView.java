// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.DialogNoticeView: notice pop-up (title, text, date).
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogNoticeView extends LinearLayout {
	private final TextView title;
	private final TextView content;
	private final TextView time;

	public DialogNoticeView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		title = addText(context, 18);
		content = addText(context, 15);
		time = addText(context, 12);
	}

	private TextView addText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(sp);
		addView(tv);
		return tv;
	}

	public TextView getAd_titile() {
		return title;
	}

	public TextView getAd_content() {
		return content;
	}

	public TextView getAd_time() {
		return time;
	}
}
