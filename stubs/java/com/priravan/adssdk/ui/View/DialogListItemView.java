// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.DialogListItemView: one row of the recommend list.
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.adssdk.wiget.OperatorProgress;

public class DialogListItemView extends LinearLayout {
	private final ImageView icon;
	private final TextView title;
	private final StarProgress bar;
	private final TextView content;
	private final OperatorProgress progress;

	public DialogListItemView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		icon = new ImageView(context);
		addView(icon, new LayoutParams(size, size));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		bar = new StarProgress(context);
		content = new TextView(context);
		content.setTextColor(Color.DKGRAY);
		texts.addView(title);
		texts.addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		texts.addView(content);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		progress = new OperatorProgress(context);
		addView(progress, new LayoutParams(size, size));
	}

	public ImageView getIv_icon() {
		return icon;
	}

	public TextView getIv_title() {
		return title;
	}

	public StarProgress getmBar() {
		return bar;
	}

	public TextView getTv_content() {
		return content;
	}

	public OperatorProgress getmProgress() {
		return progress;
	}
}
