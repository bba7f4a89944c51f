// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.DialogListView: framed list of recommended apps.
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class DialogListView extends LinearLayout {
	private final ListView listView;

	public DialogListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setText("精品推荐");
		addView(title);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public ListView getListView() {
		return listView;
	}
}
