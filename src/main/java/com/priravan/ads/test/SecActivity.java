package com.priravan.ads.test;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.priravan.adssdk.control.AzadveriseControl;

import it.brivivik.volumeace.R;

public class SecActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.knobactivity);
		Button btn = (Button) findViewById(R.id.abc);
		// The shared layout hides it for the app's knob screen; the demo shows it.
		btn.setVisibility(View.VISIBLE);
		// The knob draws only with the colours the app's knob screen gives it, and the demo has no
		// stream for it, so it is hidden here.
		findViewById(R.id.knob1).setVisibility(View.GONE);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SecActivity.this, ThrActivity.class));
			}
		});
		// Orientation is fixed to portrait here, unlike FirstActivity, which reads it from the
		// configuration.
		AzadveriseControl.getInstance().azInitBanner(this,
				Configuration.ORIENTATION_PORTRAIT);
	}

}
