// Stand-in for the ad SDK's missing com.priravan.adssdk.wiget.MarketDialogView: the frame of SDK dialogs.
package com.priravan.adssdk.wiget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

public class MarketDialogView extends LinearLayout {
	public MarketDialogView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
	}
}
