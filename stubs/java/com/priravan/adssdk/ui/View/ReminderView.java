// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.ReminderView: "not on wifi, download anyway?" box.
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReminderView extends LinearLayout {
	private final Button btnCancel;
	private final Button btnEnsure;

	public ReminderView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		TextView msg = new TextView(context);
		msg.setTextColor(Color.BLACK);
		msg.setGravity(Gravity.CENTER);
		msg.setText("当前不是WiFi网络，下载会使用手机流量，确定下载吗？");
		addView(msg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout row = new LinearLayout(context);
		btnCancel = new Button(context);
		btnCancel.setText("取消");
		btnEnsure = new Button(context);
		btnEnsure.setText("确定");
		row.addView(btnCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		row.addView(btnEnsure, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public View getBtn_cancel() {
		return btnCancel;
	}

	public View getBtn_ensure() {
		return btnEnsure;
	}
}
