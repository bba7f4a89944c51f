// Stand-in for the ad SDK's missing com.priravan.adssdk.wiget.MarketDialog: a confirm dialog with title, text and two buttons.
package com.priravan.adssdk.wiget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.adssdk.ui.MarketBaseActivity;

public class MarketDialog extends Dialog {
	private final MarketBaseActivity mActivity;

	private MarketDialog(MarketBaseActivity activity) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public MarketBaseActivity getActivity() {
		return mActivity;
	}

	public static class Builder {
		private final MarketBaseActivity activity;
		private String title, text, positive, negative;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(MarketBaseActivity activity) {
			this.activity = activity;
		}

		public Builder setTitle(String s) { title = s; return this; }
		public Builder setTextContent(String s) { text = s; return this; }
		public Builder setPositiveButtonText(String s) { positive = s; return this; }
		public Builder setNegativeButtonText(String s) { negative = s; return this; }
		public Builder setPositiveButtonListener(DialogInterface.OnClickListener l) { positiveListener = l; return this; }
		public Builder setNegativeButtonListener(DialogInterface.OnClickListener l) { negativeListener = l; return this; }

		public MarketDialog create() {
			final MarketDialog dialog = new MarketDialog(activity);
			MarketDialogView frame = new MarketDialogView(activity);
			addText(frame, title, 18);
			addText(frame, text, 15);
			LinearLayout row = new LinearLayout(activity);
			addButton(dialog, row, negative, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			addButton(dialog, row, positive, positiveListener, DialogInterface.BUTTON_POSITIVE);
			frame.addView(row);
			dialog.setContentView(frame);
			return dialog;
		}

		private void addText(LinearLayout parent, String s, int sp) {
			if (s != null) {
				TextView tv = new TextView(activity);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(sp);
				tv.setText(s);
				parent.addView(tv);
			}
		}

		private void addButton(final MarketDialog dialog, LinearLayout row, String label,
				final DialogInterface.OnClickListener l, final int which) {
			if (label == null) {
				return;
			}
			Button b = new Button(activity);
			b.setText(label);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (l != null) {
						l.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
			row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
