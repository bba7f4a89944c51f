// Stand-in for the ad SDK's missing com.priravan.adssdk.wiget.OperatorProgress: a round download button with progress and a label.
package com.priravan.adssdk.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class OperatorProgress extends View {
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private Drawable background;
	private float progress;
	private String text;
	private boolean textVisible = true;
	private boolean progressEnabled;
	private boolean progressVisible = true;
	/** 0 = arc round the button, otherwise a bar along its bottom. */
	private int style;

	public OperatorProgress(Context context) {
		super(context);
		float d = getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3 * d);
		arcPaint.setColor(0xff2e9e3e);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * d);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgressBackgroundRes(int resId) {
		setProgressBackgrounddr(resId == 0 ? null : getContext().getDrawable(resId));
	}

	public void setProgressBackgrounddr(Drawable d) {
		background = d;
		invalidate();
	}

	/** Shows the fraction done (0..1); the first and last arguments (start, animate) have no use here. */
	public void setInitialProgress(int start, float fraction, boolean animate) {
		progress = fraction;
		invalidate();
	}

	public void setOperationText(String s) {
		text = s;
		invalidate();
	}

	public void setOperationTextVisible(boolean visible) {
		textVisible = visible;
		invalidate();
	}

	public void setOperationTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	public void setOperationProgressEnabled(boolean enabled) {
		progressEnabled = enabled;
		invalidate();
	}

	public void setOperationProgressVisible(boolean visible) {
		progressVisible = visible;
		invalidate();
	}

	public void setProgressStyle(int s) {
		style = s;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (background != null) {
			background.setBounds(0, 0, w, h);
			background.draw(canvas);
		}
		if (progressEnabled && progressVisible && progress > 0) {
			float inset = arcPaint.getStrokeWidth();
			if (style == 0) {
				oval.set(inset, inset, w - inset, h - inset);
				canvas.drawArc(oval, -90, 360 * progress, false, arcPaint);
			} else {
				canvas.drawLine(0, h - inset, w * progress, h - inset, arcPaint);
			}
		}
		if (textVisible && text != null) {
			canvas.drawText(text, w / 2f, h / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
