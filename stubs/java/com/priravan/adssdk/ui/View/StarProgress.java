// Stand-in for the ad SDK's missing com.priravan.adssdk.ui.View.StarProgress: a small five-star rating bar.
package com.priravan.adssdk.ui.View;

import android.content.Context;
import android.widget.RatingBar;

public class StarProgress extends RatingBar {
	public StarProgress(Context context) {
		super(context, null, android.R.attr.ratingBarStyleSmall);
		setNumStars(5);
		setStepSize(1f);
		setIsIndicator(true);
	}
}
